/*
 * Checks which OCR engine the dispatcher uses when it is built the same way the service builds it.
 * The manga-ocr engine, the fast native engine and the ML Kit engine are wired to one dispatcher
 * and one thread pool, and the first two read their files from a single ModelManager folder. Each
 * call goes through the read helper, which turns plain rectangles into numbered inputs and
 * flattens the results to "id:text" strings. Deleting the fast model file between calls then shows
 * the fallback path.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.OcrItem;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine the dispatcher picks, as the service builds it: manga-ocr for Japanese, the fast
 * recogniser for Japanese in fast mode while its model is installed, ML Kit for the others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OcrDispatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Box ids start at 1 in argument order, so each "id:text" string checks both which box a
     * result belongs to and what was read from it.
     */
    private static List<String> read(OcrDispatcher dispatcher, Bitmap page, SourceLang lang, boolean fast,
                                     RectBox... boxes) {
        ArrayList<OcrDispatcher.OcrInput> inputs = new ArrayList<>();
        for (int i = 0; i < boxes.length; i++) {
            inputs.add(new OcrDispatcher.OcrInput(new DetectedBox(i + 1, boxes[i], false, 0, 0, 1f), 0L, null));
        }
        List<String> texts = new ArrayList<>();
        for (OcrItem item : dispatcher.recognizeAll(page, inputs, lang, fast, null)) {
            texts.add(item.id + ":" + item.cleanedText);
        }
        return texts;
    }

    @Test
    public void engineFollowsLanguageAndFastMode() throws Exception {
        File dir = tmp.newFolder();
        // The decoder resource is copied under the manifest's decoder name. The fast model and its
        // dictionary are copied into the same folder, so both file-based engines see the same
        // installed set.
        ModelManager files = MangaOcrEngineTest.models(dir, "decoder_model_merged_quantized.onnx",
                "paddle_ja_fast.onnx", "paddle_ja_fast_dict.txt");
        // Three fixed threads with an unbounded queue, handed to the dispatcher. The pool is shut
        // down only after the dispatcher is closed.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        OcrDispatcher dispatcher = new OcrDispatcher(MangaOcrEngineTest.engine(files), new NativeOcrEngine(files),
                new MlKitOcrEngine(), pool);
        // A black block (the fast model reads 日 there) and an English word.
        Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawRect(40, 40, 200, 88, paint);
        paint.setTextSize(48f);
        canvas.drawText("Hello", 40, 240, paint);
        RectBox block = new RectBox(40, 40, 200, 88);
        RectBox word = new RectBox(36, 200, 170, 252);

        // Without fast mode both Japanese boxes go to manga-ocr, and its decoder gives 日本語 for
        // either crop. So even the English word is not sent to ML Kit when the language is
        // Japanese.
        assertEquals(List.of("1:日本語", "2:日本語"), read(dispatcher, page, SourceLang.JA, false, block, word));
        // In fast mode every step over the all-black crop is 日, and the CTC collapse leaves a
        // single 日. This tells the fast engine's output apart from manga-ocr's.
        assertEquals(List.of("1:日"), read(dispatcher, page, SourceLang.JA, true, block));
        // English goes to ML Kit even with the fast flag set, and ML Kit returns the drawn word.
        assertEquals(List.of("1:Hello"), read(dispatcher, page, SourceLang.EN, true, word));
        // Without the fast model, fast mode falls back to manga-ocr.
        new File(dir, "paddle_ja_fast.onnx").delete();
        // The same dispatcher instance falls back once the file is gone, so the fast model's
        // presence is checked per call rather than fixed when the dispatcher is built.
        assertEquals(List.of("1:日本語"), read(dispatcher, page, SourceLang.JA, true, block));
        // The dispatcher is closed before its pool is shut down, because the pool was passed in
        // and is not owned by it.
        dispatcher.close();
        pool.shutdown();
    }
}
