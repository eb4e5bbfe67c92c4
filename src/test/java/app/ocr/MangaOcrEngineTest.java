package app.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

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
        String[][] files = {{"encoder_model_quantized.onnx", ModelManifest.FILE_MANGA_OCR_ENC},
                {decoder, ModelManifest.FILE_MANGA_OCR_DEC}, {"vocab.txt", ModelManifest.FILE_MANGA_OCR_VOCAB}};
        for (String[] f : files) copy(f[0], new File(dir, f[1]));
        for (String name : more) copy(name, new File(dir, name));
        return new ModelManager(dir, ModelManifest.defaultManifest(), new OkHttpClient());
    }

    static void copy(String resource, File to) throws Exception {
        try (InputStream in = MangaOcrEngineTest.class.getResourceAsStream("/models/" + resource)) {
            Files.copy(in, to.toPath());
        }
    }

    static MangaOcrEngine engine(ModelManager files) {
        TranslateService service = Robolectric.buildService(TranslateService.class).get();
        service.modelFiles = files;
        return new MangaOcrEngine(() -> service);
    }

    @Test
    public void decodeStopsAtTheEndTokenOrTheLengthLimit() throws Exception {
        Bitmap crop = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        crop.eraseColor(Color.WHITE);
        // The cached decoder spells 日本語 and then [SEP].
        MangaOcrEngine ends = engine(models(tmp.newFolder(), "decoder_model_merged_quantized.onnx"));
        assertEquals("日本語", ends.recognizeText(crop, null, SourceLang.JA));
        ends.close();
        // This one never ends: the loop stops after its 96 steps.
        MangaOcrEngine endless = engine(models(tmp.newFolder(), "decoder_cycle.onnx"));
        assertEquals("日本語".repeat(32), endless.recognizeText(crop, null, SourceLang.JA));
        endless.close();
    }
}
