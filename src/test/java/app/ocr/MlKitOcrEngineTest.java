package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ML Kit recognition (the tesseract stand-in) of text drawn into a frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MlKitOcrEngineTest {

    @Test
    public void drawnLinesComeBackAsBlocksWithTheirBoxes() throws Exception {
        Bitmap frame = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72f);
        String[] lines = {"Hello there", "GOOD MORNING"};
        Rect[] drawn = new Rect[2];
        for (int i = 0; i < 2; i++) {
            int x = 60 + 300 * i;
            int y = 150 + 400 * i;
            canvas.drawText(lines[i], x, y, paint);
            drawn[i] = new Rect();
            paint.getTextBounds(lines[i], 0, lines[i].length(), drawn[i]);
            drawn[i].offset(x, y);
        }
        MlKitOcrEngine engine = new MlKitOcrEngine();
        List<MlKitOcrEngine.RecognizedBlock> blocks = engine.recognizeBlocks(frame, SourceLang.EN);
        assertEquals(2, blocks.size());
        // English formatting sentence-cases the all-caps line.
        assertEquals("Hello there", blocks.get(0).text);
        assertEquals("Good morning", blocks.get(1).text);
        for (int i = 0; i < 2; i++) {
            RectBox box = blocks.get(i).box;
            assertTrue(box + " vs " + drawn[i], Math.abs(box.left - drawn[i].left) <= 8 && Math.abs(box.top - drawn[i].top) <= 8
                    && Math.abs(box.right - drawn[i].right) <= 8 && Math.abs(box.bottom - drawn[i].bottom) <= 8);
        }
        engine.close();
    }
}
