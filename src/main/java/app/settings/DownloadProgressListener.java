/*
 * Relays one manifest entry's download events from ModelManager to the main thread. Each callback
 * wraps its data in a runnable bound to this listener and the panel it holds. The only state it
 * keeps is the last progress time, which is used to thin out progress events. A failure's message
 * is built on the calling thread before it is posted.
 */
package app.settings;

import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import app.concurrent.AppExecutors;

import java.io.File;

/**
 * One instance per entry. Each ModelManager callback is turned into a runnable and posted via
 * AppExecutors.runOnMain.
 */
public final class DownloadProgressListener implements ModelManager.DownloadListener {

    public final ModelSettingsPanel owner;
    public final ModelManifest.ModelEntry entry;
    /**
     * Starts at 0, so the first progress event always passes the throttle, because the current
     * time is far larger than 120.
     */
    public long lastProgressTime = 0L;

    public DownloadProgressListener(ModelSettingsPanel owner, ModelManifest.ModelEntry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    // Throttle progress updates to one per 120 ms unless the download has reached its total.
    @Override public void onProgress(String modelId, long downloadedBytes, long totalBytes) {
        long now = System.currentTimeMillis();
        // Example: the last post was at 1000 ms and now is 1080 ms with 50 of 100 bytes, so the
        // event is dropped; at 100 of 100 bytes it is posted however soon it comes.
        if (now - lastProgressTime < 120L && downloadedBytes < totalBytes) return;
        lastProgressTime = now;
        AppExecutors.runOnMain(new DownloadProgressUpdater(this, modelId, totalBytes, downloadedBytes));
    }

    @Override public void onVerifying(String modelId) {
        AppExecutors.runOnMain(new DownloadStatusUpdater(this, modelId, 0));
    }

    @Override public void onCompleted(String modelId, File outputDir) {
        AppExecutors.runOnMain(new app.task.ThreeArgRunnable(this, modelId, entry, 13));
    }

    @Override public void onFailed(String modelId, Exception error) {
        // The text is built here, so the runnable gets a finished string rather than the
        // exception.
        String msg = ModelSettingsPanel.downloadErrorMessage(error);
        AppExecutors.runOnMain(new app.task.ThreeArgRunnable(this, modelId, msg, 14));
    }

    @Override public void onCancelled(String modelId) {
        AppExecutors.runOnMain(new DownloadStatusUpdater(this, modelId, 1));
    }
}
