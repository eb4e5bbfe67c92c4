package app.settings;

import android.widget.Switch;

import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;

/**
 * Copies status strings into the settings page rows and does nothing once the page is inactive.
 */
public final class SettingsRefresher implements Runnable {
    public final SettingsPage settingsPage;
    public final int section;
    public final String deviceInfo;
    public final String appVersion;
    public final String engineVersion;
    public final String modelVersion;
    public final String ocrVersion;
    public final String ballVersion;

    public SettingsRefresher(SettingsPage settingsPage, int section, String deviceInfo,
            String appVersion, String engineVersion, String modelVersion,
            String ocrVersion, String ballVersion) {
        this.settingsPage = settingsPage;
        this.section = section;
        this.deviceInfo = deviceInfo;
        this.appVersion = appVersion;
        this.engineVersion = engineVersion;
        this.modelVersion = modelVersion;
        this.ocrVersion = ocrVersion;
        this.ballVersion = ballVersion;
    }

    @Override
    public final void run() {
        SettingsPage settingsPage = this.settingsPage;
        if (!settingsPage.active) return;
        // section indexes the selector items, which are in THEME_MODES order: system, light, dark.
        settingsPage.themeSelector.selectIndex(this.section, false, false);
        // The field names do not match the rows. The mapping is by position: deviceInfo goes to
        // the service row, appVersion to display, and so on down to cache.
        SettingsPage.setTextIfPresent(settingsPage.keyStatus, this.deviceInfo);
        SettingsPage.setTextIfPresent(settingsPage.displayStatus, this.appVersion);
        SettingsPage.setTextIfPresent(settingsPage.ballStatus, this.engineVersion);
        SettingsPage.setTextIfPresent(settingsPage.recognitionStatus, this.modelVersion);
        SettingsPage.setTextIfPresent(settingsPage.modelStatus, this.ocrVersion);
        SettingsPage.setTextIfPresent(settingsPage.cacheStatus, this.ballVersion);
        SettingsPage.setTextIfPresent(settingsPage.aboutStatus, "v1.0.1");
        settingsPage.applyUpdateRelease(AppUpdatePrompt.cachedRelease());
        Switch usageSwitch = settingsPage.usageStatsSwitch;
        if (usageSwitch == null) return;
        boolean enabled = UsageStatsClient.enabled();
        // The switch is only touched when it disagrees with the stored state.
        if (usageSwitch.isChecked() == enabled) return;
        // The flag is raised only around setChecked and is cleared in finally, even if setChecked
        // throws.
        settingsPage.suppressSwitchListener = true;
        try {
            usageSwitch.setChecked(enabled);
        } finally {
            settingsPage.suppressSwitchListener = false;
        }
    }
}
