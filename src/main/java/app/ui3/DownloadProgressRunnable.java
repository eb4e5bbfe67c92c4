/*
 * Carries one download-progress report (percent, bytes downloaded and total bytes) and, when run,
 * shows it on either the home page or the onboarding page. It rewrites the page's status text as
 * "下载中 N% · size / size" and swaps in a freshly built progress bar. Type 0 reaches the HomePage
 * through its ProgressListener's p field; any other type casts the listener to
 * DownloadProgressListener and uses its screen. Each branch drops the report if the page is
 * destroyed or its download flag is already cleared.
 */
package app.ui3;

import com.velvevex.model.ModelManager;

import java.util.Locale;

import app.settings.SettingsPage;

import onboarding.DownloadProgressListener;
import onboarding.OnboardingPage;

/**
 * 下载进度 UI 更新任务（HomePage / OnboardingPage）。
 */
public final class DownloadProgressRunnable implements Runnable {
    public final ModelManager.DownloadListener listener;
    public final int percent;
    public final long downloaded;
    public final long total;
    public final int type;

    /**
     * Only type 0 is named; every other value falls to the onboarding branch.
     */
    private static final int T_HOME       = 0;

    public DownloadProgressRunnable(ModelManager.DownloadListener listener, int percent,
                                    long downloaded, long total, int type) {
        this.type = type;
        this.listener = listener;
        this.percent = percent;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public void run() {
        switch (type) {
            case T_HOME: {
                // The cast throws ClassCastException if a type-0 task was built with a listener
                // that is not a HomePage.ProgressListener.
                HomePage host = ((HomePage.ProgressListener) listener).p;
                // Reports that arrive after the download flag is cleared or the page is torn down
                // are dropped, so a late report cannot overwrite the final state.
                if (host.destroyed || !host.downloading.get()) return;
                // Locale.ROOT keeps the percent digits ASCII whatever the device locale; percent
                // 42 renders as "下载中 42% · " followed by the two formatted sizes.
                host.jaPackStatus.setText(String.format(Locale.ROOT, "下载中 %d%% · %s / %s",
                        percent,
                        SettingsPage.formatSize(downloaded),
                        SettingsPage.formatSize(total)));
                // Clearing first means each report leaves exactly one progress bar in the
                // container rather than stacking a new one per update.
                host.jaProgressContainer.removeAllViews();
                host.jaProgressContainer.addView(
                        host.ui.createProgressBar(downloaded, total));
                break;
            }
            default: {
                // OnboardingPage
                OnboardingPage host = ((DownloadProgressListener) listener).screen;
                if (host.destroyed || !host.downloadActive.get()) return;
                host.jaPackMissing.setText(String.format(Locale.ROOT,
                        "下载中 %d%% · %s / %s",
                        percent,
                        SettingsPage.formatSize(downloaded),
                        SettingsPage.formatSize(total)));
                host.jaPackContainer.removeAllViews();
                host.jaPackContainer.addView(host.ui.createProgressBar(downloaded, total));
                break;
            }
        }
    }
}
