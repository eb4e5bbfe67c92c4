/*
 * Each instance carries three untyped arguments and a kind; run casts them to the types that kind
 * expects and performs that one step. The steps that do blocking work (4, 9, 10, 17, 19) post
 * their view changes to the main thread through AppExecutors.runOnMain, using ModelEntryAction,
 * ModelSettingsAction, DispatchRunnable or page::loadData. Step 12 posts a kind 14 instance of
 * this class for failures its listener does not report. Kinds 13 and 14 share a panel's
 * activeDownloadIds and pendingByModelId maps, where 14 leaves an error message for the row.
 */
package app.task;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.concurrent.AppExecutors;
import app.concurrent.CancelToken;
import app.history.ConfirmListener;
import app.history.HistoryPage;
import app.norlalia.OnnxRuntimeHelper;
import app.settings.DownloadProgressListener;
import app.settings.ModelEntryAction;
import app.settings.ModelSettingsAction;
import app.settings.ModelSettingsPanel;
import app.settings.OcrSettingsPanel;
import app.settings.ProviderSettingsController;
import app.translate.ChatTranslationClient;
import app.translate2.TranslationPipeline;
import app.ui.MotionUtils;
import app.ui.StatusChip;
import app.ui2.DispatchRunnable;
import onboarding.OnboardingPage;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.data.HistoryPageEntity;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * The app's three-argument steps, chosen by kind: 4 deletes a history
 * page, 5 saves the onboarding provider fields, 6 and 18 pick a model from the model sheet
 * (onboarding, provider settings), 9 deletes a model, 10 saves the model mirror, 12 downloads a
 * model, 13 and 14 end a model download, 15 shows the device benchmark, 16 saves the app
 * whitelist, 17 tests the provider connection, 19 re-translates one bubble of the overlay. Each
 * runs on the thread its caller hands it to.
 */
