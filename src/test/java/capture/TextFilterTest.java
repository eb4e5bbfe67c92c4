package capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The FLAG_SECURE check on the frame's grey thumbnail (FrameCaptureHolder.encode). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextFilterTest {

    @Test
    public void blackedOutFrameIsSecureEvenUnderTheBall() {
        Bitmap frame = Bitmap.createBitmap(360, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The floating ball stays visible over a secure window.
        canvas.drawCircle(330f, 300f, 24f, paint);
        TextFilter filter = new TextFilter();
        assertTrue(filter.isSecureScreen(FrameCaptureHolder.encode(frame)));

        // A dark page with a lit text area is a real frame.
        canvas.drawRect(40f, 100f, 320f, 220f, paint);
        assertFalse(filter.isSecureScreen(FrameCaptureHolder.encode(frame)));
    }
}
