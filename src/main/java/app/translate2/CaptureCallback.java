package app.translate2;

import app.concurrent.CancelToken;

import capture.FrameCaptureHolder;
import app.translate.tasks.PipelineListener;
import app.translate.tasks.UiMessageTask;
import app.translate2.TranslationPipeline.PipelineCallback;
import app.translate2.TranslationPipeline.TranslationRequest;
import app.concurrent.AppExecutors;

import com.velvevex.core.PipelineError;

public final class CaptureCallback implements FrameCaptureHolder.FrameListener {

    public final TranslationPipeline translator;
    public final CancelToken token;
    public final TranslationRequest sink;
    public final PipelineCallback target;

    public CaptureCallback(CancelToken token, TranslationRequest callbackSink, PipelineListener callbackTarget,
                   TranslationPipeline translator, String unused1, String unused2) {
        this.translator = translator;
        this.token = token;
        this.sink = callbackSink;
        // The constructor only accepts a PipelineListener, so the later casts of target back to
        // PipelineListener always succeed.
        this.target = callbackTarget;
    }

    /**
     * The UI task is posted through AppExecutors, but pipeline.onFailure is called directly on the calling
     * thread.
     */
    @Override
    public final void onCaptureError(String msg) {
        CancelToken token = this.token;
        boolean alive = token != null && token.isCancelled();
        PipelineCallback out = this.target;
        // When isCancelled() is true, only task kind 1 is posted, and msg is not shown. Otherwise kind 0 is
        // posted and CAPTURE_FAILED is reported with msg, matching TranslateTask's failure path.
        if (alive) {
            PipelineListener out1 = (PipelineListener) out;
            AppExecutors.runOnMain(new UiMessageTask(out1, 1));
        } else {
            Throwable cause = null;
            PipelineError error = new PipelineError(PipelineError.Code.CAPTURE_FAILED, msg, cause);
            PipelineListener out1 = (PipelineListener) out;
            AppExecutors.runOnMain(new UiMessageTask(out1, 0));
            out1.service.pipeline.onFailure(out1.token, error);
        }
    }
}
