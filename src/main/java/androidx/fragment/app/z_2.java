package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's cancellation token of one capture request (kind 7; not an androidx class). b holds the
 * cancelled flag, c the lock and d the callbacks to run on cancel (null once cancelled;
 * CapturePipeline.cancelActiveRequest does the cancelling); the pipeline stages poll it with i()
 * and m(), and l() chains the chat client's cancel to it.
 */
public final class z_2 {
    public Object b;
    public Object c;
    public Object d;

    public z_2(int kind) {
        this.b = new AtomicBoolean(false);
        this.c = new Object();
        this.d = new ArrayList<Runnable>();
    }

    /** Whether the request was cancelled. */
    public final boolean i() {
        return ((AtomicBoolean) b).get();
    }

    /** Throws CancellationException once the request was cancelled. */
    public final void m() {
        if (i()) {
            throw new CancellationException("Request cancelled");
        }
    }

    /** Runs callback on cancel, or at once when the request is already cancelled. */
    public final void l(Runnable callback) {
        synchronized (c) {
            if (d != null) {
                ((List<Runnable>) d).add(callback);
                return;
            }
        }
        callback.run();
    }
}
