package app.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velvevex.AppRig;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * manga-ocr's greedy decode loop on the tiny models (src/test/resources/models/make_models.py),
 * its files taken through the service's model manager as the engine is built in the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MangaOcrEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The service's model files: encoder, vocab and the given decoder under the manifest's names. */
    static ModelManager models(File dir, String decoder, String... more) throws Exception {
        AppRig.copyModels(dir, ModelManifest.FILE_MANGA_OCR_ENC, ModelManifest.FILE_MANGA_OCR_VOCAB);
        AppRig.copyModels(dir, more);
        try (InputStream in = MangaOcrEngineTest.class.getResourceAsStream("/models/" + decoder)) {
            Files.copy(in, new File(dir, ModelManifest.FILE_MANGA_OCR_DEC).toPath());
        }
        return new ModelManager(dir, ModelManifest.defaultManifest(), new OkHttpClient());
    }

    static MangaOcrEngine engine(ModelManager files) {
        TranslateService service = Robolectric.buildService(TranslateService.class).get();
        service.modelFiles = files;
        return new MangaOcrEngine(() -> service);
    }

    @Test
    public void decodeThatNeverEndsStopsAtTheLengthLimit() throws Exception {
        Bitmap crop = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.WHITE);
        // The end at [SEP] is read wherever manga-ocr runs (OcrDispatcherTest, the pipeline test);
        // this decoder never ends: the loop stops after its 96 steps.
        MangaOcrEngine endless = engine(models(tmp.newFolder(), "decoder_cycle.onnx"));
        assertEquals("日本語".repeat(32), endless.recognizeText(crop, null, SourceLang.JA));
        endless.close();
    }
}
