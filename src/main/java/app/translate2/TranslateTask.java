/*
 * Runs one of two unrelated jobs chosen by kind, reusing six Object fields. Kind 0 checks the
 * CancelToken, takes the newest Image from the capture state's ImageReader under its lock,
 * converts it with a ModelHolder and hands the frame to TranslationPipeline.runPipeline. With no
 * usable frame, it posts a UiMessageTask and reports CAPTURE_FAILED to the pipeline. Any other
 * kind removes a layout listener and an attach-state listener from their views and drops the
 * dialog from DialogHelper.pendingRemovals, guarded by a shared one-shot flag.
 */
package app.translate2;

import android.app.Dialog;
import android.media.Image;
import android.media.ImageReader;
import android.view.View;

import app.concurrent.CancelToken;

import capture.FrameCaptureHolder;
import capture.FrameCaptureState;
import app.imaging.ModelHolder;
import app.translate.tasks.PipelineListener;
import app.translate.tasks.UiMessageTask;
import app.translate2.TranslationPipeline.PipelineCallback;
import app.translate2.TranslationPipeline.TranslationRequest;
import app.ui.DialogHelper;
import app.concurrent.AppExecutors;

import com.velvevex.core.PipelineError;

import java.io.Serializable;

public final class TranslateTask implements Runnable {

    /**
     * 0 selects capture and translate, and any other value selects listener teardown; each field's
     * type depends on this.
     */
    public final int kind;

    /**
     * For kind 0 these hold TranslationPipeline, CancelToken, unused, unused, PipelineCallback and
     * TranslationRequest. For other kinds they hold boolean[], root View, OnLayoutChangeListener,
     * OnAttachStateChangeListener[], anchor View and Dialog.
     */
    public final Object host;
    public final Object owner;
    public final Object callback;
    public final Serializable listeners;
    public final Object anchorView;
    public final Object dialog;

    public TranslateTask(Object host, Object owner, Object callback, Serializable listeners,
                         Object anchorView, Object dialog, int kind) {
        this.kind = kind;

        this.host = host;
        this.owner = owner;
        this.callback = callback;
        this.listeners = listeners;
        this.anchorView = anchorView;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TranslationPipeline self = (TranslationPipeline) host;
                CancelToken token = (CancelToken) owner;
                PipelineCallback pipelineCallback = (PipelineCallback) anchorView;
                TranslationRequest normalizedRequest = (TranslationRequest) dialog;
                // A cancelled token ends the task silently: no frame is taken, no UI task is
                // posted and no failure is reported.
                if (token.isCancelled()) {
                    return;
                }
                // Takes the latest screen frame from the capture state.
                FrameCaptureHolder capture = self.captureController;
                ModelHolder converter = new ModelHolder(capture);
                FrameCaptureState captureHolder = capture.state;
                FrameCaptureHolder.Frame frame = null;
                // Swapping the kept image and converting it both happen under the capture lock.
                // Unless capture is running and not stopped, frame stays null and the failure path
                // runs.
                synchronized (captureHolder.lock) {
                    if (captureHolder.capturing.get() && !captureHolder.stopped.get()) {
                        ImageReader reader = captureHolder.imageReader;
                        if (reader != null) {
                            try {
                                // A null result means no newer image, and an IllegalStateException
                                // from the reader is swallowed; in both cases the image kept from
                                // an earlier call is converted instead.
                                Image latest = reader.acquireLatestImage();
                                if (latest != null) {
                                    // The previous image is closed before being replaced so its
                                    // reader buffer is released; a failing close is ignored and
                                    // the field is still cleared.
                                    Image prev = captureHolder.latestImage;
                                    if (prev != null) {
                                        try {
                                            prev.close();
                                        } catch (RuntimeException ignore) {
                                        }
                                        captureHolder.latestImage = null;
                                    }
                                    captureHolder.latestImage = latest;
                                }
                            } catch (IllegalStateException ignore) {
                            }
                            // The converted Image stays in latestImage and is not closed here, so
                            // a later call can convert it again when the reader has nothing new.
                            Image target = captureHolder.latestImage;
                            if (target != null) {
                                frame = (FrameCaptureHolder.Frame) converter.convert(target,
                                        captureHolder.width, captureHolder.height);
                            }
                        }
                    }
                }
                // A frame whose bitmap is null is treated the same as no frame at all.
                if (frame != null && frame.bitmap != null) {
                    self.runPipeline(frame, normalizedRequest, pipelineCallback);
                } else {
                    Throwable cause = null;
                    PipelineError error = new PipelineError(PipelineError.Code.CAPTURE_FAILED,
                            "Unable to acquire screen frame", cause);
                    // pipelineCallback must be a PipelineListener here, or this cast throws.
                    PipelineListener out = (PipelineListener) pipelineCallback;
                    // The UI task is posted first, and then pipeline.onFailure runs on the current
                    // thread.
                    AppExecutors.runOnMain(new UiMessageTask(out, 0));
                    out.service.pipeline.onFailure(out.token, error);
                }
                break;
            }
            default: {
                boolean[] processed = (boolean[]) host;
                View rootView = (View) owner;
                View.OnLayoutChangeListener observer = (View.OnLayoutChangeListener) callback;
                View.OnAttachStateChangeListener[] refs =
                        (View.OnAttachStateChangeListener[]) listeners;
                View anchor = (View) anchorView;
                Dialog dialog = (Dialog) this.dialog;
                // The shared flag makes teardown run once, and any later run with the same array
                // does nothing.
                if (!processed[0]) {
                    processed[0] = true;
                    rootView.removeOnLayoutChangeListener(observer);
                    // Only slot 0 of the array is read, and it may be null when no attach listener
                    // was registered.
                    View.OnAttachStateChangeListener attachListener = refs[0];
                    if (attachListener != null) {
                        anchor.removeOnAttachStateChangeListener(attachListener);
                    }
                    // The dialog is removed from pendingRemovals only on the first run.
                    DialogHelper.pendingRemovals.remove(dialog);
                }
                break;
            }
        }
    }
}
