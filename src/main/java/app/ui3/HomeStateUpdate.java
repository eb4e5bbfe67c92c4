/*
 * Applies one snapshot of home-page state, posted by UiTask's refresh, to the HomePage fields and
 * views, and does nothing once the page is destroyed. The flags are copied first so that
 * everything after them, including the prerequisite sheet, reads the new values. The two
 * selectors, the provider labels, the Japanese pack row and the start toggle are then brought in
 * line.
 */
package app.ui3;

import android.view.View;
import android.widget.TextView;

import app.settings.SettingsPage;
import app.ui.LayoutHelper;
import app.ui.MagicToggle;

import com.velvevex.R;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.service.TranslateService;

/**
 * 在主线程上把后台读取的状态写回主页。
 */
public final class HomeStateUpdate implements Runnable {
    public final HomePage homePage;
    /**
     * onboardingDone, apiKeyDone and deviceDone are stored into the page's onboardingDone,
     * keyConfigured and jaPackInstalled fields.
     */
    public final boolean onboardingDone, apiKeyDone, deviceDone;
    public final SourceLang langVal; public final TriggerMode modeVal;
    public final String subtitleStr;
    public final long installedBytes, missingBytes;

    public HomeStateUpdate(HomePage page, boolean onboardingDone, boolean apiKeyDone, boolean deviceDone,
                    SourceLang langVal, TriggerMode modeVal, String subtitleStr, long installedBytes, long missingBytes) {
        this.homePage = page; this.onboardingDone = onboardingDone; this.apiKeyDone = apiKeyDone; this.deviceDone = deviceDone;
        this.langVal = langVal; this.modeVal = modeVal; this.subtitleStr = subtitleStr;
        this.installedBytes = installedBytes; this.missingBytes = missingBytes;
    }

    @Override public final void run() {
        HomePage home = homePage;
        if (!home.destroyed) {
            home.onboardingDone = onboardingDone;
            home.keyConfigured = apiKeyDone;
            home.jaPackInstalled = deviceDone;
            home.sourceLang = langVal;
            home.triggerMode = modeVal;
            // A sheet opened before this refresh (the permission-fix intent) is rebuilt on the
            // fresh state.
            if (home.prereqDialog != null && home.prereqDialog.isShowing()) home.showPrereqSheet();

            // A language missing from SOURCE_LANGS falls back to index 0; the trigger mode below
            // does the same.
            int langIdx = 0;
            for (int i = 0; i < HomePage.SOURCE_LANGS.length; i++) {
                if (HomePage.SOURCE_LANGS[i] == langVal) { langIdx = i; break; }
            }
            // If langVal sits at index 2 of SOURCE_LANGS, entry 2 is selected. An unlisted value
            // selects entry 0 while the stored sourceLang keeps langVal.
            home.sourceLangSelector.selectIndex(langIdx, false, false);
            int modeIdx = 0;
            for (int i = 0; i < HomePage.TRIGGER_MODES.length; i++) {
                if (HomePage.TRIGGER_MODES[i] == home.triggerMode) { modeIdx = i; break; }
            }
            home.triggerModeSelector.selectIndex(modeIdx, false, false);

            // The hero subtitle and the provider row show the same label. It uses the secondary
            // colour when a key is configured and the warning colour otherwise.
            home.heroSubtitle.setText(subtitleStr);
            home.heroSubtitle.setTextColor(home.ui.color(apiKeyDone ? R.color.text_secondary : R.color.warning));

            home.providerValue.setText(subtitleStr);
            home.providerValue.setTextColor(home.ui.color(apiKeyDone ? R.color.text_secondary : R.color.warning));

            // While a download is in progress this whole block is skipped, so the pack status and
            // button keep whatever the download flow last set.
            if (!home.downloading.get()) {
                TextView status = home.jaPackStatus;
                TextView button = home.jaPackButton;
                LayoutHelper h = home.ui;
                if (deviceDone) {
                    // The installed size is shown only when it is positive; zero falls back to the
                    // plain ready string.
                    status.setText(installedBytes > 0 ? "已安装 · " + SettingsPage.formatSize(installedBytes) : h.context.getString(R.string.home_ja_pack_ready));
                    button.setText(R.string.home_ja_pack_ready);
                    button.setTextColor(h.color(R.color.text_secondary));
                    button.setBackground(h.withRipple(h.outlinedBackground(R.color.glass_surface, R.color.outline, R.dimen.radius_control)));
                    home.errorText.setVisibility(View.GONE);
                } else {
                    // Only the installed branch hides the error text; here it is left as it is. A
                    // non-empty errorMessage turns the button into a retry.
                    status.setText(missingBytes > 0 ? "未安装 · 约 " + SettingsPage.formatSize(missingBytes) : h.context.getString(R.string.home_ja_pack_missing));
                    button.setText(home.errorMessage.isEmpty() ? R.string.home_ja_pack_download : R.string.retry);
                    button.setTextColor(h.color(R.color.on_primary));
                    button.setBackground(h.withRipple(h.roundedBackground(R.color.primary, R.dimen.radius_control)));
                }
            }
            // A toggle left in STARTING by a start request is returned to IDLE when the service is
            // not reported running at refresh time.
            if (!TranslateService.STATE.running && home.statusToggle.getState() == MagicToggle.State.STARTING) {
                home.statusToggle.setState(MagicToggle.State.IDLE);
            }
        }
    }
}
