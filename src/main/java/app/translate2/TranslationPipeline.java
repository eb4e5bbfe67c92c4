/*
 * Runs one captured frame through text detection, a perceptual-hash translation cache, OCR of
 * cache misses and chat-based translation, and reports states, boxes, bubbles and a final result
 * to a PipelineListener. runPipeline drives the stages in order and checks the request's
 * CancelToken between them. Each run that finds boxes and raises no error ends in publishResult,
 * which feeds the per-session context buffer, records token usage and hands the result and a
 * thumbnail to a ViewTask. Boxes exist in two coordinate spaces: detector space, used for hashing
 * and OCR on the frame, and captured-frame space, multiplied by the frame's scale factors, used
 * for everything sent to the listener. Static helpers scale rectangles, sample box colors, drop
 * boxes that overlap kept bubbles and manage bitmaps, while translateSingleBubble re-translates
 * one bubble outside the pipeline.
 */
package app.translate2;

import android.graphics.Bitmap;

import app.concurrent.CancelToken;

import storage.SecureStorage;
import capture.FrameCaptureHolder;
import capture.TextFilter;
import text.vertical.BoxSampler;
import app.concurrent.AppExecutors;
import app.history.ViewTask;
import imaging.ImageHash;
import app.ocr.MlKitOcrEngine;
import app.ocr.NativeOcrEngine;
import app.ocr.OcrDispatcher;
import app.ocr.OcrEngine;
import app.translate.tasks.PipelineListener;
import app.translate.tasks.UiMessageTask;
import app.norlalia.TextDetector;
import app.translate.ChatTranslationClient;
import app.translate.TranslationContext;
import util.AreaComparator;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.OcrItem;
import com.velvevex.core.PipelineError;
import com.velvevex.core.PipelineState;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.ReadingDirection;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TermPair;
import com.velvevex.core.TranslateStyle;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TranslationResult;
import com.velvevex.data.AppSettings;
import com.velvevex.data.MangaDao;
import com.velvevex.data.SecureStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Orchestrator for the realtime translation pipeline.
 *
 * <p>Each call to {@link #runPipeline(FrameCaptureHolder.Frame, TranslationRequest, PipelineCallback)}
 * runs the pipeline synchronously on the calling thread: detect → cache lookup → ocr → translate,
 * reporting progress to the listener along the way.
 *
 * <p>Cancellation: the request's {@code signal} is checked between stages and forwarded to
 * the translation client via {@code ChatTranslationClient.CancelSignal}.
 */
public final class TranslationPipeline {

    /** Fallback colors handed to the box color sampler. */
    public static final class Color {
        /**
         * sampleBoxColor reads these as three separate fallback ints: red as the background value,
         * green as the foreground value and blue as the text value, each becoming 0 when the whole
         * Color is null.
         */
        public final int red;
        public final int green;
        public final int blue;

        public Color(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    /** Immutable input for one pipeline run. */
    public static final class TranslationRequest {
        /**
         * Never null, because null becomes "". runPipeline then turns a blank id into the
         * "realtime" default before using it as the context and language-cache key.
         */
        public final String sessionId;
        /**
         * Never null. A blank model name makes runPipeline fall back to the resolved session id.
         */
        public final String modelName;
        /**
         * Optional region that runPipeline multiplies by the inverse frame scale before detection;
         * a null region passes through scaleRect as null.
         */
        public final RectBox region;
        /**
         * Used only when system bars are ignored, after conversion into detector units.
         */
        public final float offsetX;
        public final float offsetY;
        public final Color fallbackColor;
        /**
         * Must be non-null, because runPipeline and translateSingleBubble call it without a null
         * check.
         */
        public final CancelToken signal;
        /**
         * Bubbles already on screen for this session. Boxes overlapping them are dropped, their
         * ids seed the new ids, and they are added back into the final result.
         */
        public final List<TranslatedBubble> bubbles;

        public TranslationRequest(String sessionId, String modelName,
                                   boolean removeBubbles,
                                   float offsetX, float offsetY,
                                   RectBox region,
                                   Color fallbackColor,
                                   CancelToken signal,
                                   List<TranslatedBubble> bubbles) {
            this.sessionId = sessionId == null ? "" : sessionId;
            this.modelName = modelName == null ? "" : modelName;
            // Negative offsets are clamped so they cannot push detection outward; for example,
            // -12f becomes 0f.
            this.offsetX = Math.max(0f, offsetX);
            this.offsetY = Math.max(0f, offsetY);
            this.region = region;
            this.fallbackColor = fallbackColor;
            this.signal = signal;
            // Copying before wrapping keeps later changes to the caller's list from reaching the
            // pipeline. Null or empty input becomes the shared empty list, so callers can test
            // isEmpty without a null check.
            this.bubbles = bubbles == null || bubbles.isEmpty()
                    ? Collections.<TranslatedBubble>emptyList()
                    : Collections.unmodifiableList(new ArrayList<TranslatedBubble>(bubbles));
        }
    }

    /** A detected box together with the perceptual hash of its frame region. */
    public static final class HashedBox {
        /**
         * The box in detector space after renumbering, so its id matches the capture-space box
         * stored in boxById.
         */
        public final DetectedBox box;
        /**
         * Perceptual hash of the box's region in the source frame; it is the key passed to the
         * cache lookup and later to put.
         */
        public final long phash;

        public HashedBox(DetectedBox box, long phash) {
            this.box = box;
            this.phash = phash;
        }
    }

    public final FrameCaptureHolder captureController;
    public final FrameCaptureHolder.OcrRegion overlayWriter;
    public final TextFilter framePreprocessor;
    public final TextDetector textDetector;
    public final MlKitOcrEngine mlKitEngine;
    public final OcrDispatcher ocrDispatcher;
    public final LanguageCache languageCache;
    /**
     * Looked up by hash, source language and provider model. Hits skip OCR and translation
     * entirely, and each fresh bubble is stored back under the same three values.
     */
    public final SecureStorage translationCache;
    public final ChatTranslationClient translationEngine;
    /**
     * Holds bounded per-session deques of prompt context. publishResult writes to it under its
     * monitor, and flattenCached reads it for the next request.
     */
    public final TranslationContext contextBuffer;
    public final MangaDao mangaDao;
    public final AppSettings appSettings;
    public final SecureStore secureStore;
    public final File cacheDir;
    public final ExecutorService ioExecutor;
    public final ExecutorService translateExecutor;

    /** Receives pipeline progress; the implementation is a {@link PipelineListener}. */
    public interface PipelineCallback {
        /**
         * States arrive as DETECTING, then RECOGNIZING only when there are cache misses, then
         * TRANSLATING only when OCR returned items; a run can end after any of them.
         */
        void onStateChanged(PipelineState state);

        /**
         * Receives the boxes in captured-frame coordinates, with renumbered ids, in reading order.
         */
        void onDetected(ArrayList<DetectedBox> boxes);

        /**
         * Called once per cache hit and once per freshly translated bubble, always before
         * onResult.
         */
        void onBubble(TranslatedBubble bubble);

        void onResult(TranslationResult result);

        void onError(PipelineError error);
    }

    public TranslationPipeline(
            FrameCaptureHolder captureController,
            FrameCaptureHolder.OcrRegion overlayWriter,
            TextFilter framePreprocessor,
            TextDetector textDetector,
            MlKitOcrEngine ocrEngine,
            OcrDispatcher ocrDispatcher,
            LanguageCache languageCache,
            SecureStorage translationCache,
            ChatTranslationClient translationEngine,
            TranslationContext contextBuffer,
            MangaDao mangaDao,
            AppSettings appSettings,
            SecureStore secureStore,
            File cacheDir,
            ThreadPoolExecutor ioExecutor,
            ThreadPoolExecutor translateExecutor) {
        // Collaborators with a simple default are replaced when null, so the preprocessor,
        // language cache, translation cache, client, context buffer and both executors are never
        // null afterwards. textDetector, the OCR engine and dispatcher, mangaDao, appSettings,
        // secureStore and cacheDir are kept exactly as given.
        this.captureController = captureController;
        this.overlayWriter = overlayWriter;
        this.framePreprocessor = framePreprocessor != null ? framePreprocessor : new TextFilter();
        this.textDetector = textDetector;
        this.mlKitEngine = ocrEngine;
        this.ocrDispatcher = ocrDispatcher;
        this.languageCache = languageCache != null ? languageCache
                : new LanguageCache(new LangMapHolder(new ConcurrentHashMap<>()));
        // The default cache is built from the same mangaDao and appSettings passed to this
        // constructor.
        this.translationCache = translationCache != null ? translationCache : new SecureStorage(mangaDao, appSettings);
        this.translationEngine = translationEngine != null ? translationEngine : new ChatTranslationClient();
        this.contextBuffer = contextBuffer != null ? contextBuffer : new TranslationContext();
        this.mangaDao = mangaDao;
        this.appSettings = appSettings;
        this.secureStore = secureStore;
        this.cacheDir = cacheDir;
        this.ioExecutor = ioExecutor != null ? ioExecutor : AppExecutors.io;
        this.translateExecutor = translateExecutor != null ? translateExecutor : AppExecutors.network;
    }

    /**
     * Precondition: callback must be a PipelineListener, since every report goes through that
     * cast, and request.signal must be non-null. The frame's bitmap is recycled in the finally
     * block on every path, so the caller gives it up for good; only a downscaled copy may outlive
     * the call as the thumbnail.
     */
    public final void runPipeline(FrameCaptureHolder.Frame frame,
                                  TranslationRequest request,
                                  PipelineCallback callback) {
        // Start time for elapsedMs, so the reported duration covers the whole run, including
        // translation.
        final long startNs = System.nanoTime();
        final CancelToken signal = request.signal;
        final String sessionId = sessionIdOrDefault(request.sessionId);
        // Example: a blank modelName and a null sessionId give sessionId "realtime" and modelName
        // "realtime".
        final String modelName = firstNonBlank(request.modelName, sessionId);
        final TranslationSession session = new TranslationSession(modelName, signal);
        Bitmap thumbnail = null;
        final Bitmap frameBitmap = frame != null ? frame.bitmap : null;
        final List<TranslatedBubble> bubbles = request.bubbles;
        // True when the request carries on-screen bubbles. It turns on overlap filtering and the
        // re-adding of those bubbles to the result.
        boolean keepBubbles = !bubbles.isEmpty();

        try {
            // Checked before any work, so a request cancelled while queued costs nothing; the
            // thrown CancellationException reaches the catch that posts the cancel message.
            signal.throwIfCancelled();

            // Frames blocked by FLAG_SECURE cannot be processed.
            byte[] encoded = frame != null ? frame.encoded : null;
            // A pre-encoded frame is reused as is; otherwise the bitmap is encoded only for the
            // secure-screen test.
            if (encoded == null) {
                encoded = FrameCaptureHolder.encode(frameBitmap);
            }
            // Returns before DETECTING is reported, so the listener sees only the error; the
            // finally block still recycles the bitmap.
            if (framePreprocessor.isSecureScreen(encoded)) {
                ((PipelineListener) callback).onError(new PipelineError(PipelineError.Code.SECURE_SCREEN,
                        "Foreground app blocks screen capture (FLAG_SECURE)", null));
                return;
            }

            // ── Detection ───────────────────────────────────────────────
            final PipelineListener listener = (PipelineListener) callback;
            listener.onStateChanged(PipelineState.DETECTING);
            signal.throwIfCancelled();
            // The scale factors map detector coordinates to captured-frame pixels, and their
            // inverses map back. A zero or negative factor gives an inverse of 1, so the division
            // can never run on zero.
            final float scaleX = frame.scaleX();
            final float scaleY = frame.scaleY();
            float captureToSourceX = scaleX > 0f ? 1f / scaleX : 1f;
            float captureToSourceY = scaleY > 0f ? 1f / scaleY : 1f;
            AppSettings settings = appSettings;
            // With no settings, system bars are ignored by default. The request offsets are
            // converted into detector units before being passed as shift and height.
            boolean ignoreBars = settings == null || settings.isIgnoreSystemBars();
            float statusBarShift = ignoreBars ? request.offsetX * captureToSourceY : 0f;
            float statusBarHeight = ignoreBars ? request.offsetY * captureToSourceY : 0f;
            // Example: a region of (100,200,500,800) with both scale factors at 2 becomes
            // (50,100,250,400) in detector space.
            RectBox detectRegion = scaleRect(request.region, captureToSourceX, captureToSourceY);
            // The configured language, or AUTO without settings, is passed to the detector and is
            // also the first choice in resolveSourceLang.
            SourceLang configuredLang = currentSourceLang();
            TextDetector.DetectionResult detection =
                    textDetector.detect(frameBitmap,
                            configuredLang, statusBarShift, statusBarHeight,
                            detectRegion);
            signal.throwIfCancelled();
            // A detector error ends the run with no result.
            if (detection.error != null) {
                listener.onError(detection.error);
                return;
            }
            List<DetectedBox> boxes = detection.boxes;
            // Filtering runs on detector-space boxes; excludeBubbleOverlaps scales each box by the
            // frame factors before comparing it with the bubble rects.
            if (keepBubbles) {
                boxes = excludeBubbleOverlaps(boxes, bubbles, scaleX, scaleY);
            }
            // With no new text, the result holds only the kept bubbles and publishResult is
            // skipped, so no context, usage or history is recorded.
            if (boxes.isEmpty()) {
                if (keepBubbles) {
                    for (TranslatedBubble b : bubbles) { session.addBubble(b); }
                }
                listener.onResult(session.buildResult(elapsedMs(startNs)));
                return;
            }

            // Resolved before ordering, because both the reading direction and the sort take the
            // language.
            final SourceLang sourceLang = resolveSourceLang(
                    configuredLang, sessionId, bubbles, frameBitmap,
                    boxes, detection);
            session.setSourceLang(sourceLang);
            signal.throwIfCancelled();

            // Resolve the reading direction, then re-order the boxes so OCR,
            // translation and the overlay all see them in reading order.
            ReadingDirection effectiveDir = ReadingOrder.resolveDirection(
                    ReadingDirection.AUTO, sourceLang, boxes);
            TranslationSession.normalizeDirection(effectiveDir);
            List<DetectedBox> orderedBoxes = ReadingOrder.sortBoxes(
                    effectiveDir, sourceLang, boxes);

            // These are parallel lists with matching indexes and ids. frameResultBoxes keep
            // detector-space rects for hashing and OCR, while frameCaptureBoxes hold the same box
            // scaled into captured-frame pixels for the listener. The hashing loop below depends
            // on this index pairing.
            ArrayList<DetectedBox> frameResultBoxes = new ArrayList<>(orderedBoxes.size());
            ArrayList<DetectedBox> frameCaptureBoxes = new ArrayList<>(orderedBoxes.size());

            // Keyed by the new id and holding the detector's own text for a box; it is later
            // handed to OCR as a hint for each miss.
            HashMap<Integer, String> sourceText = new HashMap<>();
            // New box ids start above every existing bubble id.
            int nextId = nextBubbleId(bubbles);
            for (DetectedBox box : orderedBoxes) {
                signal.throwIfCancelled();
                int originalId = box.id;
                // Example: existing bubbles with ids 3 and 7 give new ids 8, 9, 10 in reading
                // order, so new bubbles never collide with kept ones. The detector's original id
                // is still needed for the text lookup below.
                int id = nextId++;
                // Colors are sampled once and reused in both lists, so both copies of a box carry
                // the same colors.
                BoxSampler.Colors sampled = sampleBoxColor(frameBitmap, box, request.fallbackColor);
                frameResultBoxes.add(new DetectedBox(id, box.rect, box.vertical,
                        sampled.bg, sampled.fg, box.confidence,
                        box.textMask, box.maskWidth, box.maskHeight));
                // Scale box coords into captured-frame pixels.
                RectBox frameRect = scaleRect(box.rect, scaleX, scaleY);
                frameCaptureBoxes.add(new DetectedBox(id, frameRect, box.vertical,
                        sampled.bg, sampled.fg, box.confidence,
                        box.textMask, box.maskWidth, box.maskHeight));
                // Empty detected text is not stored, so OCR receives null rather than "" as its
                // hint.
                String detected = detection.texts.get(originalId);
                if (detected != null && !detected.isEmpty()) {
                    sourceText.put(id, detected);
                }
            }
            // The listener gets the capture-space boxes before any cache lookup or OCR.
            session.setDetectedBoxes(frameCaptureBoxes);
            listener.onDetected(frameCaptureBoxes);

            SecureStore store = secureStore;
            ProviderConfig config;
            // Without settings, the default provider config is built from the stored key, or from
            // "" when there is no store.
            if (settings == null) {
                config = ProviderConfig.deepSeek(store != null ? store.getApiKey() : "");
            } else {
                config = settings.getProviderConfig(store);
            }

            // ── Cache lookup ────────────────────────────────────────────
            final String providerModel = config.model;
            ArrayList<HashedBox> hashed = new ArrayList<>(frameResultBoxes.size());
            // Maps a box id to its box in captured-frame coordinates.
            final HashMap<Integer, DetectedBox> boxById = new HashMap<>(frameCaptureBoxes.size());
            // Each box is hashed over its detector-space rect on the source bitmap, and boxById
            // links its id to the capture-space copy at the same index.
            for (int i = 0; i < frameResultBoxes.size(); i++) {
                DetectedBox box = frameResultBoxes.get(i);
                boxById.put(box.id, frameCaptureBoxes.get(i));
                long phash = ImageHash.hashRegion(frameBitmap, box.rect);
                hashed.add(new HashedBox(box, phash));
            }
            // The batch splits the HashedBox keys into hits, which come with cached entries, and
            // misses. The provider model is part of the key, so switching models starts from an
            // empty cache.
            SecureStorage.TranslationBatch batch =
                    translationCache.lookup(hashed, new TimestampKey(), sourceLang, providerModel);

            List hits = batch.hits;
            List misses = batch.misses;
            // Counts are recorded before any bubble is produced.
            session.recordCounts(hits.size(), misses.size());

            final ArrayList<TranslatedBubble> allResults = new ArrayList<>();
            for (Object item : hits) {
                SecureStorage.CacheHit hit = (SecureStorage.CacheHit) item;
                signal.throwIfCancelled();
                // The bubble takes its geometry from the capture-space box, so its rect matches
                // what onDetected showed, while the hash comes from the key.
                DetectedBox box = boxById.get(((HashedBox) hit.key).box.id);
                SecureStorage.CachedEntry entry = hit.entry;
                HashedBox key = (HashedBox) hit.key;
                // Hit bubbles pass true as the boolean after the hash; freshly translated bubbles
                // pass false.
                TranslatedBubble bubble = new TranslatedBubble(box.id,
                        box.rect, box.vertical, box.bgColor, box.fgColor, entry.sourceText,
                        entry.translatedText, sourceLang, key.phash, true, box.textMask,
                        box.maskWidth, box.maskHeight);
                session.addBubble(bubble);
                allResults.add(bubble);
                listener.onBubble(bubble);
            }

            // The thumbnail is made before OCR so it exists for every later publish path. Each
            // error path below recycles it, and publishResult either hands it off or recycles it.
            if (shouldSaveHistory()) {
                thumbnail = downscaleForThumbnail(frameBitmap);
            }

            // When every box came from the cache, the run publishes without OCR, translation or an
            // API key.
            if (misses.isEmpty()) {
                publishResult(session, sessionId, bubbles, allResults, thumbnail, startNs, listener);
                return;
            }

            // ── OCR ─────────────────────────────────────────────────────
            listener.onStateChanged(PipelineState.RECOGNIZING);
            signal.throwIfCancelled();
            // Fast mode needs settings; without them it is off.
            boolean fastOcr = settings != null && settings.isFastOcrMode();
            OcrDispatcher dispatcher = ocrDispatcher;
            OcrEngine engine;
            // A null source language is treated as JA here. Every other language uses
            // the ML Kit engine, and JA uses the fast engine only when fast mode is on and that
            // engine is ready.
            if ((sourceLang != null ? sourceLang : SourceLang.JA) != SourceLang.JA) {
                engine = dispatcher.mlKitEngine;
            } else {
                NativeOcrEngine fastEngine = dispatcher.nativeEngine;
                if (fastOcr && fastEngine != null && fastEngine.isAvailable()) {
                    engine = fastEngine;
                } else {
                    engine = dispatcher.japaneseEngine;
                }
            }
            // The thumbnail is recycled here because this path returns without reaching
            // publishResult.
            if (engine == null || !engine.isAvailable()) {
                recycleSafely(thumbnail);
                listener.onError(new PipelineError(PipelineError.Code.MODEL_MISSING,
                        "OCR model is not installed for language " + sourceLang.code, null));
                return;
            }

            // One OCR input per miss, carrying the detector-space box, its hash and the detector's
            // text hint if there is one.
            ArrayList<OcrDispatcher.OcrInput> ocrTasks = new ArrayList<>(misses.size());
            for (Object item : misses) {
                HashedBox miss = (HashedBox) item;
                DetectedBox box = miss.box;
                long phash = miss.phash;
                String detected = sourceText.get(box.id);
                ocrTasks.add(new OcrDispatcher.OcrInput(box, phash, detected));
            }
            // The token is passed along and checked again right after the call.
            List ocrItems = ocrDispatcher.recognizeAll(frameBitmap, ocrTasks, sourceLang, fastOcr, signal);
            signal.throwIfCancelled();
            // When nothing was recognized, the run publishes whatever hits exist without asking
            // for an API key.
            if (ocrItems.isEmpty()) {
                publishResult(session, sessionId, bubbles, allResults, thumbnail, startNs, listener);
                return;
            }

            // ── Translation ─────────────────────────────────────────────
            listener.onStateChanged(PipelineState.TRANSLATING);
            signal.throwIfCancelled();
            // The key is checked only here, after OCR, so runs served fully from the cache or with
            // no OCR output never need one.
            if (!config.hasApiKey()) {
                recycleSafely(thumbnail);
                listener.onError(new PipelineError(PipelineError.Code.NO_API_KEY,
                        "API Key is not configured", null));
                return;
            }
            // Without settings, the style defaults to natural and sound effects are translated.
            TranslateStyle style = settings == null ? TranslateStyle.NATURAL : settings.getTranslateStyle();
            boolean translateSfx = settings == null || settings.isTranslateSfx();

            List<String> recentContext = contextBuffer.flattenCached(sessionId);
            // Glossary terms are always sent empty from this path.
            List<TermPair> terms = Collections.emptyList();
            ChatTranslationClient.TranslationRequest translationRequest =
                    new ChatTranslationClient.TranslationRequest(session.sessionId, config, modelName,
                            sourceLang, style, translateSfx, terms, recentContext, ocrItems);
            // A new client signal is created per run and registered on the token before translate
            // is called.
            ChatTranslationClient.CancelSignal cancelSignal = new ChatTranslationClient.CancelSignal();
            signal.onCancel(new KindedRunnable(cancelSignal, 1));
            TranslationResult result = translationEngine.translate(translationRequest,
                    new Callbacks.BubbleCallback() {
                        // Each bubble is rebuilt with the capture-space box for its id, so its
                        // geometry, colors and mask match the detected box. When no box has that
                        // id, the client's rect is scaled into captured-frame pixels instead.
                        public final void onBubble(TranslatedBubble translated) {
                            // Bubbles that arrive while signal.isCancelled() is true are neither shown,
                            // added to the result nor cached.
                            if (!signal.isCancelled()) {
                                DetectedBox frameBox = boxById.get(translated.id);
                                RectBox rect = frameBox != null ? frameBox.rect
                                        : scaleRect(translated.rect, scaleX, scaleY);
                                TranslatedBubble bubble = new TranslatedBubble(translated.id, rect,
                                        frameBox != null ? frameBox.vertical : translated.vertical,
                                        frameBox != null ? frameBox.bgColor : translated.bgColor,
                                        frameBox != null ? frameBox.fgColor : translated.fgColor,
                                        translated.sourceText,
                                        translated.translatedText, sourceLang,
                                        translated.phash, false,
                                        frameBox != null ? frameBox.textMask : translated.textMask,
                                        frameBox != null ? frameBox.maskWidth : translated.maskWidth,
                                        frameBox != null ? frameBox.maskHeight : translated.maskHeight);
                                session.addBubble(bubble);
                                // Locked because the client's callback appends here while
                                // publishResult later reads the same list.
                                synchronized (allResults) {
                                    allResults.add(bubble);
                                }
                                listener.onBubble(bubble);
                                // Each fresh bubble is cached under its hash, the resolved
                                // language and the provider model, so an identical region on a
                                // later frame becomes a hit.
                                translationCache.put(bubble.phash, sourceLang, providerModel,
                                        bubble.sourceText, bubble.translatedText);
                            }
                        }
                    }, cancelSignal);
            // A cancel that lands during translate stops the run here, so no result is published
            // for it.
            signal.throwIfCancelled();
            session.addCounts(result.promptTokens, result.completionTokens);
            // Suggested terms are appended to session.history while holding the session's lock.
            synchronized (session.lock) { session.history.addAll(result.suggestedTerms); }
            publishResult(session, sessionId, bubbles, allResults, thumbnail, startNs, listener);
        } catch (CancellationException ex) {
            recycleSafely(thumbnail);
            // The cancel message is posted to the main thread through runOnMain rather than
            // reported on this thread.
            AppExecutors.runOnMain(new UiMessageTask((PipelineListener) callback, 1));
        } catch (ChatTranslationClient.TranslationException ex) {
            // The client's own error is passed through unchanged.
            recycleSafely(thumbnail);
            ((PipelineListener) callback).onError(ex.error);
        } catch (Exception ex) {
            recycleSafely(thumbnail);
            // A generic failure that happens while signal.isCancelled() is true is reported the same way as
            // a cancellation, not as an INTERNAL error.
            if (signal.isCancelled()) {
                AppExecutors.runOnMain(new UiMessageTask((PipelineListener) callback, 1));
            } else {
                ((PipelineListener) callback).onError(new PipelineError(PipelineError.Code.INTERNAL,
                        "Pipeline execution error: " + ex.getMessage(), ex));
            }
        } finally {
            // This runs on every path, including the early returns, so the caller's frame bitmap
            // is always recycled once the run is over.
            recycleSafely(frameBitmap);
        }
    }

    /**
     * Records the session's bubbles, emits the final result and hands the
     * result to the history task when anything was translated.
     */
    public final void publishResult(TranslationSession session, String sessionId, List bubbles,
                                    ArrayList translated, Bitmap thumbnail, long startNs,
                                    PipelineCallback callback) {
        // translated includes cache hits, so a run served entirely from the cache still counts as
        // having translations: it feeds context, records usage and schedules the ViewTask.
        boolean hasTranslations = !translated.isEmpty();
        if (hasTranslations) {
            TranslationContext context = this.contextBuffer;
            // Keep a bounded history of translated entries per session.
            synchronized (context) {
                if (sessionId != null && !sessionId.trim().isEmpty() && !translated.isEmpty()) {
                    ArrayList entries = TranslationContext.buildPromptContext(translated);
                    if (!entries.isEmpty()) {
                        Deque deque = (Deque) context.cache.computeIfAbsent(sessionId.trim(),
                                new app.common.KindedFunction(4));
                        // Each batch is one deque entry. Example: with capacity 3 and three
                        // batches stored, adding a fourth removes the oldest and leaves the latest
                        // three.
                        deque.addLast(entries);
                        // Oldest entries are dropped first, so the deque never holds more than
                        // context.capacity batches.
                        while (deque.size() > context.capacity) {
                            deque.removeFirst();
                        }
                    }
                }
            }
        }
        // Kept on-screen bubbles are added to the session so the final result still contains them
        // next to the new ones.
        if (!bubbles.isEmpty()) {
            for (TranslatedBubble bubble : (List<TranslatedBubble>) bubbles) {
                session.addBubble(bubble);
            }
        }
        // Built only after every bubble is in, so the result is complete.
        TranslationResult result = session.buildResult(elapsedMs(startNs));
        AppSettings settings = this.appSettings;
        if (settings != null && hasTranslations) {
            // Usage comes from the token counts in the result; when there are no translations,
            // nothing is recorded.
            settings.recordTranslationUsage(result.promptTokens, result.completionTokens);
        }
        ((PipelineListener) callback).onResult(result);
        if (hasTranslations) {
            // The ViewTask takes over the thumbnail and runs on translateExecutor after the
            // listener already has the result; without translations, the thumbnail is freed here
            // instead.
            translateExecutor.execute(new ViewTask(this, session, sessionId, result, thumbnail));
        } else {
            recycleSafely(thumbnail);
        }
    }

    /**
     * Converts nanoseconds to whole milliseconds, truncated and never negative; for example,
     * 2_499_999 ns gives 2.
     */
    private static long elapsedMs(long startNs) {
        return Math.max(0L, (System.nanoTime() - startNs) / 1_000_000L);
    }

    /**
     * Returns one more than the largest non-null bubble id, or 1 for an empty list; for example,
     * ids 3 and 7 give 8. Since max starts at 0, negative ids still give 1.
     */
    public static int nextBubbleId(List<TranslatedBubble> bubbles) {
        int max = 0;
        for (TranslatedBubble b : bubbles) {
            if (b != null && b.id > max) { max = b.id; }
        }
        return max + 1;
    }

    /** Scales a rectangle's coordinates by the given factors; null stays null. */
    public static RectBox scaleRect(RectBox rect, float scaleX, float scaleY) {
        // Example: (10,20,30,40) scaled by 2 and 0.5 gives (20,10,60,20).
        if (rect == null) return null;
        return new RectBox(
                rect.left * scaleX,
                rect.top * scaleY,
                rect.right * scaleX,
                rect.bottom * scaleY);
    }

    /**
     * Returns a new bitmap whose longer side is at most 420 px, or null for a null or recycled
     * source.
     */
    public static Bitmap downscaleForThumbnail(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int max = Math.max(w, h);
        final int target = 420;

        if (max <= target) {
            // Small frames are still copied, in RGB_565, so the thumbnail is a separate bitmap and
            // survives the source being recycled in runPipeline's finally block.
            return src.copy(Bitmap.Config.RGB_565, false);
        }

        // Example: a 1080x2400 frame gives a ratio of 0.175 and a 189x420 thumbnail. The aspect
        // ratio is kept, and each side is at least 1 px.
        final float ratio = target / (float) max;
        final int newW = Math.max(1, Math.round(w * ratio));
        final int newH = Math.max(1, Math.round(h * ratio));
        return Bitmap.createScaledBitmap(src, newW, newH, true);
    }

    public static void recycleSafely(Bitmap bitmap) {
        // Null or already recycled bitmaps are skipped and runtime errors from recycle are
        // swallowed, so cleanup paths can call this unconditionally.
        if (bitmap == null || bitmap.isRecycled()) return;
        try {
            bitmap.recycle();
        } catch (RuntimeException ignore) {
        }
    }

    public static String firstNonBlank(String value, String fallback) {
        // Only value is trimmed; the fallback is returned exactly as given.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    public static String sessionIdOrDefault(String value) {
        // All blank or null ids share the "realtime" session, and with it the same context and
        // cached language.
        return value == null || value.trim().isEmpty()
                ? "realtime" : value.trim();
    }

    /**
     * Samples the pixels around a box (outside its text mask and along a
     * border ring) to pick background/foreground colors, falling back to the
     * given colors when nothing can be sampled.
     */
    public static BoxSampler.Colors sampleBoxColor(Bitmap frame,
                                                   DetectedBox box,
                                                   Color fallback) {
        // Only the background value is ever sampled from the frame; the foreground and text values
        // always come from the fallback.
        int fallbackBg = fallback != null ? fallback.red : 0;
        int fallbackFg = fallback != null ? fallback.green : 0;
        int fallbackText = fallback != null ? fallback.blue : 0;
        RectBox rect = box.rect;
        byte[] mask = box.textMask;
        int maskWidth = box.maskWidth;
        int maskHeight = box.maskHeight;
        if (frame == null || frame.isRecycled() || rect == null) {
            return BoxSampler.toColors(fallbackBg, fallbackFg, fallbackText);
        }

        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // The region is the box grown by 4 px on each side and clamped to the frame. Example: in a
        // 100 px wide frame, rect.left 2.3 and rect.right 98.6 give left 0 and right 100, since
        // 103 is clamped.
        int left = BoxSampler.clamp(Math.round(rect.left) - 4, 0,
                Math.max(0, frameWidth - 1));
        int top = BoxSampler.clamp(Math.round(rect.top) - 4, 0,
                Math.max(0, frameHeight - 1));
        // The lower bound left + 1 keeps the region at least one pixel wide, even for a degenerate
        // box.
        int right = BoxSampler.clamp(Math.round(rect.right) + 4, left + 1, frameWidth);
        int bottom = BoxSampler.clamp(Math.round(rect.bottom) + 4, top + 1, frameHeight);
        int regionWidth = right - left;
        int regionHeight = bottom - top;
        if (regionWidth <= 0 || regionHeight <= 0) {
            return BoxSampler.toColors(fallbackBg, fallbackFg, fallbackText);
        }

        int[] pixels = new int[regionWidth * regionHeight];
        // The region's pixels are copied once with stride regionWidth, so region point (x, y) is
        // pixels[y * regionWidth + x].
        frame.getPixels(pixels, 0, regionWidth, left, top, regionWidth, regionHeight);
        // The box rect translated into region coordinates.
        RectBox local = new RectBox(rect.left - left, rect.top - top,
                rect.right - left, rect.bottom - top);

        if (regionWidth <= 0 || regionHeight <= 0) {
            return BoxSampler.toColors(fallbackBg, fallbackFg, fallbackText);
        }

        // Box bounds inside the region, clamped so the box spans at least one pixel and stays
        // within the copied area.
        int x0 = BoxSampler.clamp(Math.round(local.left), 0, regionWidth - 1);
        int y0 = BoxSampler.clamp(Math.round(local.top), 0, regionHeight - 1);
        int x1 = BoxSampler.clamp(Math.round(local.right), x0 + 1, regionWidth);
        int y1 = BoxSampler.clamp(Math.round(local.bottom), y0 + 1, regionHeight);
        int bw = x1 - x0;
        int bh = y1 - y0;
        if (bw <= 0 || bh <= 0) {
            return BoxSampler.toColors(fallbackBg, fallbackFg, fallbackText);
        }

        // Up to 512 samples per channel; every loop stops once the buffers are full.
        int[] sampledRed = new int[512];
        int[] sampledGreen = new int[512];
        int[] sampledBlue = new int[512];
        int sampled = 0;
        // The mask is used only when it is at least maskWidth × maskHeight long, which keeps the
        // index maskRow + maskX in bounds.
        boolean hasMask = mask != null
                && maskWidth > 0
                && maskHeight > 0
                && mask.length >= maskWidth * maskHeight;

        // Sample the box interior where the text mask is empty.
        if (hasMask) {
            // Roughly a 16 by 16 grid. For example, a 160x48 box steps by 10 and 3, giving at most
            // 256 interior points before mask skipping.
            int xStep = Math.max(1, bw / 16);
            int yStep = Math.max(1, bh / 16);
            for (int y = y0; y < y1 && sampled < sampledRed.length; y += yStep) {
                // Maps the pixel row to a mask row proportionally, and the long multiply avoids
                // int overflow. Example: y - y0 = 24 of bh = 48 with maskHeight 32 gives mask row
                // 16.
                int maskY = BoxSampler.clamp((int) ((long) (y - y0) * maskHeight / bh), 0, maskHeight - 1);
                int row = y * regionWidth;
                int maskRow = maskY * maskWidth;
                for (int x = x0; x < x1 && sampled < sampledRed.length; x += xStep) {
                    int maskX = BoxSampler.clamp((int) ((long) (x - x0) * maskWidth / bw), 0, maskWidth - 1);
                    // Nonzero mask cells are skipped, so only pixels outside the mask are kept.
                    if (mask[maskRow + maskX] != 0) continue;
                    int rgb = pixels[row + x];
                    // Unpacks the channels from the ARGB int, dropping alpha.
                    sampledRed[sampled] = (rgb >>> 16) & 0xFF;
                    sampledGreen[sampled] = (rgb >>> 8) & 0xFF;
                    sampledBlue[sampled] = rgb & 0xFF;
                    sampled++;
                }
            }
        }

        // Sample a ring just outside the box.
        int lx0 = Math.max(0, x0 - 3);
        int ly0 = Math.max(0, y0 - 3);
        int lx1 = Math.min(regionWidth - 1, x1 + 3 - 1);
        int ly1 = Math.min(regionHeight - 1, y1 + 3 - 1);
        // About 24 steps per side; for example, a ring span of 166 px gives a step of 6.
        int step = Math.max(1, (lx1 - lx0) / 24);
        int stepY = Math.max(1, (ly1 - ly0) / 24);
        // Top and bottom rows. The bottom row is skipped when it equals the top, so a one-row ring
        // is not counted twice.
        for (int x = lx0; x <= lx1 && sampled < sampledRed.length; x += step) {
            sampled = BoxSampler.samplePixel(pixels, regionWidth, x, ly0,
                    sampledRed, sampledGreen, sampledBlue, sampled);
            if (sampled < sampledRed.length && ly1 != ly0) {
                sampled = BoxSampler.samplePixel(pixels, regionWidth, x, ly1,
                        sampledRed, sampledGreen, sampledBlue, sampled);
            }
        }
        // Left and right columns, starting one step below the top and stopping before the bottom
        // row, which the previous loop already covered.
        for (int y = ly0 + stepY; y < ly1 && sampled < sampledRed.length; y += stepY) {
            sampled = BoxSampler.samplePixel(pixels, regionWidth, lx0, y,
                    sampledRed, sampledGreen, sampledBlue, sampled);
            if (sampled < sampledRed.length && lx1 != lx0) {
                sampled = BoxSampler.samplePixel(pixels, regionWidth, lx1, y,
                        sampledRed, sampledGreen, sampledBlue, sampled);
            }
        }

        // Reached when neither the interior nor the ring added a sample.
        if (sampled == 0) {
            return BoxSampler.toColors(fallbackBg, fallbackFg, fallbackText);
        }
        // BoxSampler.dominant is taken for each channel separately, and the three results are
        // packed into an opaque ARGB color with alpha 0xFF.
        int sampledColor = (0xFF000000
                | ((BoxSampler.dominant(sampledRed, sampled) & 0xFF) << 16)
                | ((BoxSampler.dominant(sampledGreen, sampled) & 0xFF) << 8)
                | (BoxSampler.dominant(sampledBlue, sampled) & 0xFF));
        return BoxSampler.toColors(sampledColor, fallbackFg, fallbackText);
    }

    /**
     * Returns a new list containing only the detected boxes that, once scaled
     * into bubble space, do not overlap any bubble in {@code bubbles} with an
     * IoU of 0.35 or more.
     *
     * <p>Returns an empty list when the input is null or empty.
     */
    public static List excludeBubbleOverlaps(List boxes,
                                             List bubbles,
                                             float scaleX, float scaleY) {
        // Null or empty boxes give the shared empty list. With no bubbles, every box is kept in a
        // fresh copy, including null ones.
        if (boxes == null || boxes.isEmpty()) { return Collections.emptyList(); }
        if (bubbles.isEmpty()) { return new ArrayList<>(boxes); }
        // Guard scale factors against zero/negative (would zero out rects).
        float sx = scaleX > 0f ? scaleX : 1f;
        float sy = scaleY > 0f ? scaleY : 1f;
        // The clamp leaves 0.35 unchanged.
        float threshold = Math.max(0.01f, Math.min(1f, 0.35f));

        ArrayList kept = new ArrayList<>(boxes.size());
        for (DetectedBox box : (List<DetectedBox>) boxes) {
            // When bubbles exist, null boxes and boxes with null or empty rects are dropped, not
            // kept.
            if (box == null || box.rect == null || box.rect.isEmpty()) continue;
            RectBox bubbleSpaceRect = scaleRect(box.rect, sx, sy);
            boolean overlapsBubble = false;
            for (Object bo : bubbles) {
                TranslatedBubble tb = (TranslatedBubble) bo;
                if (tb == null || tb.rect == null) continue;
                // Example: a scaled box with IoU 0.40 against any bubble is dropped, while one at
                // 0.30 against every bubble is kept. Bubbles with null rects are ignored.
                if (bubbleSpaceRect.iou(tb.rect) >= threshold) {
                    overlapsBubble = true;
                    break;
                }
            }
            if (!overlapsBubble) { kept.add(box); }
        }
        return kept;
    }

    // ── Helpers: language resolution ─────────────────────────────────────

    public final SourceLang currentSourceLang() {
        AppSettings settings = this.appSettings;
        // Without settings the language is AUTO, which makes resolveSourceLang look further.
        return settings != null ? settings.getSourceLang() : SourceLang.AUTO;
    }

    /**
     * Returns the first language that is not AUTO, taken in order from the explicit setting, the
     * first existing bubble, the language cached for the session, or a new detection that is then
     * cached. When the detection is complete, new detection uses all detector texts; otherwise it
     * uses OCR text from sample boxes.
     */
    public final SourceLang resolveSourceLang(SourceLang explicit,
                                              String sessionId,
                                              List<TranslatedBubble> existing,
                                              Bitmap frame,
                                              List<DetectedBox> boxes,
                                              TextDetector.DetectionResult detection) {
        if (explicit != null && explicit != SourceLang.AUTO) { return explicit; }
        if (!existing.isEmpty()) {
            SourceLang lang = existing.get(0).sourceLang;
            if (lang != null && lang != SourceLang.AUTO) { return lang; }
        }
        boolean complete = detection.complete;
        LanguageCache cache = this.languageCache;
        if (complete) {
            ArrayList<String> allTexts = new ArrayList<>(detection.texts.values());
            if (explicit != null && explicit != SourceLang.AUTO) { return explicit; }
            // A cached language skips detection and OCR for later frames in the same session.
            SourceLang lang = cache.getLang(sessionId);
            if (lang == null || lang == SourceLang.AUTO) {
                lang = LanguageCache.detectSourceLang(allTexts, boxes);
                // Whatever detection returns is stored; a stored null or AUTO is treated as absent
                // and detected again on the next call.
                cache.putLang(lang, sessionId);
            }
            return lang;
        }
        if (explicit != null && explicit != SourceLang.AUTO) { return explicit; }

        SourceLang lang = cache.getLang(sessionId);
        if (lang == null || lang == SourceLang.AUTO) {
            // Recognize the two largest boxes to get sample text for language detection.
            ArrayList<String> sampleTexts = new ArrayList<>(2);
            if (frame != null) {
                MlKitOcrEngine ocr = mlKitEngine;
                if (ocr != null && !boxes.isEmpty()) {
                    List<DetectedBox> sampleBoxes;
                    if (!boxes.isEmpty()) {
                        // Boxes with null rects or zero area are left out of sampling.
                        ArrayList<DetectedBox> candidates = new ArrayList<>();
                        for (DetectedBox box : boxes) {
                            if (box != null && box.rect != null && box.rect.area() > 0f) {
                                candidates.add(box);
                            }
                        }
                        candidates.sort(new AreaComparator(2));
                        // At most two boxes are recognized, so this fallback costs at most two OCR
                        // calls.
                        sampleBoxes = candidates.subList(0, Math.min(2, candidates.size()));
                    } else {
                        sampleBoxes = Collections.emptyList();
                    }
                    for (DetectedBox sample : sampleBoxes) {
                        Bitmap crop = OcrDispatcher.cropRegion(frame, sample.rect);
                        // A null crop is skipped.
                        if (crop == null) continue;
                        try {
                            // Recognition failures are ignored, so a failing box adds no sample
                            // text.
                            String text = ocr.recognizeText(crop, sample, SourceLang.KO);
                            if (text != null && !text.trim().isEmpty()) {
                                sampleTexts.add(text);
                            }
                        } catch (Exception ignore) {
                        } finally {
                            // The crop is recycled unless cropRegion returned the frame itself,
                            // which runPipeline still uses afterwards.
                            if (crop != frame) crop.recycle();
                        }
                    }
                }
            }
            // With no frame, no engine or no readable text, detection runs on an empty text list
            // plus the boxes.
            lang = LanguageCache.detectSourceLang(sampleTexts, boxes);
            cache.putLang(lang, sessionId);
        }
        return lang;
    }

    // ── Single bubble re-translation ─────────────────────────────────────

    /**
     * Re-translates a single existing bubble, stores the result in the
     * translation cache and returns a copy with the new text. Returns the
     * bubble unchanged when no translation comes back, and null for a null bubble.
     */
    public final TranslatedBubble translateSingleBubble(TranslatedBubble bubble,
                                                        String sessionId,
                                                        String modelName,
                                                        CancelToken signal)
            throws ChatTranslationClient.TranslationException {
        if (bubble == null) return null;

        // Uses the same provider-config fallback as runPipeline. A missing key is thrown to the
        // caller rather than reported through a listener.
        ProviderConfig cfg = appSettings != null
                ? appSettings.getProviderConfig(secureStore)
                : ProviderConfig.deepSeek(secureStore != null ? secureStore.getApiKey() : "");
        if (!cfg.hasApiKey()) {
            throw new ChatTranslationClient.TranslationException(new PipelineError(
                    PipelineError.Code.NO_API_KEY, "API Key is not configured", null));
        }

        // Build an OCR item from the existing bubble, reusing its source text.
        DetectedBox box = new DetectedBox(bubble.id, bubble.rect, bubble.vertical,
                bubble.bgColor, bubble.fgColor, 1f,
                bubble.textMask, bubble.maskWidth, bubble.maskHeight);
        // The bubble's source text fills both text slots, so the client translates the stored text
        // without new OCR; the text size is estimated from the rect and that text.
        OcrItem item = new OcrItem(bubble.id, box,
                bubble.sourceText, bubble.sourceText,
                bubble.sourceLang, bubble.phash,
                OcrDispatcher.estimateTextSize(bubble.rect, bubble.sourceText));

        // Uses the same defaults as runPipeline, so a blank session id shares the "realtime"
        // context.
        sessionId = sessionIdOrDefault(sessionId);
        modelName = firstNonBlank(modelName, sessionId);
        TranslateStyle style = appSettings != null ? appSettings.getTranslateStyle()
                                                   : TranslateStyle.NATURAL;
        boolean sfx = appSettings == null || appSettings.isTranslateSfx();
        List recentCtx = contextBuffer.flattenCached(sessionId);

        // The request id is "single-" plus the bubble id; no glossary terms are sent, and the
        // request holds exactly one item.
        ChatTranslationClient.TranslationRequest req =
                new ChatTranslationClient.TranslationRequest(
                        "single-" + bubble.id, cfg, modelName,
                        bubble.sourceLang, style, sfx,
                        Collections.<TermPair>emptyList(),
                        recentCtx,
                        Collections.singletonList(item));
        // Forward cancellation of the signal to the translation client.
        ChatTranslationClient.CancelSignal cancelSignal = new ChatTranslationClient.CancelSignal();
        // signal must be non-null here.
        signal.onCancel(new KindedRunnable(cancelSignal, 0));
        // No bubble callback is given; the first bubble of the result supplies the new text.
        TranslationResult result = this.translationEngine.translate(req, null, cancelSignal);
        if (result.bubbles.isEmpty()) return bubble;
        // Only the text changes: geometry, colors, hash and source language come from the original
        // bubble, and false is passed as the second argument.
        TranslatedBubble translated = bubble.withTranslatedText(result.bubbles.get(0).translatedText, false);

        // Persist to cache so subsequent matches short-circuit.
        translationCache.put(translated.phash, translated.sourceLang,
                cfg.model, translated.sourceText,
                translated.translatedText);

        if (appSettings != null) {
            appSettings.recordTranslationUsage(result.promptTokens, result.completionTokens);
        }
        return translated;
    }

    // ── Helpers: history thumbnail ───────────────────────────────────────

    public final String saveThumbnail(String filename, Bitmap bitmap) {
        // Returns the absolute path of filename plus ".webp" in cacheDir, or null when there is
        // nothing to write, the directory cannot be created or writing fails.
        if (bitmap == null || cacheDir == null) return null;
        try {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) return null;
            File out = new File(cacheDir, filename + ".webp");
            try (FileOutputStream os = new FileOutputStream(out)) {
                // WebP at quality 72; an existing file with the same name is overwritten.
                bitmap.compress(Bitmap.CompressFormat.WEBP, 72, os);
                os.flush();
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public final boolean shouldSaveHistory() {
        // History needs a cache directory. With no settings it defaults to on; otherwise both
        // history saving and thumbnail saving must be enabled.
        if (cacheDir == null) return false;
        if (appSettings == null) return true;
        return appSettings.isSaveHistoryEnabled()
                && appSettings.isSaveHistoryThumbnail();
    }

}
