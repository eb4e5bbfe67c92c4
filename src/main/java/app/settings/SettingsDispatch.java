/*
 * Applies a settings Consumer to app.settings; updateSettings on the bubble page queues it on the
 * background executor. In every mode the consumer runs only when settings is non-null, so an
 * update made before settings exist is dropped without notice. The app itself must be non-null.
 */
package app.settings;

import com.velvevex.App;

import java.util.function.Consumer;

public final class SettingsDispatch implements Runnable {
    public final int mode;
    public final App app;
    public final Consumer consumer;

    public SettingsDispatch(App app, Consumer consumer, int mode) {
        this.mode = mode;
        this.app = app;
        this.consumer = consumer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (app.settings != null) consumer.accept(app.settings);
                break;
            default:
                if (app.settings != null) consumer.accept(app.settings);
                break;
        }
    }
}
