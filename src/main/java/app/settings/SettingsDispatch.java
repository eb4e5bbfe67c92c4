/*
 * Applies a settings Consumer to app.settings; updateSettings on the bubble page queues it on the
 * background executor. In every mode the consumer runs only when settings is non-null, so an
 * update made before settings exist is dropped without notice. The app itself must be non-null.
 */
package app.settings;

import android.content.Intent;

import com.velvevex.App;
import com.velvevex.service.TranslateService;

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
        // A running service re-reads the settings (overlay style, ball, recognition timing), so
        // the change is applied at once rather than on its next start.
        if (app.settings != null && TranslateService.STATE.running) {
            Intent reload = new Intent(app, TranslateService.class).setAction(TranslateService.ACTION_RELOAD_SETTINGS);
            try {
                app.startService(reload);
            } catch (IllegalStateException ignored) {
                // Background start refused; the service reads the settings when it next starts.
            }
        }
    }
}
