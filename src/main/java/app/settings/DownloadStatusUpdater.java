/*
 * Runs one of two status updates for a model download on its ModelSettingsPanel, chosen by kind.
 * Kind 0 changes the row's chip text, and any other kind treats the download as cancelled.
 */
package app.settings;

import com.velvevex.MainActivity;

import app.ui.StatusChip;

public final class DownloadStatusUpdater implements Runnable {
    public final int kind;
    public final DownloadProgressListener listener;
    public final String modelId;

    public DownloadStatusUpdater(DownloadProgressListener downloadProgressListener, String string, int kind) {
        this.kind = kind;
        this.listener = downloadProgressListener;
        this.modelId = string;
    }

    @Override
    public final void run() {
        ModelSettingsPanel modelDownloadPage = listener.owner;
        switch (kind) {
            case 0: {
                // Show that the downloaded file is being verified
                if (modelDownloadPage.attached) {
                    ModelSettingsPanel.ModelRow modelRow = (ModelSettingsPanel.ModelRow) modelDownloadPage.holdersByModelId.get(modelId);
                    if (modelRow != null) {
                        modelRow.statusBanner.updateStatus(StatusChip.ChipStatus.ACCENT, "SHA-256 \u6821\u9a8c\u4e2d\u2026");
                    }
                }
                return;
            }
            default: {
                // The id is dropped from activeDownloadIds before the attached check. The set is
                // therefore cleared even when the page is gone, and a later ModelListRenderer
                // pass, which reads activeDownloadIds, no longer marks the model as downloading.
                modelDownloadPage.activeDownloadIds.remove(modelId);
                if (!modelDownloadPage.attached) {
                    return;
                }
                ((MainActivity) modelDownloadPage.host).showMessage("\u5df2\u53d6\u6d88\uff0c\u5df2\u4e0b\u8f7d\u8fdb\u5ea6\u5df2\u4fdd\u7559");
                // The message and the loadManifest call run only while the page is still attached.
                modelDownloadPage.loadManifest();
                return;
            }
        }
    }
}
