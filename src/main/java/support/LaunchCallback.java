package support;

import com.velvevex.MainActivity;

import app.concurrent.AppExecutors;

import java.util.function.BiConsumer;

/**
 * Runs when App start-up finishes (successfully or not, on the start-up thread) and routes the
 * launch screen on the main thread, unless the activity is already going away.
 */
public final class LaunchCallback implements BiConsumer<Object, Throwable>, Runnable {
    public final MainActivity activity;

    public LaunchCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object result, Throwable error) {
        AppExecutors.runOnMain(this);
    }

    @Override
    public void run() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.applyThemeAndRoute();
        }
    }
}
