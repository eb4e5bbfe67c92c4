/*
 * Receives one request's pipeline callbacks and turns them into overlay work posted to the main
 * thread and into state changes on the service's capture pipeline. onDetected records each
 * detected box's position, and onBubble later uses it as the stagger slot for BubbleInsertTask.
 * The token is checked so that a cancelled or superseded request cannot change the pipeline state,
 * and all such state writes happen while holding the pipeline's monitor.
 */
package app.translate.tasks;

import app.concurrent.CancelToken;

import app.concurrent.AppExecutors;
import app.translate2.CapturePipeline;
import app.translate2.TranslationPipeline;
import app.ui3.UiUpdateRunnable;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.PipelineError;
import com.velvevex.core.PipelineState;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TranslationResult;
import com.velvevex.service.TranslateService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callback del pipeline de traducción.
 *
 * Recibe eventos de detección, traducción (vía burbujas), resultado, error
 * y cambio de estado, y actualiza el servicio en consecuencia. Las
 * actualizaciones de UI se despachan con {@link AppExecutors#runOnMain}.
 */
public final class PipelineListener implements TranslationPipeline.PipelineCallback {

    public final TranslateService service;
    /**
     * Maps each detected box id to its index in the latest detection; it is written by onDetected
     * and read by onBubble.
     */
    public final Map bubbleIndexMap;
    public final CancelToken token;
    public final boolean autoMode;
    /**
     * onBubble sets this to true when a bubble arrives; onResult reads it to decide whether an
     * auto-mode result is counted.
     */
    public final AtomicBoolean cancelled;

    public PipelineListener(TranslateService service, CancelToken token,
                            LinkedHashMap bubbleIndexMap, boolean autoMode,
                            AtomicBoolean cancelled) {
        this.service = service;
        this.token = token;
        this.bubbleIndexMap = bubbleIndexMap;
        this.autoMode = autoMode;
        this.cancelled = cancelled;
    }

    @Override
    public void onDetected(ArrayList boxes) {
        // The map is cleared first so that ids from an earlier detection cannot supply slots; if
        // an id appears twice, its last index is kept.
        bubbleIndexMap.clear();
        for (int i = 0; i < boxes.size(); i++) {
            bubbleIndexMap.put(((DetectedBox) boxes.get(i)).id, i);
        }
        AppExecutors.runOnMain(new UiUpdateRunnable(this, autoMode, boxes, 5));
    }

    @Override
    public void onBubble(TranslatedBubble bubble) {
        if (token.isCancelled()) return;
        // Marca que ya llegó al menos una burbuja de esta petición.
        cancelled.set(true);
        // An id missing from the map gets slot 0, which means no stagger. Example: the third
        // detected box gets slot 2, which becomes a 60 ms delay in BubbleInsertTask's direct
        // insertion path.
        Integer idx = (Integer) bubbleIndexMap.get(bubble.id);
        int slot = idx != null ? idx : 0;
        AppExecutors.runOnMain(new BubbleInsertTask(this, autoMode, bubble, slot));
    }

    @Override
    public void onResult(TranslationResult result) {
        // For a cancelled request, bubbles are cleared and the pipeline state is left as it is.
        if (token.isCancelled()) {
            AppExecutors.runOnMain(new UiMessageTask(this, 2));
            return;
        }

        // Hay algo que mostrar si el resultado trae burbujas o, en modo automático,
        // si la vista aún tiene burbujas activas.
        boolean hasVisibleBubbles = !result.bubbles.isEmpty()
                || (autoMode && !service.overlayManager.bubbleView.activeBubbles.isEmpty());

        if (autoMode) {
            AppExecutors.runOnMain(new UiMessageTask(this, 3));
        }
        // In manual mode, any visible bubbles count as one translation; in auto mode, a result is
        // counted only if a bubble arrived for this request.
        if (hasVisibleBubbles) {
            if (!autoMode || cancelled.get()) {
                service.translationCount.incrementAndGet();
            }
        } else if (!autoMode) {
            // Manual mode with nothing to show posts type 4, which UiMessageTask's default branch
            // turns into the no-text message.
            AppExecutors.runOnMain(new UiMessageTask(this, 4));
        }
        // Only the current request can close itself: it clears activeRequest and followSince, then
        // either starts following in SHOWING or stops following in IDLE.
        synchronized (service.pipeline) {
            if (service.pipeline.isCurrentRequest(token)) {
                CapturePipeline capture = service.pipeline;
                capture.activeRequest = null;
                capture.followSince = -1L;
                if (hasVisibleBubbles) {
                    capture.following = true;
                    capture.followActive = true;
                    capture.setState(PipelineState.SHOWING, null);
                } else {
                    capture.following = false;
                    capture.followActive = false;
                    capture.setState(PipelineState.IDLE, null);
                }
            }
        }
    }

    @Override
    public void onError(PipelineError error) {
        AppExecutors.runOnMain(new UiMessageTask(this, 0));
        // Clearing the bubbles is posted to the main thread, while the failure is handed to the
        // pipeline right away with this request's token.
        service.pipeline.onFailure(token, error);
    }

    @Override
    public void onStateChanged(PipelineState state) {
        // Only DETECTING, RECOGNIZING and TRANSLATING are passed on, each under the lock and only
        // for the current request; any other state is ignored.
        if (state == PipelineState.DETECTING) {
            synchronized (service.pipeline) {
                if (service.pipeline.isCurrentRequest(token)) {
                    service.pipeline.setState(PipelineState.DETECTING, null);
                }
            }
        } else if (state == PipelineState.RECOGNIZING) {
            synchronized (service.pipeline) {
                if (service.pipeline.isCurrentRequest(token)) {
                    service.pipeline.setState(PipelineState.RECOGNIZING, null);
                }
            }
        } else if (state == PipelineState.TRANSLATING) {
            synchronized (service.pipeline) {
                if (service.pipeline.isCurrentRequest(token)) {
                    service.pipeline.setState(PipelineState.TRANSLATING, null);
                }
            }
        }
    }
}
