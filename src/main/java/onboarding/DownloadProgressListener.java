/*
 * Reports one model entry's download progress to the onboarding screen as a percentage of a whole
 * batch, so several entries downloaded in turn share one progress bar. completedBytes is what
 * earlier entries already added, and totalBytes is the batch total.
 */
package onboarding;

import java.io.File;

import app.concurrent.AppExecutors;
import app.ui3.DownloadProgressRunnable;

import com.velvevex.model.ModelManager;

public final class DownloadProgressListener implements ModelManager.DownloadListener {
    /**
     * One-element array used as a mutable holder for the time of the last UI update;
     * OnboardingTask creates a fresh one for each entry.
     */
    public final long[] lastUpdateTime;
    /**
     * Must be at least 1, because progress divides by it; OnboardingTask clamps it with
     * Math.max(1, ...).
     */
    public final long totalBytes;
    public final long completedBytes;
    public final OnboardingPage screen;

    public DownloadProgressListener(OnboardingPage screen, long[] lastUpdateTime, long totalBytes, long completedBytes) {
        this.screen = screen;
        this.lastUpdateTime = lastUpdateTime;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
    }

    @Override
    public final void onCompleted(String name, File file) {
    }

    @Override
    public final void onProgress(String name, long downloaded, long total) {
        long now = System.currentTimeMillis();
        // Throttle UI updates to one per 120 ms, except for the final one.
        if (now - this.lastUpdateTime[0] < 120L && downloaded < total) {
            return;
        }
        this.lastUpdateTime[0] = now;
        // Example: totalBytes 200, completedBytes 50, downloaded 30 gives 80 bytes, and 80 * 100 /
        // 200 = 40 percent. Both the byte count and the percentage are capped so an entry that
        // grows past its listed size cannot push the bar over 100.
        long currentCompletedBytes = this.completedBytes + downloaded;
        long cappedCompletedBytes = Math.min(this.totalBytes, currentCompletedBytes);
        int progress = (int)Math.min(100L, cappedCompletedBytes * 100L / this.totalBytes);
        long totalSize = this.totalBytes;
        AppExecutors.runOnMain(new DownloadProgressRunnable(this, progress, cappedCompletedBytes, totalSize, 1));
    }

    @Override
    public final void onVerifying(String name) {
        // Verification is reported to the main thread as a TargetRunnable with code 10 and this
        // listener.
        AppExecutors.runOnMain(new app.task.TargetRunnable(10, this));
    }
}
