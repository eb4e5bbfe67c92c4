package app.ocr;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.norlalia.OnnxRuntimeHelper;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The fast Japanese OCR (settings "fast OCR mode"): one pass of a PaddleOCR-style CTC line
 * recogniser (ModelManager's paddle_ja_fast model and its dictionary) instead of manga-ocr's
 * encoder and token-by-token decoder.
 *
 * <pre>
 *   x[1,3,H,W]: the crop scaled to height H (48 unless the model fixes it), BGR, (v/255-0.5)/0.5
 *   output 0 [1,T,C]: per time step, C = blank + dictionary (+ space)
 *   text = argmax per step, repeats collapsed, blanks dropped, class i = dictionary line i-1
 * </pre>
 */
public final class NativeOcrEngine implements OcrEngine {

    private static final int DEFAULT_HEIGHT = 48;
    private static final int MAX_WIDTH = 1280;
    /** A crop this much taller than wide is a vertical column and is turned to read left to right. */
    private static final float VERTICAL_RATIO = 1.5f;

    public final ModelManager models;
    public final Object lock = new Object();

    public OrtSession session;
    public String loadedPaths;  // "model|dict", reloaded when a path changes
    public String loadError;
    public ArrayList dictionary;
    public String inputName;
    public int inputHeight = DEFAULT_HEIGHT;
    public int inputWidth;      // 0 when the model takes any width

    public NativeOcrEngine(ModelManager models) {
        this.models = models;
    }

    @Override
    public boolean isAvailable() {
        // Only checks that the model and its dictionary exist and are non-empty.
        return models != null
                && isNonEmptyFile(models.getPaddleFastModelFile())
                && isNonEmptyFile(models.getPaddleFastDictFile());
    }

    @Override
    public String recognizeText(Bitmap bitmap, DetectedBox box, SourceLang lang) throws OrtException {
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return "";
        synchronized (lock) {
            if (!ensureLoaded()) {
                throw new IllegalStateException(loadError != null
                        ? "fast OCR load failed: " + loadError : "fast OCR model is not installed");
            }
            Bitmap line = bitmap;
            // The recogniser reads one horizontal line; a vertical column is turned a quarter
            // counter-clockwise so its top comes first.
            if ((box != null && box.vertical) || bitmap.getHeight() >= bitmap.getWidth() * VERTICAL_RATIO) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-90f);
                line = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            try {
                int height = inputHeight;
                int scaledWidth = Math.max(1, Math.min(MAX_WIDTH,
                        (int) Math.ceil(height * (double) line.getWidth() / line.getHeight())));
                int width = inputWidth > 0 ? inputWidth : scaledWidth;
                float[] data = preprocess(line, Math.min(scaledWidth, width), height, width);
                OrtEnvironment env = OnnxRuntimeHelper.getEnvironment();
                try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), new long[]{1, 3, height, width});
                     OrtSession.Result result = session.run(Collections.singletonMap(inputName, input))) {
                    return decodeCtc(result.get(0).getValue(), dictionary);
                }
            } finally {
                if (line != bitmap) {
                    line.recycle();
                }
            }
        }
    }

    /**
     * Scales the line to contentWidth x height and writes it into a width-wide input; columns past
     * contentWidth stay 0, the normalised mid grey that PaddleOCR pads with.
     */
    public static float[] preprocess(Bitmap line, int contentWidth, int height, int width) {
        Bitmap scaled = Bitmap.createScaledBitmap(line, contentWidth, height, true);
        int[] argb = new int[contentWidth * height];
        scaled.getPixels(argb, 0, contentWidth, 0, 0, contentWidth, height);
        if (scaled != line) {
            scaled.recycle();
        }
        int plane = width * height;
        float[] data = new float[plane * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < contentWidth; x++) {
                int color = argb[y * contentWidth + x];
                int i = y * width + x;
                // PaddleOCR models are trained on OpenCV images, so the planes are B, G, R.
                data[i] = ((color & 0xFF) / 255f - 0.5f) / 0.5f;
                data[plane + i] = (((color >>> 8) & 0xFF) / 255f - 0.5f) / 0.5f;
                data[plane * 2 + i] = (((color >>> 16) & 0xFF) / 255f - 0.5f) / 0.5f;
            }
        }
        return data;
    }

    /**
     * Greedy CTC: the best class of each step, a repeat of the previous step dropped, class 0
     * (blank) dropped. Class i is dictionary line i-1; the class after the dictionary is a space.
     * Bracketed special tokens of a manga-ocr vocab used as dictionary are skipped.
     */
    public static String decodeCtc(Object output, ArrayList dictionary) {
        float[][] steps;
        if (output instanceof float[][][]) {
            float[][][] batch = (float[][][]) output;
            if (batch.length == 0) return "";
            steps = batch[0];
        } else if (output instanceof float[][]) {
            steps = (float[][]) output;
        } else {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int previous = -1;
        for (float[] step : steps) {
            int best = 0;
            for (int c = 1; c < step.length; c++) {
                if (step[c] > step[best]) best = c;
            }
            if (best != 0 && best != previous) {
                if (best - 1 < dictionary.size()) {
                    String token = (String) dictionary.get(best - 1);
                    if (!(token.startsWith("[") && token.endsWith("]") && token.length() > 2)) {
                        sb.append(token.startsWith("##") ? token.substring(2) : token);
                    }
                } else {
                    sb.append(' ');
                }
            }
            previous = best;
        }
        return sb.toString();
    }

    public final boolean ensureLoaded() {
        File model = models != null ? models.getPaddleFastModelFile() : null;
        File dict = models != null ? models.getPaddleFastDictFile() : null;
        if (!isNonEmptyFile(model) || !isNonEmptyFile(dict)) {
            releaseSession();
            loadError = null;
            return false;
        }
        String fingerprint = model.getAbsolutePath() + "|" + dict.getAbsolutePath();
        if (session != null && fingerprint.equals(loadedPaths)) {
            return true;
        }
        releaseSession();
        try {
            dictionary = readDictionary(dict);
            session = OnnxRuntimeHelper.createSession(model, false);
            inputName = session.getInputNames().iterator().next();
            inputHeight = DEFAULT_HEIGHT;
            inputWidth = 0;
            NodeInfo info = session.getInputInfo().get(inputName);
            if (info != null && info.getInfo() instanceof TensorInfo) {
                long[] shape = ((TensorInfo) info.getInfo()).getShape();
                // A fixed height or width in the model wins over the defaults.
                if (shape.length == 4 && shape[2] > 0) inputHeight = (int) shape[2];
                if (shape.length == 4 && shape[3] > 0) inputWidth = (int) shape[3];
            }
            loadedPaths = fingerprint;
            loadError = null;
            return true;
        } catch (IOException | OrtException | RuntimeException e) {
            loadError = e.getMessage();
            releaseSession();
            return false;
        }
    }

    /** One entry per line (empty lines too), UTF-8, a leading BOM dropped. */
    public static ArrayList readDictionary(File file) throws IOException {
        ArrayList lines = new ArrayList(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        if (!lines.isEmpty() && ((String) lines.get(0)).startsWith("\ufeff")) {
            lines.set(0, ((String) lines.get(0)).substring(1));
        }
        return lines;
    }

    public static boolean isNonEmptyFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    public final void releaseSession() {
        OnnxRuntimeHelper.closeSessionQuietly(session);
        session = null;
        dictionary = null;
        loadedPaths = null;
    }

    @Override
    public void close() {
        synchronized (lock) {
            releaseSession();
        }
    }
}
