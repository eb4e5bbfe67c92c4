/*
 * Maps a settings row's kind to its action. Kinds 0 to 5 and the default open named sections on
 * the settings page. Kind 6 starts a manual update check, whose release callback is an
 * ActionConsumer of kind 1 that calls applyUpdateRelease.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.update.AppUpdatePrompt;

public final class SettingsRowClick implements Runnable {
    public final int kind;
    public final SettingsPage host;

    public SettingsRowClick(SettingsPage host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.host.openSection("provider");
                return;
            case 1:
                this.host.openSection("style");
                return;
            case 2:
                this.host.openSection("ball");
                return;
            case 3:
                this.host.openSection("ocr");
                return;
            case 4:
                this.host.openSection("models");
                return;
            case 5:
                this.host.openSection("cache");
                return;
            case 6:
                SettingsPage page = this.host;
                App app = App.instance;
                // Without an App instance or loaded settings the check is skipped silently. The
                // page's host must be a MainActivity for the cast.
                if (app != null && app.settings != null) {
                    MainActivity activity = (MainActivity) page.host;
                    AppUpdatePrompt.checkManually(
                            activity, page.builder, app.updateClient, app.settings,
                            new ActionConsumer(page, 1));
                    return;
                }
                return;
            // Any kind above 6, and any negative kind, opens the about section.
            default:
                this.host.openSection("about");
                return;
        }
    }
}
