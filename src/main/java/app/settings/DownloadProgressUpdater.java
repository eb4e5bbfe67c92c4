/*
 * Refreshes one model row's percentage chip and progress bar from byte counts, doing nothing if
 * the page is detached or has no row for the model id.
 */
package app.settings;

import app.ui.StatusChip;

public final class DownloadProgressUpdater implements Runnable {
    public final DownloadProgressListener listener;
    public final String modelId;
    public final long totalBytes;
    public final long downloadedBytes;

    public DownloadProgressUpdater(DownloadProgressListener downloadProgressListener, String string, long l, long l2) {
        this.listener = downloadProgressListener;
        this.modelId = string;
        this.totalBytes = l;
        this.downloadedBytes = l2;
    }

    @Override
    public final void run() {
        ModelSettingsPanel.ModelRow modelRow;
        ModelSettingsPanel modelDownloadPage = listener.owner;
        if (!modelDownloadPage.attached || (modelRow = (ModelSettingsPanel.ModelRow) modelDownloadPage.holdersByModelId.get(modelId)) == null) {
            return;
        }
        long total = this.totalBytes;
        // Percent is downloaded*100/total capped at 100, so 50 of 200 bytes gives 25%; a total of
        // 0 or less shows 0%.
        modelRow.statusBanner.updateStatus(StatusChip.ChipStatus.ACCENT, (total > 0L ? (int) Math.min(100L, downloadedBytes * 100L / total) : 0) + "%");
        modelRow.progressHolder.removeAllViews();
        // The bar is rebuilt on each call, and its maximum is at least 1, so a zero total still
        // gives a non-empty range.
        modelRow.progressHolder.addView(modelDownloadPage.layoutBuilder.createProgressBar(downloadedBytes, Math.max(1L, total)));
    }
}
