package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velvevex.AppRig;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;

import java.io.File;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fast CTC recogniser on the tiny test model: every 8 columns of the line give one step,
 * whose class follows the columns' grey (white blank, black 日, dark grey 本, mid grey 語).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeOcrEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ctcCollapsesRepeatsAndDropsBlanks() throws Exception {
        File dir = tmp.newFolder();
        AppRig.copyModels(dir, "paddle_ja_fast.onnx", "paddle_ja_fast_dict.txt");
        NativeOcrEngine engine = new NativeOcrEngine(new ModelManager(dir, ModelManifest.defaultManifest(), new OkHttpClient()));
        assertTrue(engine.isAvailable());
        // Steps: 日 日 blank 日 本 語 語, so the repeat collapses but the one after a blank stays.
        int[] greys = {0, 0, 255, 0, 64, 128, 128};
        Bitmap line = Bitmap.createBitmap(8 * greys.length, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(line);
        Paint paint = new Paint();
        for (int i = 0; i < greys.length; i++) {
            paint.setColor(Color.rgb(greys[i], greys[i], greys[i]));
            canvas.drawRect(8 * i, 0, 8 * i + 8, 48, paint);
        }
        assertEquals("日日本語", engine.recognizeText(line, null, SourceLang.JA));
        engine.close();
    }
}
