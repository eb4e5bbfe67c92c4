package app.settings;

import app.ui.StatusChip;

public final class DownloadProgressUpdater implements Runnable {
    public final DownloadProgressListener page;
    public final String modelId;
    public final long downloadedBytes;
    public final long totalBytes;

    public DownloadProgressUpdater(DownloadProgressListener downloadProgressListener, String string, long l, long l2) {
        this.page = downloadProgressListener;
        this.modelId = string;
        this.downloadedBytes = l;
        this.totalBytes = l2;
    }

    @Override
    public final void run() {
        ModelSettingsPanel.ModelRow modelRow;
        ModelSettingsPanel modelDownloadPage = page.owner;
        // Progress for a detached page or a row removed by a rebuild is dropped.
        if (!modelDownloadPage.attached || (modelRow = (ModelSettingsPanel.ModelRow) modelDownloadPage.holdersByModelId.get(modelId)) == null) {
            return;
        }
        long downloadedBytesx = this.downloadedBytes;
        modelRow.statusBanner.updateStatus(StatusChip.ChipStatus.ACCENT, (downloadedBytesx > 0L ? (int) Math.min(100L, totalBytes * 100L / downloadedBytesx) : 0) + "%");
        // The old bar is replaced each update instead of being adjusted in place.
        modelRow.progressHolder.removeAllViews();
        // The second argument is at least 1, so it is never zero.
        modelRow.progressHolder.addView(modelDownloadPage.layoutBuilder.createProgressBar(totalBytes, Math.max(1L, downloadedBytesx)));
    }
}
