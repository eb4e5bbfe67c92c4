/*
 * Finds text regions in a captured screen bitmap, either by running an ONNX detector model or,
 * when no session can be loaded (except for Japanese) or inference fails for Korean or English, by
 * asking the ML Kit engine for recognized blocks. The model path stretches the bitmap into a
 * planar RGB tensor and feeds it with an optional original-size tensor. It then decodes one of
 * several output layouts into candidates tagged dark or not, using class-0 regions to mark the
 * text they contain. Both paths hand candidates to DetectionBoxes.postProcess and then attach a
 * per-box foreground mask built from the border median of the original pixels. The session and the
 * input and output names resolved from it are shared state guarded by lock; loadSession and
 * release are called with that lock held, and detect copies what it needs under it before
 * inference.
 */
package app.norlalia;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.graphics.Bitmap;

import app.model.ModelHolder;
import app.ocr.MlKitOcrEngine;
import app.norlalia.DetectionBoxes.DetectionParams;
import com.velvevex.core.DetectedBox;
import com.velvevex.core.PipelineError;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;

import java.io.Closeable;
import java.io.File;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TextDetector implements Closeable {

    /**
     * Longest side of a mask; a larger box is sampled down so its long side has this many cells
     * and the short side keeps the ratio.
     */
    private static final int MASK_MAX_SIDE = 128;
    /**
     * Minimum absolute gray difference from the border median for a cell to count as foreground.
     */
    private static final int MASK_BORDER_THRESHOLD = 42;
    /**
     * Dilation radius in cells; a horizontal and then a vertical pass with this radius grow each
     * foreground cell into a square of side 2 * radius + 1, which is 5 here.
     */
    private static final int MASK_DILATE_PASSES = 2;

    /**
     * Must be a ModelHolder at run time, since loadSession casts it back to reach the manager that
     * locates the detector model file; null means no model is ever loaded.
     */
    public final ModelProvider modelProvider;
    /**
     * Used by detectFallback; when null, every fallback call reports MODEL_MISSING.
     */
    public final MlKitOcrEngine fallbackDetector;
    /**
     * Shared thresholds; each detection works on a copy from copySettings, so changes made here
     * apply from the next call.
     */
    public final DetectionParams settings = new DetectionParams();
    /**
     * Guards session, modelPath and the resolved names and sizes, which loadSession, resolveNames
     * and release change together.
     */
    public final Object lock = new Object();

    /**
     * Open session for modelPath, or null; it is replaced only by loadSession and closed only by
     * release.
     */
    public OrtSession session;
    public String modelPath;
    public String inputName;
    public String sizeInputName;
    /**
     * Width and height of the image tensor; they default to 640 and are overwritten from the
     * model's input shape when it gives positive sizes.
     */
    public int inputWidth = 640;
    public int inputHeight = 640;
    /**
     * Output names found by resolveNames; parseOutputs tries the labels, boxes and scores set
     * first, then logits with pred_boxes, and a null name skips that layout.
     */
    public String labelsName;
    public String boxesName;
    public String scoresName;
    public String logitsName;
    public String predBoxesName;

    public TextDetector(ModelHolder modelHolder, MlKitOcrEngine fallbackDetector) {
        this.modelProvider = modelHolder;
        this.fallbackDetector = fallbackDetector;
    }

    /**
     * Returns boxes that postProcess maps using the screen size and capture rectangle. Fallback
     * choice, for example with no model: JA fails at once, KO or EN go to ML Kit, and AUTO or any
     * other language tries ML Kit with KO and succeeds only if at least one box is found.
     */
    public DetectionResult detect(
            Bitmap captureBitmap,
            SourceLang sourceLang,
            float screenW,
            float screenH,
            RectBox captureRect) {
        // A null or zero-sized bitmap fails before loadSession runs, so the model file is not
        // touched.
        if (captureBitmap == null || captureBitmap.getWidth() <= 0 || captureBitmap.getHeight() <= 0) {
            return DetectionResult.failure(new PipelineError(
                    PipelineError.Code.CAPTURE_FAILED,
                    "Empty capture bitmap",
                    null));
        }

        OrtSession activeSession;
        String activeInputName;
        String activeSizeInputName;
        int activeInputWidth;
        int activeInputHeight;
        // Under the lock, this loads or reuses the session and copies the resolved names. The lock
        // is taken again around inference, so the session cannot be closed or replaced while it runs.
        synchronized (lock) {
            activeSession = loadSession();
            activeInputName = inputName;
            activeSizeInputName = sizeInputName;
            activeInputWidth = inputWidth;
            activeInputHeight = inputHeight;
        }

        // Without a session or an image input name, control falls through to the language-based
        // fallback below.
        if (activeSession != null && activeInputName != null) {
            try {
                synchronized (lock) {
                    // Between the two locked blocks another thread may have closed or swapped the
                    // session, through close() or a detect call that saw a new model file; the
                    // exception is then caught below like any inference failure.
                    if (session != activeSession) {
                        throw new IllegalStateException("Detector session was closed");
                    }
                    return runInference(
                            activeSession,
                            activeInputName,
                            activeSizeInputName,
                            activeInputWidth,
                            activeInputHeight,
                            captureBitmap,
                            screenW,
                            screenH,
                            captureRect);
                }
            } catch (OrtException | RuntimeException ex) {
                // Only Korean and English are retried with ML Kit after a failed run; other
                // languages, including null, report the exception as INTERNAL.
                if (sourceLang == SourceLang.KO || sourceLang == SourceLang.EN) {
                    return detectFallback(captureBitmap, sourceLang, screenW, screenH, captureRect);
                }
                return DetectionResult.failure(new PipelineError(
                        PipelineError.Code.INTERNAL,
                        "Text detection inference failed: " + ex.getMessage(),
                        ex));
            }
        }

        // Null is handled as AUTO from here on.
        SourceLang effectiveLang = sourceLang == null ? SourceLang.AUTO : sourceLang;
        if (effectiveLang == SourceLang.JA) {
            return DetectionResult.failure(new PipelineError(
                    PipelineError.Code.MODEL_MISSING,
                    "Japanese detection model is not downloaded",
                    null));
        }
        if (effectiveLang == SourceLang.KO || effectiveLang == SourceLang.EN) {
            return detectFallback(captureBitmap, effectiveLang, screenW, screenH, captureRect);
        }

        // For AUTO and other languages the Korean fallback is tried; a successful but empty result
        // still ends as MODEL_MISSING.
        DetectionResult fallback = detectFallback(captureBitmap, SourceLang.KO, screenW, screenH, captureRect);
        if (fallback.error == null && !fallback.boxes.isEmpty()) {
            return fallback;
        }
        return DetectionResult.failure(new PipelineError(
                PipelineError.Code.MODEL_MISSING,
                "Comic text detector model is not downloaded",
                null));
    }

    /**
     * Runs ML Kit outside the lock, so it does not wait on model inference. Each recognized block
     * becomes a candidate with a fixed confidence of 0.95 and goes through the same postProcess
     * and mask steps as the model path. The result is marked complete and carries the recognized
     * text.
     */
    public DetectionResult detectFallback(
            Bitmap captureBitmap,
            SourceLang sourceLang,
            float screenW,
            float screenH,
            RectBox captureRect) {
        if (fallbackDetector == null) {
            return DetectionResult.failure(new PipelineError(
                    PipelineError.Code.MODEL_MISSING,
                    "No detector model or ML Kit fallback engine available",
                    null));
        }
        try {
            List<MlKitOcrEngine.RecognizedBlock> blocks =
                    fallbackDetector.recognizeBlocks(captureBitmap, sourceLang);
            // No blocks is a successful, complete, empty result rather than an error.
            if (blocks.isEmpty()) {
                return new DetectionResult(
                        Collections.<DetectedBox>emptyList(),
                        Collections.<Integer, String>emptyMap(),
                        Collections.<Integer, Boolean>emptyMap(),
                        true,
                        null);
            }

            ArrayList<DetectionBoxes.Candidate> candidates = new ArrayList<>(blocks.size());
            for (MlKitOcrEngine.RecognizedBlock b : blocks) {
                candidates.add(new DetectionBoxes.Candidate(b.box, 0.95f));
            }

            // A copy with merging turned off, as copySettings always does.
            DetectionParams params = copySettings(settings);
            List<DetectedBox> boxes = DetectionBoxes.postProcess(
                    candidates,
                    captureBitmap.getWidth(),
                    captureBitmap.getHeight(),
                    screenW,
                    screenH,
                    captureRect,
                    params);
            boxes = attachMasks(captureBitmap, boxes);

            // Because postProcess can drop, clip or renumber boxes, each final box takes the text
            // of the block it overlaps best. Example: IoUs of 0.2 and 0.45 pick the second block,
            // while a best IoU of 0.25 leaves the box without text, since at least 0.3 is
            // required.
            HashMap<Integer, String> texts = new HashMap<>();
            for (DetectedBox box : boxes) {
                String best = null;
                float bestIou = 0f;
                for (MlKitOcrEngine.RecognizedBlock b : blocks) {
                    float iou = box.rect.iou(b.box);
                    if (iou > bestIou) {
                        bestIou = iou;
                        best = b.text;
                    }
                }
                if (bestIou >= 0.3f && best != null && !best.isEmpty()) {
                    texts.put(box.id, best);
                }
            }
            return new DetectionResult(boxes, texts, Collections.<Integer, Boolean>emptyMap(), true, null);
        } catch (Exception ex) {
            return DetectionResult.failure(new PipelineError(
                    PipelineError.Code.INTERNAL,
                    "ML Kit fallback detection failed",
                    ex));
        }
    }

    /**
     * Callers must hold lock. While the model file path is unchanged it returns the cached
     * session; otherwise it closes the old session and opens the file anew. A missing, non-file or
     * empty model closes any open session and returns null, so removing the model releases the
     * session on the next call.
     */
    public OrtSession loadSession() {
        File modelFile = modelProvider == null
                ? null : ((ModelManager) ((ModelHolder) modelProvider).manager).getDetectorModelFile();
        if (modelFile == null || !modelFile.isFile() || modelFile.length() == 0) {
            release();
            return null;
        }
        String path = modelFile.getAbsolutePath();
        if (session != null && path.equals(modelPath)) {
            return session;
        }
        release();
        try {
            // Fields are set only after resolveNames succeeds, so a failure leaves them cleared by
            // release rather than half set.
            OrtSession loaded = OnnxRuntimeHelper.createSession(modelFile, false);
            resolveNames(loaded);
            session = loaded;
            modelPath = path;
            return loaded;
        } catch (OrtException | RuntimeException ex) {
            release();
            return null;
        }
    }

    /**
     * Picks input and output names by name first and shape second. The size input is any name
     * equal to orig_target_sizes or containing target_size or orig_size. The image input is images
     * or pixel_values, even if a 4-D tensor was picked earlier, and otherwise the first 4-D tensor
     * seen. Its NCHW shape gives height at index 2 and width at index 3, and non-positive
     * (dynamic) sizes keep 640.
     */
    public void resolveNames(OrtSession loadedSession) throws OrtException {
        // Every result is reset first so nothing from a previous model survives.
        inputName = null;
        sizeInputName = null;
        inputWidth = 640;
        inputHeight = 640;
        labelsName = null;
        boxesName = null;
        scoresName = null;
        logitsName = null;
        predBoxesName = null;

        Map<String, NodeInfo> inputs = loadedSession.getInputInfo();
        for (Map.Entry<String, NodeInfo> entry : inputs.entrySet()) {
            String name = entry.getKey();
            String lower = name.toLowerCase(Locale.ROOT);
            TensorInfo info = entry.getValue().getInfo() instanceof TensorInfo
                    ? (TensorInfo) entry.getValue().getInfo() : null;
            if ("orig_target_sizes".equals(name)
                    || lower.contains("target_size") || lower.contains("orig_size")) {
                sizeInputName = name;
                continue;
            }
            if ("images".equals(name) || "pixel_values".equals(name)
                    || (inputName == null && info != null && info.getShape().length == 4)) {
                inputName = name;
                if (info != null) {
                    long[] shape = info.getShape();
                    if (shape.length == 4) {
                        if (shape[2] > 0) {
                            inputHeight = (int) shape[2];
                        }
                        if (shape[3] > 0) {
                            inputWidth = (int) shape[3];
                        }
                    }
                }
            }
        }
        // When no input matched, the first input in the map's iteration order becomes the image
        // input with the default 640 by 640 size.
        if (inputName == null && !inputs.isEmpty()) {
            inputName = inputs.keySet().iterator().next();
        }

        // Checks run in this order, so a name containing both label and box counts as labels, one
        // with score and box counts as scores, and exactly pred_boxes never falls into boxes;
        // names matching nothing are ignored.
        for (String name : loadedSession.getOutputNames()) {
            String lower = name.toLowerCase(Locale.ROOT);
            if ("labels".equals(lower) || lower.contains("label")) {
                labelsName = name;
            } else if ("scores".equals(lower) || lower.contains("score")) {
                scoresName = name;
            } else if ("pred_boxes".equals(lower)) {
                predBoxesName = name;
            } else if ("boxes".equals(lower) || lower.contains("box")) {
                boxesName = name;
            } else if ("logits".equals(lower) || lower.contains("logit")) {
                logitsName = name;
            }
        }
    }

    /**
     * The caller holds lock and passes values it read under it. The bitmap is stretched to the
     * model input without keeping its aspect ratio, converted to a 1x3xHxW float tensor and run.
     * Decoded candidates use the original pixel size, masks are cut from the unscaled bitmap,
     * texts are empty and complete is false.
     */
    public DetectionResult runInference(
            OrtSession activeSession,
            String activeInputName,
            String activeSizeInputName,
            int activeInputWidth,
            int activeInputHeight,
            Bitmap captureBitmap,
            float screenW,
            float screenH,
            RectBox captureRect) throws OrtException {
        int originalWidth = captureBitmap.getWidth();
        int originalHeight = captureBitmap.getHeight();
        Bitmap resized = captureBitmap;
        if (captureBitmap.getWidth() != activeInputWidth || captureBitmap.getHeight() != activeInputHeight) {
            resized = Bitmap.createScaledBitmap(
                    captureBitmap, activeInputWidth, activeInputHeight, true);
        }

        int plane = activeInputWidth * activeInputHeight;
        int[] pixels = new int[plane];
        resized.getPixels(pixels, 0, activeInputWidth, 0, 0, activeInputWidth, activeInputHeight);
        // Only the scaled copy made here is recycled; the caller's bitmap stays usable for masks.
        if (resized != captureBitmap) {
            resized.recycle();
        }
        // Planar layout: all red values, then all green, then all blue, each scaled to 0..1.
        // Example: 0xFF804020 stores 128/255 ≈ 0.502, 64/255 ≈ 0.251 and 32/255 ≈ 0.125 in the
        // three planes.
        float[] data = new float[plane * 3];
        for (int i = 0; i < plane; i++) {
            int color = pixels[i];
            data[i] = ((color >>> 16) & 0xFF) * (1f / 255f);
            data[plane + i] = ((color >>> 8) & 0xFF) * (1f / 255f);
            data[plane * 2 + i] = (color & 0xFF) * (1f / 255f);
        }
        long[] shape = {1, 3, activeInputHeight, activeInputWidth};

        OrtEnvironment environment = OnnxRuntimeHelper.getEnvironment();
        OnnxTensor input = null;
        OnnxTensor sizeTensor = null;
        try {
            input = OnnxTensor.createTensor(environment, FloatBuffer.wrap(data), shape);
            HashMap<String, OnnxTensor> tensors = new HashMap<>();
            tensors.put(activeInputName, input);
            // The size input holds the original width and then the height as int64 with shape [1,
            // 2], which matches decodeClassBoxes clipping model boxes to the original size without
            // rescaling.
            if (activeSizeInputName != null) {
                sizeTensor = OnnxTensor.createTensor(
                        environment,
                        LongBuffer.wrap(new long[]{originalWidth, originalHeight}),
                        new long[]{1, 2});
                tensors.put(activeSizeInputName, sizeTensor);
            }
            // The result is closed when this block ends, and candidates and boxes are built from
            // it inside the block.
            try (OrtSession.Result result = activeSession.run(tensors)) {
                List<Candidate> rawCandidates = parseOutputs(result, originalWidth, originalHeight);
                ArrayList<DetectionBoxes.Candidate> scoreCandidates = new ArrayList<>(rawCandidates.size());
                for (Candidate c : rawCandidates) {
                    scoreCandidates.add(new DetectionBoxes.Candidate(c.rect, c.confidence));
                }
                List<DetectedBox> boxes = DetectionBoxes.postProcess(
                        scoreCandidates,
                        originalWidth,
                        originalHeight,
                        screenW,
                        screenH,
                        captureRect,
                        copySettings(settings));
                boxes = attachMasks(captureBitmap, boxes);
                // Dark flags are matched back to final boxes by IoU, because the DetectionBoxes
                // candidates built above carry only rect and confidence.
                Map<Integer, Boolean> darkFlags = darkFlags(boxes, rawCandidates);
                return new DetectionResult(
                        boxes,
                        Collections.<Integer, String>emptyMap(),
                        darkFlags,
                        false,
                        null);
            }
        } finally {
            OnnxRuntimeHelper.closeQuietly(input);
            OnnxRuntimeHelper.closeQuietly(sizeTensor);
        }
    }

    /**
     * Tries three layouts in turn: named labels, boxes and scores; named logits and pred_boxes;
     * then a scan by value type when names were missing or their values had unexpected types.
     * Anything unusable yields an empty list rather than an error.
     */
    public List<Candidate> parseOutputs(
            OrtSession.Result result,
            int originalWidth,
            int originalHeight) throws OrtException {
        if (labelsName != null && boxesName != null && scoresName != null) {
            OnnxValue labels = result.get(labelsName).orElse(null);
            OnnxValue boxes = result.get(boxesName).orElse(null);
            OnnxValue scores = result.get(scoresName).orElse(null);
            if (labels != null && boxes != null && scores != null) {
                long[] labelValues = toLongArray(labels.getValue());
                float[][] boxValues = toFloatMatrix(boxes.getValue());
                Object scoreObject = scores.getValue();
                float[] scoreValues = null;
                // Scores may come batched as [1][N] or flat as [N]; only the first batch row is
                // used.
                if (scoreObject instanceof float[][]) {
                    float[][] rows = (float[][]) scoreObject;
                    scoreValues = rows.length > 0 ? rows[0] : null;
                } else if (scoreObject instanceof float[]) {
                    scoreValues = (float[]) scoreObject;
                }
                if (labelValues != null && boxValues != null && scoreValues != null) {
                    return decodeClassBoxes(
                            labelValues,
                            boxValues,
                            scoreValues,
                            originalWidth,
                            originalHeight,
                            settings.scoreThreshold);
                }
            }
        }

        if (logitsName != null && predBoxesName != null) {
            OnnxValue logits = result.get(logitsName).orElse(null);
            OnnxValue predBoxes = result.get(predBoxesName).orElse(null);
            if (logits != null && predBoxes != null) {
                float[][] logitValues = toFloatMatrix(logits.getValue());
                float[][] boxValues = toFloatMatrix(predBoxes.getValue());
                if (logitValues != null && boxValues != null) {
                    return decodeLogits(
                            logitValues,
                            boxValues,
                            originalWidth,
                            originalHeight,
                            settings.scoreThreshold);
                }
            }
        }

        long[] labelValues = null;
        float[][] boxValues = null;
        float[] scoreValues = null;
        float[][] logitValues = null;
        // Type scan: integer arrays become labels, with the last one seen winning, and the first
        // [1][N] float array with N above 4 becomes scores. Among 3-D floats, a row width of 4
        // gives boxes if none are set yet; otherwise a width from 2 to 10 gives logits if none are
        // set yet.
        for (int i = 0; i < result.size(); i++) {
            OnnxValue value = result.get(i);
            Object data = value.getValue();
            if (data instanceof long[][] || data instanceof long[] || data instanceof int[][]) {
                labelValues = toLongArray(data);
            } else if (data instanceof float[][] && scoreValues == null) {
                float[][] rows = (float[][]) data;
                if (rows.length > 0 && rows[0].length > 4) {
                    scoreValues = rows[0];
                }
            } else if (data instanceof float[][][]) {
                float[][][] rows = (float[][][]) data;
                if (rows.length > 0 && rows[0].length > 0) {
                    int width = rows[0][0].length;
                    if (width == 4 && boxValues == null) {
                        boxValues = rows[0];
                    } else if (width >= 2 && width <= 10 && logitValues == null) {
                        logitValues = rows[0];
                    }
                }
            }
        }
        // Class boxes win when labels, boxes and scores were all found; otherwise logits and boxes
        // are decoded as normalized centre boxes.
        if (labelValues != null && boxValues != null && scoreValues != null) {
            return decodeClassBoxes(
                    labelValues,
                    boxValues,
                    scoreValues,
                    originalWidth,
                    originalHeight,
                    settings.scoreThreshold);
        }
        if (logitValues != null && boxValues != null) {
            return decodeLogits(
                    logitValues,
                    boxValues,
                    originalWidth,
                    originalHeight,
                    settings.scoreThreshold);
        }
        return Collections.emptyList();
    }

    @Override
    public void close() {
        // Takes the lock so the session is not closed while detect runs inference on it.
        synchronized (lock) {
            release();
        }
    }

    /**
     * Callers must hold lock. Input width and height are left as they are, and resolveNames resets
     * them on the next load.
     */
    public void release() {
        OnnxRuntimeHelper.closeSessionQuietly(session);
        session = null;
        inputName = null;
        sizeInputName = null;
        labelsName = null;
        boxesName = null;
        scoresName = null;
        logitsName = null;
        predBoxesName = null;
        modelPath = null;
    }

    /**
     * Field-by-field copy with merging always off, whatever source says; the merge ratios are
     * still copied.
     */
    public static DetectionParams copySettings(DetectionParams source) {
        DetectionParams target = new DetectionParams();
        target.scoreThreshold = source.scoreThreshold;
        target.iouThreshold = source.iouThreshold;
        target.containThreshold = source.containThreshold;
        target.minHeight = source.minHeight;
        target.minWidth = source.minWidth;
        target.ratioThreshold = source.ratioThreshold;
        target.mergeEnabled = false;
        target.mergeGapRatio = source.mergeGapRatio;
        target.mergeOverlapRatio = source.mergeOverlapRatio;
        return target;
    }

    /**
     * Reads boxes as corners x1, y1, x2, y2 in original pixels, over the shortest of the three
     * arrays. Rows with NaN or sub-threshold scores or short boxes are skipped. Label 0 rows
     * become container regions, label 1 becomes dark text, label 2 becomes plain text, and other
     * labels are dropped.
     */
    public static List<Candidate> decodeClassBoxes(
            long[] labels,
            float[][] boxes,
            float[] scores,
            int originalWidth,
            int originalHeight,
            float scoreThreshold) {
        if (originalWidth <= 0 || originalHeight <= 0) {
            return Collections.emptyList();
        }
        int count = Math.min(labels.length, Math.min(boxes.length, scores.length));
        if (count <= 0) {
            return Collections.emptyList();
        }

        ArrayList<RectBox> bubbleLabels = new ArrayList<>();
        ArrayList<Candidate> textCandidates = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            float score = scores[i];
            if (Float.isNaN(score) || score < scoreThreshold || boxes[i] == null || boxes[i].length < 4) {
                continue;
            }
            RectBox rect = clipRect(
                    boxes[i][0],
                    boxes[i][1],
                    boxes[i][2],
                    boxes[i][3],
                    originalWidth,
                    originalHeight);
            if (rect == null) {
                continue;
            }
            int label = (int) labels[i];
            if (label == 0) {
                bubbleLabels.add(rect);
            } else if (label == 1) {
                textCandidates.add(new Candidate(rect, score, true));
            } else if (label == 2) {
                textCandidates.add(new Candidate(rect, score, false));
            }
        }
        return mergeOverlapping(textCandidates, bubbleLabels);
    }

    /**
     * Reads each row as class logits and a normalized centre box cx, cy, w, h. Only the first
     * three logits count, and the class with the highest sigmoid wins and must reach
     * scoreThreshold. Example: cx 0.5, cy 0.25, w 0.2, h 0.1 on a 1000 by 800 capture gives left
     * 400, top 160, right 600, bottom 240.
     */
    public static List<Candidate> decodeLogits(
            float[][] logits,
            float[][] predBoxes,
            int originalWidth,
            int originalHeight,
            float scoreThreshold) {
        if (originalWidth <= 0 || originalHeight <= 0) {
            return Collections.emptyList();
        }
        int count = Math.min(logits.length, predBoxes.length);
        if (count <= 0) {
            return Collections.emptyList();
        }
        ArrayList<RectBox> bubbleLabels = new ArrayList<>();
        ArrayList<Candidate> textCandidates = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            float[] logitRow = logits[i];
            float[] boxRow = predBoxes[i];
            if (logitRow == null || logitRow.length == 0 || boxRow == null || boxRow.length < 4) {
                continue;
            }
            int classes = Math.min(logitRow.length, 3);
            // Starting below every sigmoid value lets the first finite score set bestClass; NaN
            // logits never do, and a row of only NaN is skipped.
            float bestScore = -1f;
            int bestClass = -1;
            for (int clsIdx = 0; clsIdx < classes; clsIdx++) {
                float score = sigmoid(logitRow[clsIdx]);
                if (score > bestScore) {
                    bestScore = score;
                    bestClass = clsIdx;
                }
            }
            if (bestScore < scoreThreshold || bestClass < 0) {
                continue;
            }
            float cx = boxRow[0];
            float cy = boxRow[1];
            float w = boxRow[2];
            float h = boxRow[3];
            RectBox rect = clipRect(
                    (cx - w * 0.5f) * originalWidth,
                    (cy - h * 0.5f) * originalHeight,
                    (cx + w * 0.5f) * originalWidth,
                    (cy + h * 0.5f) * originalHeight,
                    originalWidth,
                    originalHeight);
            if (rect == null) {
                continue;
            }
            // Classes map as in decodeClassBoxes: 0 is a container region, 1 dark text and 2 plain
            // text.
            if (bestClass == 0) {
                bubbleLabels.add(rect);
            } else if (bestClass == 1) {
                textCandidates.add(new Candidate(rect, bestScore, true));
            } else if (bestClass == 2) {
                textCandidates.add(new Candidate(rect, bestScore, false));
            }
        }
        return mergeOverlapping(textCandidates, bubbleLabels);
    }

    /**
     * Flags a non-dark candidate as dark when at least 75% of its area lies inside a class-0 region.
     */
    public static List<Candidate> mergeOverlapping(
            ArrayList<Candidate> textCandidates,
            ArrayList<RectBox> bubbleLabels) {
        // With no text or no container regions, the input list itself is returned, not a copy.
        if (textCandidates.isEmpty() || bubbleLabels.isEmpty()) {
            return textCandidates;
        }
        ArrayList<Candidate> merged = new ArrayList<>(textCandidates.size());
        // Candidates already dark pass through. Others are tested against each region in order,
        // and the first region holding at least 75% of the text's own area marks the text dark.
        // Example: a 10 by 10 text box with an 8 by 10 overlap has containment 80/100 = 0.8 and is
        // flagged.
        for (Candidate text : textCandidates) {
            if (text.isDark) {
                merged.add(text);
                continue;
            }
            RectBox textRect = text.rect;
            float textArea = textRect.area();
            boolean hasParent = false;
            // Zero-area text is never flagged, which also keeps the division below away from zero.
            if (textArea > 0f) {
                for (RectBox bubble : bubbleLabels) {
                    float left = Math.max(textRect.left, bubble.left);
                    float top = Math.max(textRect.top, bubble.top);
                    float right = Math.min(textRect.right, bubble.right);
                    float bottom = Math.min(textRect.bottom, bubble.bottom);
                    if (right > left && bottom > top) {
                        float containment = ((right - left) * (bottom - top)) / textArea;
                        if (containment >= 0.75f) {
                            hasParent = true;
                            merged.add(new Candidate(textRect, text.confidence, true));
                            break;
                        }
                    }
                }
            }
            if (!hasParent) {
                merged.add(text);
            }
        }
        return merged;
    }

    /**
     * Splits on sign so exp only sees non-positive arguments and cannot overflow; both branches
     * equal 1 / (1 + e^-value). Example: 0 gives 0.5 and 2 gives about 0.881.
     */
    private static float sigmoid(float value) {
        if (value >= 0f) {
            float z = (float) Math.exp(-value);
            return 1f / (1f + z);
        }
        float z = (float) Math.exp(value);
        return z / (1f + z);
    }

    /**
     * Orders each coordinate pair, clamps x to 0..width and y to 0..height, and returns null for
     * NaN input or a result with no area. Example: x1 120 and x2 -20 on a width of 100 give left 0
     * and right 100, while y1 equal to y2 gives null.
     */
    public static RectBox clipRect(
            float x1,
            float y1,
            float x2,
            float y2,
            int width,
            int height) {
        if (Float.isNaN(x1) || Float.isNaN(y1) || Float.isNaN(x2) || Float.isNaN(y2)) {
            return null;
        }
        float left = Math.max(0f, Math.min((float) width, Math.min(x1, x2)));
        float top = Math.max(0f, Math.min((float) height, Math.min(y1, y2)));
        float right = Math.max(0f, Math.min((float) width, Math.max(x1, x2)));
        float bottom = Math.max(0f, Math.min((float) height, Math.max(y1, y2)));
        if (right <= left || bottom <= top) {
            return null;
        }
        return new RectBox(left, top, right, bottom);
    }

    /**
     * Each final box takes isDark from the raw candidate with the highest IoU, and ties keep the
     * earlier candidate. Starting bestIou at -1 lets the first candidate win even when nothing
     * overlaps, so every box gets a flag. Empty input on either side gives an empty map.
     */
    public static Map<Integer, Boolean> darkFlags(List<DetectedBox> finalBoxes, List<Candidate> rawCandidates) {
        if (finalBoxes.isEmpty() || rawCandidates.isEmpty()) {
            return Collections.emptyMap();
        }
        HashMap<Integer, Boolean> flags = new HashMap<>(finalBoxes.size());
        for (DetectedBox box : finalBoxes) {
            float bestIou = -1f;
            boolean dark = true;
            for (Candidate rc : rawCandidates) {
                float iou = box.rect.iou(rc.rect);
                if (iou > bestIou) {
                    bestIou = iou;
                    dark = rc.isDark;
                }
            }
            flags.put(box.id, dark);
        }
        return flags;
    }

    /**
     * Attaches to each box a mask of the pixels that differ from the median of its border,
     * when that mask is not empty.
     */
    public static List<DetectedBox> attachMasks(Bitmap captureBitmap, List<DetectedBox> boxes) {
        // Null or empty input gives an immutable empty list.
        if (boxes == null || boxes.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<DetectedBox> masked = new ArrayList<>(boxes.size());
        // Boxes keep their order, and a box with no foreground keeps its original object without
        // mask data.
        for (DetectedBox box : boxes) {
            Mask mask = extractTextMask(captureBitmap, box.rect);
            if (mask != null && mask.count > 0) {
                masked.add(new DetectedBox(
                        box.id,
                        box.rect,
                        box.vertical,
                        box.bgColor,
                        box.fgColor,
                        box.confidence,
                        mask.bits,
                        mask.width,
                        mask.height));
            } else {
                masked.add(box);
            }
        }
        return masked;
    }

    /**
     * Mask cells lie row-major over the box, scaled to at most MASK_MAX_SIDE per side, and set
     * cells are stored as -1. Returns null for a null or recycled bitmap or a null rect, and a
     * Mask with count 0 when no cell differs enough from the border.
     */
    private static Mask extractTextMask(Bitmap captureBitmap, RectBox rect) {
        if (captureBitmap == null || captureBitmap.isRecycled() || rect == null) {
            return null;
        }
        int captureWidth = captureBitmap.getWidth();
        int captureHeight = captureBitmap.getHeight();
        // The crop is clamped to the bitmap and kept at least one pixel wide and high, so a
        // rectangle past the edge becomes a one-pixel strip. Example: left 2000 on a 1000-wide
        // bitmap clamps to 999, with right clamped to 1000.
        int sourceLeft = clamp((int) Math.round(rect.left), 0, Math.max(0, captureWidth - 1));
        int sourceTop = clamp((int) Math.round(rect.top), 0, Math.max(0, captureHeight - 1));
        int sourceRight = clamp((int) Math.round(rect.right), sourceLeft + 1, captureWidth);
        int sourceBottom = clamp((int) Math.round(rect.bottom), sourceTop + 1, captureHeight);
        int sourceWidth = sourceRight - sourceLeft;
        int sourceHeight = sourceBottom - sourceTop;
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }

        int[] crop = new int[sourceWidth * sourceHeight];
        captureBitmap.getPixels(crop, 0, sourceWidth, sourceLeft, sourceTop, sourceWidth, sourceHeight);
        // The region to sample, relative to the crop; it spans the whole crop.
        RectBox local = new RectBox(0, 0, sourceWidth, sourceHeight);
        // With local spanning the crop, these give left = top = 0 and the full crop size.
        int left = clamp((int) Math.round(local.left), 0, sourceWidth - 1);
        int top = clamp((int) Math.round(local.top), 0, sourceHeight - 1);
        int maxRight = clamp((int) Math.round(local.right), left + 1, sourceWidth);
        int maxBottom = clamp((int) Math.round(local.bottom), top + 1, sourceHeight);
        int cropWidth = maxRight - left;
        int cropHeight = maxBottom - top;
        if (cropWidth <= 0 || cropHeight <= 0) {
            return null;
        }

        int maskWidth = cropWidth;
        int maskHeight = cropHeight;
        // Example: a 300 by 150 crop has width as its long side, so the mask is 128 by round(150 *
        // 128 / 300) = 64.
        if (maskWidth > MASK_MAX_SIDE || maskHeight > MASK_MAX_SIDE) {
            if (maskWidth >= maskHeight) {
                maskWidth = MASK_MAX_SIDE;
                maskHeight = Math.max(1, Math.round(cropHeight * (float) MASK_MAX_SIDE / cropWidth));
            } else {
                maskHeight = MASK_MAX_SIDE;
                maskWidth = Math.max(1, Math.round(cropWidth * (float) MASK_MAX_SIDE / cropHeight));
            }
        }

        int total = maskWidth * maskHeight;
        int[] gray = new int[total];
        // Nearest-neighbour sampling: mask row y reads crop row y * cropHeight / maskHeight,
        // computed in long so the product cannot overflow. Example: row 63 of 64 over 150 reads
        // row 147.
        for (int y = 0; y < maskHeight; y++) {
            int sampleY = top + (int) ((long) y * cropHeight / maskHeight);
            int destRow = y * maskWidth;
            int sourceRow = sampleY * sourceWidth;
            for (int x = 0; x < maskWidth; x++) {
                int sampleX = left + (int) ((long) x * cropWidth / maskWidth);
                int color = crop[sourceRow + sampleX];
                int r = (color >>> 16) & 0xFF;
                int g = (color >>> 8) & 0xFF;
                int b = color & 0xFF;
                // Integer luma whose weights sum to 256, so white stays 255 after the shift and
                // black stays 0.
                gray[destRow + x] = (r * 54 + g * 183 + b * 19) >> 8;
            }
        }

        // The border takes the top and bottom rows, then the left and right columns without their
        // corners. One-row or one-column masks add each cell once, so the array is never overrun.
        int borderSize = maskWidth * 2 + maskHeight * 2;
        int borderCount = 0;
        int[] border = new int[borderSize];
        for (int x = 0; x < maskWidth; x++) {
            border[borderCount++] = gray[x];
            if (maskHeight > 1) {
                border[borderCount++] = gray[(maskHeight - 1) * maskWidth + x];
            }
        }
        for (int y = 1; y < maskHeight - 1; y++) {
            border[borderCount++] = gray[y * maskWidth];
            if (maskWidth > 1) {
                border[borderCount++] = gray[y * maskWidth + maskWidth - 1];
            }
        }
        // Median of the border gray values, used as the reference level; an even count averages
        // the two middle values. Example: 10, 20, 30, 200 gives (20 + 30) / 2 = 25.
        int median = 255;
        if (borderCount > 0) {
            int[] sorted = Arrays.copyOf(border, borderCount);
            Arrays.sort(sorted);
            int mid = borderCount / 2;
            median = (borderCount & 1) == 1
                    ? sorted[mid]
                    : (sorted[mid - 1] + sorted[mid]) / 2;
        }

        byte[] bits = new byte[total];
        int count = 0;
        // Example: with median 25, gray 67 or above is set, since 67 - 25 = 42, while 66 is not.
        int threshold = Math.max(1, MASK_BORDER_THRESHOLD);
        for (int i = 0; i < total; i++) {
            if (Math.abs(gray[i] - median) >= threshold) {
                bits[i] = 1;
                count++;
            }
        }
        // A count of 0 makes attachMasks keep the box unmasked.
        if (count == 0) {
            return new Mask(new byte[total], maskWidth, maskHeight, 0);
        }

        // Both branches store set cells as -1, so the returned bits never hold 1.
        int dilate = Math.max(0, MASK_DILATE_PASSES);
        if (dilate > 0) {
            // Separable dilation: horizontal pass, then vertical pass.
            byte[] tmp = new byte[total];
            // A cell becomes set when any cell within dilate columns on its row is set; near the
            // edges the window is narrower.
            for (int y = 0; y < maskHeight; y++) {
                int row = y * maskWidth;
                for (int x = 0; x < maskWidth; x++) {
                    int minX = Math.max(0, x - dilate);
                    int maxX = Math.min(maskWidth - 1, x + dilate);
                    boolean value = false;
                    for (int xi = minX; xi <= maxX; xi++) {
                        if (bits[row + xi] != 0) {
                            value = true;
                            break;
                        }
                    }
                    tmp[row + x] = (byte) (value ? 1 : 0);
                }
            }
            byte[] dilated = new byte[total];
            // The vertical pass over tmp completes the square window, so one set cell grows to at
            // most 5 by 5 with radius 2.
            for (int y = 0; y < maskHeight; y++) {
                int minY = Math.max(0, y - dilate);
                int maxY = Math.min(maskHeight - 1, y + dilate);
                int row = y * maskWidth;
                for (int x = 0; x < maskWidth; x++) {
                    boolean value = false;
                    for (int yi = minY; yi <= maxY; yi++) {
                        if (tmp[yi * maskWidth + x] != 0) {
                            value = true;
                            break;
                        }
                    }
                    if (value) {
                        dilated[row + x] = -1;
                    }
                }
            }
            bits = dilated;
        } else {
            byte[] filled = new byte[total];
            for (int i = 0; i < total; i++) {
                if (bits[i] != 0) {
                    filled[i] = -1;
                }
            }
            bits = filled;
        }

        // Recounted because dilation only adds cells, so the new count is at least the earlier
        // one.
        count = 0;
        for (byte b : bits) {
            if (b != 0) {
                count++;
            }
        }
        return new Mask(bits, maskWidth, maskHeight, count);
    }

    /**
     * When low exceeds high the result is low, since the max is applied last.
     */
    public static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Takes the first batch row of 2-D label arrays and widens int arrays to long; an empty batch
     * or any other type gives null.
     */
    public static long[] toLongArray(Object value) {
        if (value instanceof long[][]) {
            long[][] rows = (long[][]) value;
            return rows.length > 0 ? rows[0] : null;
        }
        if (value instanceof long[]) {
            return (long[]) value;
        }
        if (value instanceof int[][]) {
            int[][] rows = (int[][]) value;
            if (rows.length == 0) {
                return null;
            }
            long[] out = new long[rows[0].length];
            for (int i = 0; i < out.length; i++) {
                out[i] = rows[0][i];
            }
            return out;
        }
        if (value instanceof int[]) {
            int[] rows = (int[]) value;
            long[] out = new long[rows.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = rows[i];
            }
            return out;
        }
        return null;
    }

    /**
     * Drops the batch dimension of a 3-D array by taking its first entry. 2-D input is returned as
     * is, and anything else, or an empty batch, gives null.
     */
    public static float[][] toFloatMatrix(Object value) {
        if (value instanceof float[][][]) {
            float[][][] rows = (float[][][]) value;
            return rows.length > 0 ? rows[0] : null;
        }
        if (value instanceof float[][]) {
            return (float[][]) value;
        }
        return null;
    }

    /**
     * Marker type with no methods; loadSession casts the provider to ModelHolder to reach the
     * model file.
     */
    public interface ModelProvider {
    }

    /**
     * Row-major cells of width * height, with count holding how many are nonzero.
     */
    public static final class Mask {
        public final byte[] bits;
        public final int width;
        public final int height;
        public final int count;

        public Mask(byte[] bits, int width, int height, int count) {
            this.bits = bits;
            this.width = width;
            this.height = height;
            this.count = count;
        }
    }

    /**
     * Decoded box in original pixel coordinates with its score; isDark comes from class 1 or from
     * containment in a class-0 region.
     */
    public static final class Candidate {
        public final RectBox rect;
        public final float confidence;
        public final boolean isDark;

        public Candidate(RectBox rect, float confidence, boolean isDark) {
            this.rect = rect;
            this.confidence = confidence;
            this.isDark = isDark;
        }
    }

    /**
     * Boxes plus texts and dark flags keyed by box id. complete is true only for ML Kit results,
     * and every result built here outside failure has a null error.
     */
    public static final class DetectionResult {
        public final List<DetectedBox> boxes;
        public final Map<Integer, String> texts;
        public final Map<Integer, Boolean> flags;
        public final boolean complete;
        public final PipelineError error;

        public DetectionResult(
                List<DetectedBox> boxes,
                Map<Integer, String> texts,
                Map<Integer, Boolean> flags,
                boolean complete,
                PipelineError error) {
            // Null lists and maps become immutable empties, so callers can read the fields without
            // null checks.
            this.boxes = boxes == null ? Collections.<DetectedBox>emptyList() : boxes;
            this.texts = texts == null ? Collections.<Integer, String>emptyMap() : texts;
            this.flags = flags == null ? Collections.<Integer, Boolean>emptyMap() : flags;
            this.complete = complete;
            this.error = error;
        }

        /**
         * Empty, incomplete result carrying the error.
         */
        public static DetectionResult failure(PipelineError error) {
            return new DetectionResult(
                    Collections.<DetectedBox>emptyList(),
                    Collections.<Integer, String>emptyMap(),
                    Collections.<Integer, Boolean>emptyMap(),
                    false,
                    error);
        }
    }
}
