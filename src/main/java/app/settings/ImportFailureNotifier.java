/*
 * Tells the user that a model import failed by showing, on the panel's host activity, a fixed
 * prefix followed by the throwable's message. Both kind values give the same result.
 */
package app.settings;

import com.velvevex.MainActivity;

public final class ImportFailureNotifier implements Runnable {
    public final int kind;
    public final ModelSettingsPanel settings;
    public final Throwable error;

    public ImportFailureNotifier(ModelSettingsPanel settings, Throwable error, int kind) {
        this.kind = kind;
        this.settings = settings;
        this.error = error;
    }

    @Override
    public final void run() {
        ModelSettingsPanel settings = this.settings;
        Throwable error = this.error;
        switch (this.kind) {
            case 0:
                // Skipped once the panel is detached, so a late failure shows nothing; when
                // attached, host is cast to MainActivity.
                if (settings.attached) {
                    String message = "\u5bfc\u5165\u5931\u8d25\uff1a" + error.getMessage();
                    ((MainActivity) settings.host).showMessage(message);
                }
                return;
            default:
                if (settings.attached) {
                    String message = "\u5bfc\u5165\u5931\u8d25\uff1a" + error.getMessage();
                    ((MainActivity) settings.host).showMessage(message);
                }
                return;
        }
    }
}
