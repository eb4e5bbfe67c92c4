/*
 * Gathers model data for ModelSettingsPanel and posts the result through AppExecutors.runOnMain.
 * Kind 0 collects the missing Japanese models and passes them to BatchActionRunner kind 1. Any
 * other kind reloads the manifest, records for each entry whether it is installed and what size it
 * has, then posts a ModelListRenderer with the total storage use and whether Japanese is ready.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;

import app.concurrent.AppExecutors;

import java.util.ArrayList;
import java.util.List;

public final class ModelRefreshTask implements Runnable {
    public final int kind;
    public final ModelSettingsPanel page;
    public final App app;

    public ModelRefreshTask(ModelSettingsPanel modelDownloadPage, App app, int kind) {
        this.kind = kind;
        this.page = modelDownloadPage;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ModelSettingsPanel modelDownloadPage = page;
                App app = this.app;
                List<ModelManifest.ModelEntry> missingModels = app.modelManager.getMissingModels(SourceLang.JA);
                AppExecutors.runOnMain(new BatchActionRunner(modelDownloadPage, missingModels, 1));
                return;
            default:
                ModelSettingsPanel modelDownloadPage2 = page;
                App app2 = this.app;
                ModelManager modelManager = app2.modelManager;
                // Without a model manager nothing is posted, so the page keeps its current list.
                if (modelManager == null) {
                    return;
                }
                // A null, blank or whitespace-only mirror URL selects the default manifest; with
                // no settings object the current manifest is kept.
                if (app2.settings != null) {
                    String modelMirrorBaseUrl = app2.settings.getModelMirrorBaseUrl();
                    if (modelMirrorBaseUrl == null || modelMirrorBaseUrl.trim().isEmpty()) {
                        modelManager.setManifest(ModelManifest.defaultManifest());
                    } else {
                        modelManager.setManifest(ModelManifest.defaultManifest(modelMirrorBaseUrl));
                    }
                }
                ModelManifest manifest = modelManager.getManifest();
                ArrayList arrayList = new ArrayList();
                for (ModelManifest.ModelEntry modelEntry : manifest.entries) {
                    boolean isModelInstalled = modelManager.isModelInstalled(modelEntry.id);
                    // Installed models report their size on disk, and others the size declared in
                    // the manifest.
                    arrayList.add(new ModelSettingsPanel.ModelItem(modelEntry, isModelInstalled, isModelInstalled ? modelManager.getInstalledSizeBytes(modelEntry.id) : modelEntry.sizeBytes));
                }
                AppExecutors.runOnMain(new ModelListRenderer(modelDownloadPage2, arrayList, modelManager.getTotalStorageBytes(), modelManager.isLanguageReady(SourceLang.JA, false)));
                return;
        }
    }
}
