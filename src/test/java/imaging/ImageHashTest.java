package imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velvevex.core.RectBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The translation cache key: the difference hash of a frame region. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageHashTest {
    /** A 100x60 frame with a horizontal gray ramp in columns x0..x0+39 (falling or rising). */
    private static Bitmap ramp(int x0, boolean falling) {
        Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < 40; x++) {
            int v = falling ? 250 - x * 6 : 10 + x * 6;
            for (int y = 10; y < 50; y++) b.setPixel(x0 + x, y, Color.rgb(v, v, v));
        }
        return b;
    }

    @Test
    public void hashFollowsRegionContent() {
        long falling = ImageHash.hashRegion(ramp(5, true), new RectBox(5, 10, 45, 50));
        assertEquals(-1L, falling);
        assertEquals(0L, ImageHash.hashRegion(ramp(5, false), new RectBox(5, 10, 45, 50)));
        // The same content elsewhere in the frame gives the same key.
        assertEquals(falling, ImageHash.hashRegion(ramp(50, true), new RectBox(50, 10, 90, 50)));
        assertNotEquals(falling, ImageHash.hashRegion(ramp(50, true), new RectBox(30, 10, 70, 50)));

        Bitmap gone = ramp(5, true);
        gone.recycle();
        assertEquals(0L, ImageHash.hashRegion(gone, new RectBox(5, 10, 45, 50)));
    }
}