public final class ThreeArgRunnable implements Runnable {
    /**
     * The meaning and runtime type of first, second and third depend on kind, so a mismatched
     * argument fails with ClassCastException inside run.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public ThreeArgRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A kind with no case falls out of the switch and does nothing.
        switch (kind) {
            case 4: {
                HistoryPage page = (HistoryPage) first;
                App app = (App) second;
                HistoryPageEntity entry = (HistoryPageEntity) third;
                // Only RuntimeException is caught. The list reload and the failure toast both go
                // through runOnMain, so the page's views are touched only on the main thread.
                try {
                    // The page's bubbles go with it (the table cascades).
                    app.database.mangaDao().deleteHistoryPage(entry.pageId);
                    if (entry.thumbnailPath != null) {
                        File thumbnail = new File(entry.thumbnailPath);
                        // The result of delete is ignored. The cache entry is removed even when
                        // the file is already gone, so the old thumbnail is not shown again.
                        if (thumbnail.isFile()) thumbnail.delete();
                        HistoryPage.bitmapCache.remove(entry.thumbnailPath);
                    }
                    AppExecutors.runOnMain(page::loadData);
                } catch (RuntimeException e) {
                    AppExecutors.runOnMain(() -> Toast.makeText(page.ui.context, R.string.clear_failed, Toast.LENGTH_SHORT).show());
                }
                break;
            }
            case 5: {
                // Runs synchronously: onboarding waits for it before it completes.
                String url = (String) first;
                App app = App.instance;
                // With no App instance yet, none of the three values is saved.
                if (app == null) return;
                if (app.settings != null) {
                    // The URL is lowercased with Locale.ROOT before the substring test, so the
                    // match ignores case, as in a host written "Api.DeepSeek.Com". Any other URL
                    // gets the second, fixed name.
                    app.settings.setProviderName(url.toLowerCase(Locale.ROOT).contains("deepseek") ? "DeepSeek" : "\u81ea\u5b9a\u4e49\u63a5\u53e3");
                    app.settings.setBaseUrl(url);
                    app.settings.setModel((String) second);
                }
                // The key and the provider fields are saved independently, so either one can be
                // stored while the other store is still null.
                if (app.secureStore != null) {
                    app.secureStore.putApiKey((String) third);
                }
                break;
            }
            case 6: {
                OnboardingPage page = (OnboardingPage) first;
                String model = (String) second;
                page.modelInput.setText(model);
                // Puts the cursor after the picked name.
                page.modelInput.setSelection(model.length());
                // The third argument is the sheet's dialog holder, which is closed after the input
                // has been filled.
                ConfirmListener.dismiss((Dialog[]) third);
                break;
            }
            case 9: {
                ModelSettingsPanel panel = (ModelSettingsPanel) first;
                ModelManifest.ModelEntry entry = (ModelManifest.ModelEntry) third;
                ((App) second).modelManager.deleteModel(entry.id);
                AppExecutors.runOnMain(new ModelEntryAction(panel, entry, 6));
                break;
            }
            case 10: {
                ModelSettingsPanel panel = (ModelSettingsPanel) first;
                App app = (App) second;
                String url = (String) third;
                // The mirror is saved first, and the manifest is then rebuilt from the same URL so
                // that model URLs follow it. The manager is skipped while start-up has not built
                // it.
                app.settings.setModelMirrorBaseUrl(url);
                if (app.modelManager != null) app.modelManager.setManifest(ModelManifest.defaultManifest(url));
                AppExecutors.runOnMain(new ModelSettingsAction(panel, 3));
                break;
            }
            case 12: {
                ModelSettingsPanel panel = (ModelSettingsPanel) first;
                ModelManifest.ModelEntry entry = (ModelManifest.ModelEntry) third;
                // A new listener is made for each download; it reports progress, completion and
                // the failures it handles itself.
                DownloadProgressListener listener = new DownloadProgressListener(panel, entry);
                try {
                    ((ModelManager) second).downloadEntry(entry, listener);
                } catch (Throwable t) {
                    // Cancellations and I/O failures have reached the listener already; anything
                    // else (an entry without URLs, …) ends the download as failed here.
                    if (!(t instanceof CancellationException || t instanceof IOException || t instanceof SecurityException)) {
                        // Posts a kind 14 step with the same argument order that case 14 reads:
                        // listener, model id and message.
                        AppExecutors.runOnMain(new ThreeArgRunnable(listener, entry.id, ModelSettingsPanel.downloadErrorMessage(t), 14));
                    }
                }
                break;
            }
            case 13: {
                DownloadProgressListener listener = (DownloadProgressListener) first;
                ModelSettingsPanel panel = listener.owner;
                String modelId = (String) second;
                // Removing the id from both maps marks the model as neither downloading nor
                // failed, so its row shows no error.
                panel.activeDownloadIds.remove(modelId);
                panel.pendingByModelId.remove(modelId);
                // The maps are updated even when the panel is detached; only the haptic feedback,
                // the message and the reload are skipped.
                if (panel.attached) {
                    MotionUtils.hapticClick(panel.rootView);
                    ((MainActivity) panel.host).showMessage(((ModelManifest.ModelEntry) third).name + " \u4e0b\u8f7d\u5b8c\u6210");
                    panel.loadManifest();
                }
                break;
            }
            case 14: {
                DownloadProgressListener listener = (DownloadProgressListener) first;
                ModelSettingsPanel panel = listener.owner;
                String modelId = (String) second;
                String message = (String) third;
                // The id stops counting as active whatever happens to the views below.
                panel.activeDownloadIds.remove(modelId);
                // The row shows the message and offers a retry.
                panel.pendingByModelId.put(modelId, message);
                if (panel.attached) {
                    ((MainActivity) panel.host).showMessage(message);
                    panel.loadManifest();
                }
                break;
            }
            case 15: {
                OcrSettingsPanel panel = (OcrSettingsPanel) first;
                OnnxRuntimeHelper.ProbeResult result = (OnnxRuntimeHelper.ProbeResult) second;
                // Cleared first, so the benchmark can run again even after the page was left.
                panel.hasPendingModels = false;
                // The flag is already cleared above; the views are left alone when states is
                // false.
                if (!panel.states) return;
                panel.countButton.setEnabled(true);
                panel.countButton.setText("\u8fd0\u884c\u8bbe\u5907\u57fa\u51c6\u6d4b\u8bd5");
                panel.statusView.setVisibility(View.VISIBLE);
                // valid marks a slow device (over 250 ms a run), where fast mode is the better choice.
                String text = third + " \u00b7 \u5e73\u5747 " + Math.round(result.value) + " ms"
                        + (result.valid ? " \u00b7 \u5efa\u8bae\u5f00\u542f\u6781\u901f\u6a21\u5f0f" : "");
                panel.statusView.updateStatus(result.valid ? StatusChip.ChipStatus.WARNING : StatusChip.ChipStatus.OK, text);
                break;
            }
            case 16: {
                // The whitelist dialog's Done: the checked apps become the whitelist.
                OcrSettingsPanel panel = (OcrSettingsPanel) first;
                List<OcrSettingsPanel.ProviderDraft> apps = (List<OcrSettingsPanel.ProviderDraft>) second;
                boolean[] checked = (boolean[]) third;
                Set<String> packages = new LinkedHashSet<>();
                // checked is indexed in parallel with apps, so flag i selects the baseUrl of entry
                // i. For entries a, b and c with flags true, false, true the set is {a, c}.
                // LinkedHashSet keeps list order and drops repeated entries.
                for (int i = 0; i < apps.size(); i++) {
                    if (checked[i]) packages.add(apps.get(i).baseUrl);
                }
                panel.updateAppSettings(settings -> settings.setWhitelistPackages(packages));
                if (panel.switchLabel != null) {
                    // The label shows the size of the set that was saved, so repeated entries
                    // count only once.
                    panel.switchLabel.setText(packages.size() + " \u4e2a\u5e94\u7528");
                }
                break;
            }
            case 17: {
                // The connection test blocks this thread. Its result goes to the main thread in
                // DispatchRunnable 18, with first passed on unchanged.
                ChatTranslationClient.ConnectionTestResult result = ((ChatTranslationClient) second).testConnection((ProviderConfig) third);
                AppExecutors.runOnMain(new DispatchRunnable(18, first, result));
                break;
            }
            case 18: {
                ProviderSettingsController page = (ProviderSettingsController) first;
                String model = (String) second;
                // Here the sheet closes before the input is filled, the reverse of case 6; either
                // way the picked model ends up in the input with the cursor after it.
                ConfirmListener.dismiss((Dialog[]) third);
                page.modelInput.setText(model);
                page.modelInput.setSelection(model.length());
                MotionUtils.hapticClick(page.root);
                break;
            }
            case 19: {
                TranslateService service = (TranslateService) first;
                TranslatedBubble bubble = (TranslatedBubble) third;
                try {
                    // No session or context given, as for a capture request: the pipeline's defaults.
                    TranslatedBubble translated = ((TranslationPipeline) second).translateSingleBubble(bubble, null, null, new CancelToken(7));
                    // Only the success path is posted to the main thread as DispatchRunnable 23.
                    AppExecutors.runOnMain(new DispatchRunnable(23, service, translated));
                } catch (ChatTranslationClient.TranslationException e) {
                    // Errors are passed to the service on the current thread, not posted.
                    service.onPipelineError(e.error);
                }
                break;
            }
        }
    }
}
