/*
 * Copies status values, gathered before construction, onto the settings page's views: the theme
 * selector position, each section's summary text, the version label, update info and the usage
 * stats switch. Because every value is captured up front, run only writes to views. Nothing is
 * touched once the page is inactive, so a late refresh after leaving the page does nothing.
 */
package app.settings;

import android.widget.Switch;

import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;

public final class SettingsRefresher implements Runnable {
    public final SettingsPage settingsPage;
    public final int themeIndex;
    public final String keyText;
    public final String displayText;
    public final String ballText;
    public final String recognitionText;
    public final String modelText;
    public final String cacheText;

    public SettingsRefresher(SettingsPage settingsPage, int themeIndex, String keyText,
            String displayText, String ballText, String recognitionText,
            String modelText, String cacheText) {
        this.settingsPage = settingsPage;
        this.themeIndex = themeIndex;
        this.keyText = keyText;
        this.displayText = displayText;
        this.ballText = ballText;
        this.recognitionText = recognitionText;
        this.modelText = modelText;
        this.cacheText = cacheText;
    }

    @Override
    public final void run() {
        SettingsPage settingsPage = this.settingsPage;
        if (!settingsPage.active) return;
        // themeIndex indexes the selector items, which are in THEME_MODES order: system, light, dark.
        settingsPage.themeSelector.selectIndex(this.themeIndex, false, false);
        SettingsPage.setTextIfPresent(settingsPage.keyStatus, this.keyText);
        SettingsPage.setTextIfPresent(settingsPage.displayStatus, this.displayText);
        SettingsPage.setTextIfPresent(settingsPage.ballStatus, this.ballText);
        SettingsPage.setTextIfPresent(settingsPage.recognitionStatus, this.recognitionText);
        SettingsPage.setTextIfPresent(settingsPage.modelStatus, this.modelText);
        SettingsPage.setTextIfPresent(settingsPage.cacheStatus, this.cacheText);
        SettingsPage.setTextIfPresent(settingsPage.aboutStatus, "v1.0.1");
        // The update row is refreshed from AppUpdatePrompt's cached release on every run.
        settingsPage.applyUpdateRelease(AppUpdatePrompt.cachedRelease());
        Switch usageSwitch = settingsPage.usageStatsSwitch;
        if (usageSwitch == null) return;
        boolean enabled = UsageStatsClient.enabled();
        // Returns early when the switch already matches, so no redundant change event is
        // triggered.
        if (usageSwitch.isChecked() == enabled) return;
        // The flag is raised around setChecked so the page's listener can tell this change from a
        // user toggle, and the finally block clears it even if setChecked throws, so later real
        // toggles are not taken for programmatic ones.
        settingsPage.suppressSwitchListener = true;
        try {
            usageSwitch.setChecked(enabled);
        } finally {
            settingsPage.suppressSwitchListener = false;
        }
    }
}
