/*
 * Runs an image-to-text OCR model on the device with ONNX Runtime. A Bitmap is scaled to 224x224
 * grayscale and fed to an encoder session. The encoder's hidden states then drive a greedy,
 * token-by-token decoder session, and the resulting ids are mapped through a one-token-per-line
 * vocabulary and cleaned into a string. Sessions and vocabulary load lazily in ensureLoaded, keyed
 * by the three file paths, and recognizeText and close do their work under the shared lock.
 * resolveIoNames probes the decoder graph once per load: if it finds matching past/present cache
 * pairs, the one-token-per-step cached loop runs, otherwise every step re-feeds the whole
 * sequence.
 */
package app.ocr;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import android.graphics.Bitmap;

import app.norlalia.OnnxRuntimeHelper;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.SourceLang;
import com.velvevex.service.TranslateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 在端侧运行 manga-ocr（图像 encoder + 自回归 decoder）。
 *
 * <p>lazy 加载、session 复用、所有 ORT 调用序列化到 {@link #lock}。
 *
 * <p>解码流程（贪心 / argmax）：
 * <pre>
 *   encoder(pixel_values[1,3,224,224]) → encoder_hidden_states
 *   decoder 步骤：
 *     有 KV cache 时只传最后一个 token，否则 input_ids = [cls, id_1, ..., id_t]
 *     id = argmax(logits[:, -1, :])
 *     停止条件：id == sep / pad、出现重复循环或达到 {@link #MAX_LENGTH}
 * </pre>
 */
public final class MangaOcrEngine implements OcrEngine {

    /**
     * Caps the number of decoder steps per recognition; the constructor clamps the effective limit
     * to at least 8, so here maxLength becomes 96.
     */
    private static final int MAX_LENGTH = 96;

    /** 三个以上连续的长音符 / 破折号，清理时压缩成两个。 */
    public static final Pattern LONG_DASH_PATTERN = Pattern.compile("[\u30fc\uff70\uff0d]{3,}");
    /** 只由空白、标点和符号组成的结果视为无文字。 */
    public static final Pattern IGNORED_PUNCT_PATTERN = Pattern.compile("^[\\s\\p{P}\\p{S}_~`^|\\\\/\u30fb\u3002\u3001\uff0e\uff0c]+$");

    /** 持有者需实现，用于拿到文件路径。 */
    public interface Owner {
    }

    /**
     * Supplies the service whose modelFiles give the encoder, decoder and vocabulary paths; a null
     * owner makes isAvailable and ensureLoaded return false.
     */
    public final Owner owner;
    public final int maxLength;
    /**
     * Guards every session, vocabulary and IO-name field; ensureLoaded, releaseSessions and
     * resolveIoNames do not lock themselves, so callers outside recognizeText and close should
     * hold this monitor.
     */
    public final Object lock = new Object();

    public OrtSession encoderSession;
    public OrtSession decoderSession;
    /**
     * Set only after a complete successful load, so a failed or partial load leaves it null and
     * the next ensureLoaded call retries.
     */
    public String loadedPaths;  // "encoder|decoder|vocab"，路径变化时重新加载
    /**
     * Message of the last failed load; it is cleared on success and when files are missing, which
     * is how recognizeText tells "load failed" apart from "not installed".
     */
    public String loadError;

    // 词表（id -> token 字面量）
    public ArrayList vocab;
    /**
     * Defaults used when the vocabulary contains none of the marker tokens that initSpecialTokens
     * looks for.
     */
    public int clsTokenId = 2;
    public int sepTokenId = 3;
    public int padTokenId = 0;
    /**
     * Ids that decodeTokens drops from the output; rebuilt from scratch on every load.
     */
    public HashSet specialTokenIds = new HashSet();

    // IO 名（在 resolveIoNames 中根据实际图探测）
    public String inputIdsName;            // encoder 输入（通常是 pixel_values）
    /**
     * Falls back to the first decoder input when no input name contains "input_ids".
     */
    public String inputIdsKey;             // decoder 第一个 input（常见是 input_ids）
    public String encoderHiddenName;      // 输入：encoder_hidden_states
    public String encoderMaskName;        // 可选：encoder_attention_mask

    // KV cache 相关（动态发现）
    public String useCacheName;           // 可选：use_cache_branch
    /**
     * All decoder inputs starting with "past_", in the decoder's input-map iteration order; fed on
     * every cached step.
     */
    public List<String> pastKeyNames = Collections.emptyList();
    /**
     * Only past names whose derived present name exists among the decoder outputs appear here.
     */
    public Map<String, String> pastToPresentNames = Collections.emptyMap();
    /**
     * Every shape here has batch 1, and the sequence dimension is 0 when it is dynamic, so the
     * first-step tensors hold no elements.
     */
    public Map<String, long[]> pastShapes = Collections.emptyMap();  // name -> 首步空 tensor 的 shape
    /**
     * True only when at least one past input exists and at least one of them has a matching
     * present output.
     */
    public boolean hasPastCache;

    public MangaOcrEngine(TranslateService.OcrOwner owner) {
        this.owner = owner;
        // Fixed at construction; later changes to the constant path are not re-read.
        this.maxLength = MangaOcrEngine.MAX_LENGTH > 8 ? MangaOcrEngine.MAX_LENGTH : 8;
    }

    @Override
    public final boolean isAvailable() {
        // Checks only that the three files exist and are non-empty; it loads nothing, so true does
        // not guarantee that ensureLoaded will succeed.
        if (owner == null) return false;
        TranslateService svc = ((TranslateService.OcrOwner) owner).getService();
        File encoder = svc.modelFiles.getMangaOcrEncoderFile();
        File decoder = svc.modelFiles.getMangaOcrDecoderFile();
        File vocabFile = svc.modelFiles.getMangaOcrVocabFile();
        return isNonEmptyFile(encoder) && isNonEmptyFile(decoder) && isNonEmptyFile(vocabFile);
    }

    @Override
    public final String recognizeText(Bitmap bitmap, DetectedBox region, SourceLang source) throws OrtException {
        // Zero-sized bitmaps return "" before taking the lock, so no model is loaded for them.
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return "";
        synchronized (lock) {
            // A null or empty loadError (files missing, or an exception without a message)
            // produces the "not installed" wording.
            if (!ensureLoaded()) {
                String detail = (loadError != null && !loadError.isEmpty()) ? ("manga-ocr load failed: " + loadError) : "manga-ocr models are not installed";
                throw new IllegalStateException(detail);
            }
            // 预处理
            java.nio.FloatBuffer pixels = preprocess(bitmap);
            OrtEnvironment env = OnnxRuntimeHelper.getEnvironment();
            long[] shape = {1, 3, 224, 224};
            // The pixel tensor and encoder result close when this block ends; the hidden-state
            // tensor belongs to that result, so both decode loops must finish inside the block,
            // which they do.
            try (OnnxTensor pixelTensor = OnnxTensor.createTensor(env, pixels, shape);
                 OrtSession.Result decoded = encoderSession.run(
                         Collections.singletonMap(inputIdsName, pixelTensor))) {
                // encoder 的 hidden states 在 output 0
                OnnxTensor encoderHiddenStateRef = (OnnxTensor) decoded.get(0);
                // The token list starts with clsTokenId; decodeTokens drops it later because it is
                // in specialTokenIds.
                ArrayList tokens = hasPastCache
                        ? decodeWithCache(env, encoderHiddenStateRef)
                        : decodeWithoutCache(env, encoderHiddenStateRef);
                // Ids become text and are then normalized; a result with only punctuation or
                // symbols comes back as "".
                return MangaOcrEngine.cleanText(MangaOcrEngine.decodeTokens(tokens, vocab, specialTokenIds));
            }
        }
    }

    /**
     * Output is planar CHW float data of length 3*224*224 = 150528, with channel c starting at
     * offset c*50176 and all three channels identical.
     */
    private java.nio.FloatBuffer preprocess(Bitmap bitmap) {
            // 预处理：224x224 灰度，复制到 3 个通道，归一化到 [-1,1]
                Bitmap resized;
            // Scaling ignores aspect ratio, so a 448x112 crop is stretched to a square; bilinear
            // filtering is requested.
            if (bitmap.getWidth() != 224 || bitmap.getHeight() != 224) {
                resized = Bitmap.createScaledBitmap(bitmap, 224, 224, true);
            } else {
                resized = bitmap;
            }

            int[] argb = new int[50176];
            resized.getPixels(argb, 0, 224, 0, 0, 224, 224);
            // Only the scaled copy is recycled; the caller's bitmap is left usable.
            if (resized != bitmap) {
                resized.recycle();
            }

            float[] data = new float[150528];
            for (int i = 0; i < 50176; ++i) {
                int color = argb[i];
                int r = (color >>> 16) & 0xFF;
                int g = (color >>> 8) & 0xFF;
                int b = color & 0xFF;
                // 灰度 BT.601 的整数近似
                int gray = (r * 77 + g * 150 + b * 29) >> 8;
                // Maps 0 to -1.0, 255 to 1.0 and 128 to about 0.0039.
                float normalized = (gray / 127.5f) - 1.0f;
                data[i] = normalized;
                data[50176 + i] = normalized;
                data[100352 + i] = normalized;
            }
            return java.nio.FloatBuffer.wrap(data);
    }

    // ----- 加载 -----

    public final boolean ensureLoaded() {
        // Loads the sessions only when the file fingerprint changed or a session is missing;
        // otherwise it is a cheap check.
        if (owner == null) return false;
        TranslateService svc = ((TranslateService.OcrOwner) owner).getService();
        File encoder = svc.modelFiles.getMangaOcrEncoderFile();
        File decoder = svc.modelFiles.getMangaOcrDecoderFile();
        File vocabFile = svc.modelFiles.getMangaOcrVocabFile();
        // When a file disappears, any loaded sessions are dropped and loadError is cleared so
        // callers report "not installed" rather than an old error.
        if (!isNonEmptyFile(encoder) || !isNonEmptyFile(decoder) || !isNonEmptyFile(vocabFile)) {
            releaseSessions();
            loadError = null;
            return false;
        }

        String fingerprint = encoder.getAbsolutePath() + "|"
                + decoder.getAbsolutePath() + "|"
                + vocabFile.getAbsolutePath();

        // Fast path: both sessions are open and were built from exactly these three paths.
        if (encoderSession != null && decoderSession != null
                && fingerprint.equals(loadedPaths)) {
            return true;
        }
        // Closes old sessions before building new ones, so a path change never leaves two pairs
        // open.
        releaseSessions();
        try {
            // Order matters: the vocabulary and special ids come first, then both sessions, then
            // resolveIoNames, which reads both sessions; loadedPaths is set last so only a full
            // success is cached.
            vocab = MangaOcrEngine.readVocab(vocabFile);
            initSpecialTokens(vocab);
            encoderSession = OnnxRuntimeHelper.createSession(encoder, false);
            decoderSession = OnnxRuntimeHelper.createSession(decoder, false);
            resolveIoNames();
            loadedPaths = fingerprint;
            loadError = null;
            return true;
        } catch (IOException | OrtException | RuntimeException e) {
            // RuntimeException is caught as well, so a malformed graph or vocabulary makes
            // ensureLoaded return false instead of throwing; a null message falls back to the "not
            // installed" wording.
            loadError = e.getMessage();
            releaseSessions();
            return false;
        }
    }

    /**
     * Resets to the default ids, then scans every vocabulary line; if a marker appears more than
     * once, the last index wins. UNK and MASK tokens are only hidden from the output and take no
     * role in decoding.
     */
    public final void initSpecialTokens(ArrayList vocab) {
        clsTokenId = 2;
        sepTokenId = 3;
        padTokenId = 0;
        specialTokenIds = new HashSet<>();
        for (int i = 0; i < vocab.size(); ++i) {
            String tok = (String) vocab.get(i);
            if ("[CLS]".equals(tok) || "<s>".equals(tok)) {
                clsTokenId = i;
                specialTokenIds.add(i);
            } else if ("[SEP]".equals(tok) || "</s>".equals(tok)) {
                sepTokenId = i;
                specialTokenIds.add(i);
            } else if ("[PAD]".equals(tok) || "<pad>".equals(tok)) {
                padTokenId = i;
                specialTokenIds.add(i);
            } else if ("[UNK]".equals(tok) || "<unk>".equals(tok) || "[MASK]".equals(tok)) {
                specialTokenIds.add(i);
            }
        }
        // The cls, sep and pad ids are always added, even when they are the defaults, so ids 0, 2
        // and 3 are dropped from output in a vocabulary without markers.
        specialTokenIds.add(clsTokenId);
        specialTokenIds.add(sepTokenId);
        specialTokenIds.add(padTokenId);
    }

    /**
     * Does not reset loadError, the IO names or the cache maps; resolveIoNames rebuilds those on
     * the next successful load.
     */
    public final void releaseSessions() {
        OnnxRuntimeHelper.closeSessionQuietly(encoderSession);
        OnnxRuntimeHelper.closeSessionQuietly(decoderSession);
        encoderSession = null;
        decoderSession = null;
        vocab = null;
        loadedPaths = null;
    }

    @Override
    public final void close() {
        // Takes the lock so it cannot close sessions while recognizeText is using them.
        synchronized (lock) {
            releaseSessions();
        }
    }

    /**
     * Needs both sessions open. It runs after every reload because a different decoder file can
     * have different input names and cache layout.
     */
    public final void resolveIoNames() throws OrtException {
        // encoder 输入优先用 pixel_values，否则取第一个输入
        if (encoderSession.getInputNames().contains("pixel_values")) {
            inputIdsName = "pixel_values";
        } else {
            // The "first" input is whatever the input-name set yields first.
            inputIdsName = (String) encoderSession.getInputNames().iterator().next();
        }

        // decoder 输入：按名字识别各个角色
        inputIdsKey = null;
        encoderHiddenName = null;
        encoderMaskName = null;
        useCacheName = null;
        ArrayList<String> pastKeyList = new ArrayList<>();
        HashMap shapeMap = new HashMap();
        Map decInputs = decoderSession.getInputInfo();
        for (Iterator it = decInputs.entrySet().iterator();
                it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            // Matching is by substring and checked in this order, so a later matching name in the
            // iteration overwrites an earlier one for the same role.
            if ("input_ids".equals(name) || name.contains("input_ids")) {
                inputIdsKey = name;
            } else if ("encoder_hidden_states".equals(name) || name.contains("encoder_hidden")) {
                encoderHiddenName = name;
            } else if ("encoder_attention_mask".equals(name) || name.contains("encoder_attention")) {
                encoderMaskName = name;
            } else if ("use_cache_branch".equals(name)) {
                useCacheName = name;
            } else if (name.startsWith("past_key_values") || name.startsWith("past_")) {
                pastKeyList.add(name);
                if (((NodeInfo) entry.getValue()).getInfo() instanceof TensorInfo) {
                    TensorInfo ti = (TensorInfo) ((NodeInfo) entry.getValue()).getInfo();
                    long[] raw = ti.getShape();
                    // 动态维度（<= 0）换成占位值：
                    // batch=1, heads=12, past seq_len=0, head_dim=64
                    long[] safe = new long[raw.length];
                    // Index 0 is always forced to 1, and fixed positive sizes elsewhere are kept:
                    // a raw shape [-1,-1,-1,-1] becomes [1,12,0,64], and [-1,8,-1,32] becomes
                    // [1,8,0,32].
                    for (int i = 0; i < raw.length; ++i) {
                        if (i == 0) safe[i] = 1;        // batch
                        else if (raw[i] > 0) safe[i] = raw[i];
                        else if (i == 2) safe[i] = 0;   // seq_len 首步 0
                        else safe[i] = (i == 1) ? 12 : 64;  // heads / head_dim
                    }
                    shapeMap.put(name, safe);
                }
            }
        }
        // If no name matched, the first decoder input is treated as the token-id input.
        if (inputIdsKey == null && !decInputs.isEmpty()) {
            inputIdsKey = (String) decInputs.keySet().iterator().next();
        }
        Set decOutputs = decoderSession.getOutputNames();
        HashMap<String, String> presentMap = new HashMap<>();
        for (Iterator it2 = pastKeyList.iterator();
                it2.hasNext();) {
            String p = (String) it2.next();
            // "past_key_values.0.key" becomes "present.0.key", and "past_0_key" becomes
            // "present_0_key"; the pair is kept only if that output name exists.
            String presentName = p.replace("past_key_values", "present")
                    .replace("past_", "present_");
            if (decOutputs.contains(presentName)) {
                presentMap.put(p, presentName);
            }
        }
        pastKeyNames = pastKeyList;
        pastToPresentNames = presentMap;
        pastShapes = shapeMap;
        // The new maps replace the old ones wholesale, so the lists from a previous model never
        // mix with the current one.
        hasPastCache = !pastKeyNames.isEmpty() && !pastToPresentNames.isEmpty();
    }

    // ----- 解码 -----

    /**
     * 无 KV cache 模式：每步把完整 token 序列送入 decoder。
     */
    public final ArrayList decodeWithoutCache(OrtEnvironment env, OnnxTensor encoderHiddenState) throws OrtException {
        // Every step re-feeds the full sequence [cls, id_1, ..., id_t] with shape [1, t+1], so the
        // work per step grows with the output length.
        ArrayList tokens = new ArrayList();
        tokens.add(Integer.valueOf(clsTokenId));

        long[] hiddenShape = encoderHiddenState.getInfo().getShape();
        // Sequence length comes from dimension 1 of the encoder output and falls back to 197 when
        // that dimension is missing or dynamic.
        long seq = hiddenShape.length >= 2 && hiddenShape[1] > 0 ? hiddenShape[1] : 197;

        OnnxTensor encoderMask = null;
        try {
            if (encoderMaskName != null) {
                // An all-ones mask of shape [1, seq] is built once and reused for every step.
                long[] maskShape = {1, seq};
                long[] maskBuffer = new long[(int) seq];
                for (int i = 0; i < maskBuffer.length; ++i) {
                    maskBuffer[i] = 1;
                }
                encoderMask = OnnxTensor.createTensor(env,
                        LongBuffer.wrap(maskBuffer), maskShape);
            }

            // Runs at most maxLength steps; with no stop token, the result holds cls plus up to
            // maxLength ids.
            for (int step = 0; step < maxLength; ++step) {
                long[] currentIds = new long[tokens.size()];
                for (int i = 0; i < tokens.size(); ++i) {
                    currentIds[i] = ((Integer) tokens.get(i)).intValue();
                }
                OnnxTensor inputIds = OnnxTensor.createTensor(env,
                        LongBuffer.wrap(currentIds), new long[]{1, currentIds.length});
                try {
                    HashMap feed = new HashMap();
                    feed.put(inputIdsKey, inputIds);
                    if (encoderHiddenName != null) {
                        feed.put(encoderHiddenName, encoderHiddenState);
                    }
                    if (encoderMaskName != null && encoderMask != null) {
                        feed.put(encoderMaskName, encoderMask);
                    }

                    OrtSession.Result result = decoderSession.run(feed);
                    try {
                        // Output 0 is read as the logits; only the scores at the last position
                        // pick the next id.
                        int nextId = argmaxLastStep((OnnxValue) result.get(0));
                        // Stop ids are never appended, and -1 from argmaxLastStep (unexpected
                        // output layout) also ends decoding.
                        if (nextId == sepTokenId || nextId == padTokenId || nextId < 0) {
                            break;
                        }
                        // The repetition test runs before appending, so the looping token is
                        // dropped rather than kept.
                        if (endsInRepeat(nextId, tokens)) {
                            break;
                        }
                        tokens.add(Integer.valueOf(nextId));
                    } finally {
                        if (result != null) {
                            result.close();
                        }
                    }
                } finally {
                    if (inputIds != null) {
                        inputIds.close();
                    }
                }
            }
        } finally {
            OnnxRuntimeHelper.closeQuietly(encoderMask);
        }
        return tokens;
    }

    /**
     * KV cache 模式：每步只传最后一个 token，past_* 由 decoder 上一轮 present_* 回传。
     * 第一步 past_* 传入空 tensor（dim=0）。
     */
    public final ArrayList decodeWithCache(OrtEnvironment env, OnnxTensor encoderHiddenState) throws OrtException {
        // Feeds only the newest token each step; the decoder's present outputs from the previous
        // run become the next past inputs, with empty tensors on the first step.
        ArrayList tokens = new ArrayList();
        tokens.add(Integer.valueOf(clsTokenId));
        HashMap currentPast = new HashMap();
        OrtSession.Result lastResult = null;

        long[] hiddenShape = encoderHiddenState.getInfo().getShape();
        long seq = hiddenShape.length >= 2 && hiddenShape[1] > 0 ? hiddenShape[1] : 197;
        OnnxTensor encoderMask = null;

        try {
            if (encoderMaskName != null) {
                long[] maskShape = {1, seq};
                long[] maskBuffer = new long[(int) seq];
                for (int i = 0; i < maskBuffer.length; ++i) {
                    maskBuffer[i] = 1;
                }
                encoderMask = OnnxTensor.createTensor(env,
                        LongBuffer.wrap(maskBuffer), maskShape);
            }

            // Past names without a recorded shape get no initial tensor and are left out of the
            // first feed.
            for (Iterator it = pastKeyNames.iterator();
                    it.hasNext();) {
                String pastName = (String) it.next();
                long[] shape = (long[]) pastShapes.get(pastName);
                if (shape != null) {
                    currentPast.put(pastName, OnnxTensor.createTensor(env,
                            FloatBuffer.allocate(0), shape));
                }
            }

            for (int step = 0; step < maxLength; ++step) {
                // On step 0 this is the cls id; afterwards it is the id appended in the previous
                // step.
                long lastToken = ((Integer) tokens.get(tokens.size() - 1)).intValue();
                OnnxTensor inputIds = OnnxTensor.createTensor(env,
                        LongBuffer.wrap(new long[]{lastToken}), new long[]{1, 1});
                OnnxTensor useCacheInput = null;
                try {
                    HashMap feed = new HashMap();
                    feed.put(inputIdsKey, inputIds);
                    if (encoderHiddenName != null) {
                        feed.put(encoderHiddenName, encoderHiddenState);
                    }
                    if (encoderMaskName != null && encoderMask != null) {
                        feed.put(encoderMaskName, encoderMask);
                    }
                    if (useCacheName != null) {
                        // The cache-branch flag is false on the first step, when the past tensors
                        // are empty, and true on every later step.
                        useCacheInput = OnnxTensor.createTensor(env, new boolean[]{step > 0});
                        feed.put(useCacheName, useCacheInput);
                    }
                    for (Iterator it2 = pastKeyNames.iterator();
                            it2.hasNext();) {
                        String pastName = (String) it2.next();
                        if (step == 0 || lastResult == null) {
                            OnnxTensor tensor = (OnnxTensor) currentPast.get(pastName);
                            if (tensor != null) {
                                feed.put(pastName, tensor);
                            }
                        } else {
                            // Reuses the matching present tensor from the previous result; if it
                            // is missing or not a tensor, the initial empty tensor is fed instead.
                            String presentName = (String) pastToPresentNames.get(pastName);
                            OnnxValue value = presentName != null
                                    ? (OnnxValue) lastResult.get(presentName).orElse(null)
                                    : null;
                            if (value instanceof OnnxTensor) {
                                feed.put(pastName, (OnnxTensor) value);
                            } else {
                                OnnxTensor tensor = (OnnxTensor) currentPast.get(pastName);
                                if (tensor != null) {
                                    feed.put(pastName, tensor);
                                }
                            }
                        }
                    }

                    // The previous result is closed only after this run, because its present
                    // tensors are part of this feed; the new result is kept to supply the next
                    // step's past inputs.
                    OrtSession.Result result = decoderSession.run(feed);
                    int nextId = argmaxLastStep((OnnxValue) result.get(0));
                    if (lastResult != null) {
                        lastResult.close();
                    }
                    lastResult = result;
                    if (nextId == sepTokenId || nextId == padTokenId || nextId < 0) {
                        break;
                    }
                    if (endsInRepeat(nextId, tokens)) {
                        break;
                    }
                    tokens.add(Integer.valueOf(nextId));
                } finally {
                    OnnxRuntimeHelper.closeQuietly(inputIds);
                    OnnxRuntimeHelper.closeQuietly(useCacheInput);
                }
            }
        } finally {
            // Present tensors belong to the results and close with them; the initial empty past
            // tensors and the mask are closed separately here.
            if (lastResult != null) {
                try {
                    lastResult.close();
                } catch (RuntimeException ignored) {
                    // 关闭失败不影响已解码的结果
                }
            }
            for (Iterator it3 = currentPast.values().iterator();
                    it3.hasNext();) {
                OnnxRuntimeHelper.closeQuietly((OnnxTensor) it3.next());
            }
            OnnxRuntimeHelper.closeQuietly(encoderMask);
        }
        return tokens;
    }

    // ----- 工具方法 -----

    public static ArrayList readVocab(File vocabFile) throws IOException {
        // Each line is one token and its zero-based line index is its id; a UTF-8 BOM is stripped
        // from the first line only, and blank lines still use up an id.
        ArrayList tokens = new ArrayList(6144);
        boolean first = true;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(vocabFile), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (first && line.startsWith("\ufeff")) {
                    line = line.substring(1);
                }
                first = false;
                tokens.add(line);
            }
        } finally {
            reader.close();
        }
        return tokens;
    }

    /**
     * Accepts [batch, seq, vocab] logits, using batch 0's last position, or [seq, vocab] logits,
     * using the last row; any other type or an empty array returns -1. Ties keep the lowest index,
     * and a row with no value above -Float.MAX_VALUE (for example all NaN) also returns -1.
     */
    public static int argmaxLastStep(OnnxValue logits) throws OrtException {
        Object val = logits.getValue();
        float[] last;
        if (val instanceof float[][][]) {
            float[][][] t = (float[][][]) val;
            if (t.length == 0) return -1;
            float[][] hidden = t[0];
            if (hidden.length == 0) return -1;
            last = hidden[hidden.length - 1];
        } else if (val instanceof float[][]) {
            float[][] t = (float[][]) val;
            if (t.length == 0) return -1;
            last = t[t.length - 1];
        } else {
            return -1;
        }
        int bestIdx = -1;
        float bestVal = -Float.MAX_VALUE;
        for (int i = 0; i < last.length; ++i) {
            if (last[i] > bestVal) {
                bestVal = last[i];
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Counts the cls id at index 0 as part of the history. Tokens ending in six 5s with current 5
     * return true. Tokens ending 9,7,9,7,9,7,9 with current 7 also return true, although the
     * alternation test needs at least 8 tokens.
     */
    public static boolean endsInRepeat(int currentToken, ArrayList tokens) {
        // 最后 6 个 token 都是当前 token
        int size = tokens.size();
        if (size >= 6) {
            boolean allSame = true;
            for (int i = size - 6; i < size; ++i) {
                if (((Integer) tokens.get(i)).intValue() != currentToken) {
                    allSame = false;
                    break;
                }
            }
            if (allSame) return true;
        }
        // 当前 token 与最后一个 token 交替循环
        if (size >= 8) {
            int lastB = ((Integer) tokens.get(size - 1)).intValue();
            if (((Integer) tokens.get(size - 2)).intValue() == currentToken
                    && ((Integer) tokens.get(size - 3)).intValue() == lastB
                    && ((Integer) tokens.get(size - 4)).intValue() == currentToken
                    && ((Integer) tokens.get(size - 5)).intValue() == lastB
                    && ((Integer) tokens.get(size - 6)).intValue() == currentToken
                    && ((Integer) tokens.get(size - 7)).intValue() == lastB) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" for an empty token list or a null or empty vocabulary. Out-of-range ids are
     * skipped, and pieces are joined with no separator, so ["ab", "##c"] decodes to "abc".
     */
    public static String decodeTokens(ArrayList tokens, ArrayList vocab, HashSet specialIds) {
        if (vocab == null || vocab.isEmpty() || tokens.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Iterator it = tokens.iterator(); it.hasNext();) {
            int id = ((Integer) it.next()).intValue();
            if (specialIds != null && specialIds.contains(Integer.valueOf(id))) continue;
            if (id < 0 || id >= vocab.size()) continue;
            String piece = (String) vocab.get(id);
            // WordPiece 风格：## 前缀表示续接
            if (piece.startsWith("##")) {
                sb.append(piece.substring(2));
            } else {
                sb.append(piece);
            }
        }
        return sb.toString();
    }

    /**
     * Removes line breaks and ASCII and full-width spaces, maps the half-width long vowel mark to
     * the full-width one, and turns three-dot runs into an ellipsis, so "......" becomes "……".
     */
    public static String cleanText(String text) {
        if (text == null || text.isEmpty()) return "";
        String cleaned = text
                .replace("\r", "")
                .replace("\n", "")
                .replace(" ", "")
                .replace("　", "")
                .replace("ｰ", "ー")
                .replace("...", "…")
                .replace("・・・", "…")
                .replace("。。。", "…");
        // A run of four long vowel marks collapses to two.
        cleaned = LONG_DASH_PATTERN.matcher(cleaned).replaceAll("ーー");
        cleaned = cleaned.trim();
        if (cleaned.isEmpty()) return "";
        // Results such as "!?" or "。、" are treated as no text and return "".
        if (IGNORED_PUNCT_PATTERN.matcher(cleaned).matches()) return "";
        return cleaned;
    }

    public static boolean isNonEmptyFile(File file) {
        // Null, directories and zero-length files all count as unavailable.
        return file != null && file.isFile() && file.length() > 0;
    }
}
