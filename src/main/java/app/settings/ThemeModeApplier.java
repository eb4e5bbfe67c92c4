/*
 * Saves the chosen theme mode string, then asks the main thread to refresh the settings page
 * through ThemeRefreshRunnable kind 1, passing the selected index. The save is skipped when app or
 * its settings are missing, but the refresh is still posted.
 */
package app.settings;

import com.velvevex.App;
import app.theme.ThemeRefreshRunnable;
import app.concurrent.AppExecutors;

public final class ThemeModeApplier implements Runnable {
    public final SettingsPage settingsPage;
    public final App app;
    public final String themeMode;
    public final int index;

    public ThemeModeApplier(SettingsPage settingsPage, App app, String themeMode, int index) {
        this.settingsPage = settingsPage;
        this.app = app;
        this.themeMode = themeMode;
        this.index = index;
    }

    @Override
    public final void run() {
        SettingsPage self = this.settingsPage;
        App a = this.app;
        String mode = this.themeMode;
        int pos = this.index;
        if (a != null && a.settings != null) {
            a.settings.setThemeMode(mode);
        }
        AppExecutors.runOnMain(new ThemeRefreshRunnable(self, pos, 1));
    }
}
