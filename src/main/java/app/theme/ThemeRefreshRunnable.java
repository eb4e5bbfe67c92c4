/*
 * Main-thread step after the settings tab saved a theme mode (ThemeModeApplier): keeps the theme
 * selector on the chosen item and applies the mode to the activity at once. The activity is
 * recreated when the mode changes its night bits; attachBaseContext then reads
 * MainActivity.appliedTheme, and the settings tab comes back as the selected tab.
 */
package app.theme;

import com.velvevex.MainActivity;

import app.settings.SettingsPage;
import app.ui.LayoutHelper;

public final class ThemeRefreshRunnable implements Runnable {
    public final SettingsPage page;
    public final int index;

    public ThemeRefreshRunnable(SettingsPage page, int index, int kind) {
        this.page = page;
        this.index = index;
    }

    @Override
    public final void run() {
        if (page.active) {
            page.themeSelector.selectIndex(index, false, false);
        }
        MainActivity activity = (MainActivity) page.host;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String theme = SettingsPage.THEME_MODES[index];
        // The night bits the mode gives on top of the device's own configuration ("system" keeps
        // them), compared with what the activity shows now.
        int deviceMode = activity.getApplicationContext().getResources().getConfiguration().uiMode;
        int targetMode = LayoutHelper.applyThemeMode(deviceMode, theme);
        int currentMode = activity.getResources().getConfiguration().uiMode;
        MainActivity.appliedTheme = theme;
        if (targetMode != currentMode) {
            activity.recreate();
        }
    }
}
