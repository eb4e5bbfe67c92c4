package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared executors: io for disk, database and model work, network for provider,
 * update and download requests, and runOnMain for handing results back to the main thread.
 * Both pools grow on demand and use daemon threads, so a long download never holds up a
 * database read.
 */
public final class AppExecutors {
    public static final ExecutorService io = Executors.newCachedThreadPool(named("app-io"));
    public static final ExecutorService network = Executors.newCachedThreadPool(named("app-net"));

    private AppExecutors() {}

    /** Posts the task to the main thread's queue, also when called from the main thread. */
    public static void runOnMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Daemon threads named prefix-1, prefix-2, ... (also the translate service's pools). */
    public static ThreadFactory named(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
