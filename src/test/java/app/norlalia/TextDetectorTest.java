package app.norlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.model.ModelHolder;

import com.velvevex.AppRig;
import com.velvevex.core.DetectedBox;
import com.velvevex.core.PipelineError;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ONNX detector on the tiny test model (src/test/resources/models/make_models.py): seven
 * boxes scaled by the size input, scores by the image's mean, through DetectionBoxes' rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TextDetector detector(String... files) throws Exception {
        File dir = tmp.newFolder();
        AppRig.copyModels(dir, files);
        return new TextDetector(new ModelHolder(new ModelManager(dir, ModelManifest.defaultManifest(), new OkHttpClient())), null);
    }

    private static Bitmap page(int color) {
        Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertRect(RectBox r, float left, float top, float right, float bottom) {
        assertEquals(left, r.left, 0.5f);
        assertEquals(top, r.top, 0.5f);
        assertEquals(right, r.right, 0.5f);
        assertEquals(bottom, r.bottom, 0.5f);
    }

    @Test
    public void detectorBoxesPassScoreSizeBandAndOverlapRules() throws Exception {
        TextDetector detector = detector(ModelManifest.FILE_CTD_DET);
        // A 40 px top band: of seven boxes, NMS, the 4 px width, the 0.2 score, the band and the
        // bubble class drop five; boxes come back in the 400x800 page's pixels, numbered from 1.
        TextDetector.DetectionResult result = detector.detect(page(Color.WHITE), SourceLang.JA, 40f, 0f, null);
        assertNull(result.error);
        assertFalse(result.complete);
        List<DetectedBox> boxes = result.boxes;
        assertEquals(2, boxes.size());
        assertEquals(1, boxes.get(0).id);
        assertRect(boxes.get(0).rect, 40, 160, 160, 280);
        assertFalse(boxes.get(0).vertical);
        assertEquals(2, boxes.get(1).id);
        assertRect(boxes.get(1).rect, 240, 240, 280, 480);
        assertTrue(boxes.get(1).vertical);
        // The free-text box lies inside the bubble, so it counts as text in a bubble.
        assertEquals(Boolean.TRUE, result.flags.get(2));

        // A box over the excluded area is dropped and the ids close up.
        result = detector.detect(page(Color.WHITE), SourceLang.JA, 40f, 0f, new RectBox(30, 150, 170, 290));
        assertEquals(1, result.boxes.size());
        assertEquals(1, result.boxes.get(0).id);
        assertRect(result.boxes.get(0).rect, 240, 240, 280, 480);

        // A black page scores every box 0, under the 0.30 threshold.
        assertTrue(detector.detect(page(Color.BLACK), SourceLang.JA, 40f, 0f, null).boxes.isEmpty());
        detector.close();
    }

    @Test
    public void missingDetectorModelIsModelMissingForJapanese() throws Exception {
        TextDetector.DetectionResult result = detector().detect(page(Color.WHITE), SourceLang.JA, 0f, 0f, null);
        assertEquals(PipelineError.Code.MODEL_MISSING, result.error.code);
        assertTrue(result.boxes.isEmpty());
    }
}
