package support;

import com.velvevex.MainActivity;
import com.velvevex.update.UpdateClient;

import app.concurrent.AppExecutors;
import app.settings.OcrSettingsPanel;
import app.settings.SettingSetter;
import app.settings.SettingsPage;
import app.ui2.DispatchRunnable;

import java.util.function.Consumer;

/**
 * A value handed over by a switch or an update check, chosen by kind: 0 a release found by the
 * launch check, shown on the settings tab if it exists; 1 a release found by the manual check of
 * the about page; 4 the recognition panel's ignore-system-bars switch. Releases may arrive on a
 * worker thread, so they are handed on through the main thread.
 */
public final class SwitchListener implements Consumer {
    public final int kind;
    public final Object target;

    public SwitchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0:
                if (((MainActivity) target).screens[1] instanceof SettingsPage page) {
                    AppExecutors.runOnMain(new DispatchRunnable(19, page, (UpdateClient.Release) value));
                }
                break;
            case 1:
                AppExecutors.runOnMain(new DispatchRunnable(14, target, (UpdateClient.Release) value));
                break;
            default: {
                OcrSettingsPanel panel = (OcrSettingsPanel) target;
                if (!panel.suppressSeekCallback) {
                    panel.updateAppSettings(new SettingSetter((Boolean) value, 1));
                }
                break;
            }
        }
    }
}
