package app.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cancellation token of one capture request (kind 7). callbacks holds what runs on cancel
 * (null once cancelled; CapturePipeline.cancelActiveRequest does the cancelling); the pipeline
 * stages poll it with isCancelled() and throwIfCancelled(), and onCancel() chains the chat
 * client's cancel to it.
 */
public final class CancelToken {
    public AtomicBoolean cancelled;
    public Object lock;
    public List<Runnable> callbacks;

    public CancelToken(int kind) {
        this.cancelled = new AtomicBoolean(false);
        this.lock = new Object();
        this.callbacks = new ArrayList<Runnable>();
    }

    /** Whether the request was cancelled. */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /** Throws CancellationException once the request was cancelled. */
    public final void throwIfCancelled() {
        if (isCancelled()) {
            throw new CancellationException("Request cancelled");
        }
    }

    /** Runs callback on cancel, or at once when the request is already cancelled. */
    public final void onCancel(Runnable callback) {
        synchronized (lock) {
            if (callbacks != null) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }
}
