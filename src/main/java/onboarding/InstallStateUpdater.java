/*
 * Main-thread update that shows whether the JA language pack is installed, using the install flag
 * and total size read by OnboardingTask code 3. When installed, the chip turns OK, the size is
 * shown, and the download button and progress area are disabled or hidden. Otherwise the chip is
 * neutral and the button offers a download again.
 */
package onboarding;

import android.view.View;

import app.settings.SettingsPage;
import app.ui.StatusChip;

import com.velvevex.R;

public final class InstallStateUpdater implements Runnable {
    public final OnboardingPage screen;
    public final boolean installed;
    public final long totalBytes;

    public InstallStateUpdater(OnboardingPage screen, boolean installed, long totalBytes) {
        this.screen = screen;
        this.installed = installed;
        this.totalBytes = totalBytes;
    }

    @Override
    public final void run() {
        OnboardingPage screen = this.screen;
        // Skipped while a download runs or after the screen is destroyed, so a late install check
        // cannot overwrite live progress text or touch views that are gone.
        if (!screen.destroyed && !screen.downloadActive.get()) {
            if (this.installed) {
                screen.jaPackStatus.updateStatus(StatusChip.ChipStatus.OK, screen.ui.context.getText(R.string.installed));
                // Shows the installed label followed by the total storage size, formatted by
                // SettingsPage.formatSize.
                screen.jaPackMissing.setText("已安装 · " + SettingsPage.formatSize(this.totalBytes));
                screen.downloadButton.setText(R.string.installed);
                screen.downloadButton.setEnabled(false);
                screen.jaPackContainer.setVisibility(View.GONE);
                screen.jaPackError.setVisibility(View.GONE);
            } else {
                // The not-installed branch leaves the progress container and error views as they
                // are.
                screen.jaPackStatus.updateStatus(StatusChip.ChipStatus.NEUTRAL, screen.ui.context.getText(R.string.not_installed));
                screen.jaPackMissing.setText(R.string.home_ja_pack_missing);
                screen.downloadButton.setText(R.string.onboarding_5_download);
                screen.downloadButton.setEnabled(true);
            }
        }
    }
}
