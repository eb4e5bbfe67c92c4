/*
 * Moves model lists, saved settings and imported files between background executors and the pages'
 * main-thread state, with kind choosing the step and the three untyped slots a, b and c holding
 * its arguments. The fetch kinds 4 and 8 call fetchModels, then post a fresh instance with the
 * same target, base URL and key, now carrying the result, to the main thread. In the shown steps
 * page fields are written only from those main-thread kinds. Kind 3 writes the settings and API
 * key, then posts ActionRunnable kind 4 to the owner. The refresh kinds clear the cached list and
 * its key before fetching again.
 */
package app.history;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.velvevex.App;
import com.velvevex.R;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.TranslateStyle;
import com.velvevex.data.HistoryBubbleEntity;
import com.velvevex.data.HistoryPageWithBubbles;
import com.velvevex.model.ModelManifest;

import app.concurrent.AppExecutors;
import app.settings.ActionRunnable;
import app.settings.ImportFailureNotifier;
import app.settings.ModelEntryAction;
import app.settings.ModelSettingsPanel;
import app.settings.ProviderSettingsController;
import app.translate.ChatTranslationClient;
import app.ui.StatusChip;
import onboarding.OnboardingPage;

import java.util.Collections;
import java.util.List;

/**
 * Steps that carry a result back to a page, chosen by kind: 1 binds a loaded history page to its
 * detail panel; 4 (onboarding) and 8 (provider settings) fetch the provider's model list on the
 * network executor and hand it to 2 and 7 on the main thread, which open the model picker;
 * 5 and 9 are the picker's refresh row; 6 imports a model file from a picked document. The
 * four-argument form saves the provider settings and the API key.
 */
public final class ConfirmListener implements Runnable {
    public final Object target;
    /**
     * Meaning depends on kind: kind 1 takes page, bubbles and bitmap; kind 3 takes app, config and
     * style; the fetch kinds take client or result, base URL and API key; the refresh kinds take
     * the dialog holder, base URL and API key; kind 6 takes app, model entry and document URI.
     */
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public ConfirmListener(Object target, Object a, Object b, Object c, int kind) {
        this.target = target;
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    /** Saves config and style as the provider settings (on the io executor). */
    public ConfirmListener(ProviderSettingsController owner, App app, ProviderConfig config, TranslateStyle style) {
        // Kind 3 is fixed here, so callers cannot pick a different step for these argument types.
        this(owner, app, config, style, 3);
    }

    @Override
    public void run() {
        // Any kind other than 1 to 8 lands in default and is run as the provider-settings refresh,
        // casting target to ProviderSettingsController.
        switch (kind) {
            case 1: {
                HistoryDetailPanel panel = (HistoryDetailPanel) target;
                if (!panel.disposed) {
                    panel.bind((HistoryPageWithBubbles) a, (List<HistoryBubbleEntity>) b, (Bitmap) c);
                }
                break;
            }
            case 2: {
                OnboardingPage page = (OnboardingPage) target;
                ChatTranslationClient.ModelListResult result = (ChatTranslationClient.ModelListResult) a;
                String baseUrl = (String) b;
                String apiKey = (String) c;
                // The flag and button are reset before the destroyed check, so a page that comes
                // back never shows a fetch stuck in progress.
                page.fetchingModels = false;
                page.fetchModelsButton.setEnabled(true);
                page.fetchModelsButton.setText(R.string.settings_fetch_models);
                if (page.destroyed) return;
                if (result.success) {
                    page.modelNames = result.models;
                    // The same key OnboardingTask 6 compares before reusing the list.
                    page.statusText = baseUrl + "|" + apiKey.hashCode();
                    page.showModelPicker(baseUrl, apiKey, result.models);
                } else {
                    page.testResult.setVisibility(View.VISIBLE);
                    page.testResult.updateStatus(StatusChip.ChipStatus.ERROR, page.describeError(result.error));
                    page.testResult.applyStyle();
                }
                break;
            }
            case 3: {
                ProviderSettingsController owner = (ProviderSettingsController) target;
                App app = (App) a;
                ProviderConfig config = (ProviderConfig) b;
                // A missing settings store or secure store only skips its own writes; the
                // ActionRunnable is still posted either way.
                if (app.settings != null) {
                    app.settings.setProviderName(config.name);
                    app.settings.setBaseUrl(config.baseUrl);
                    app.settings.setModel(config.model);
                    app.settings.setTemperature(config.temperature);
                    app.settings.setTranslateStyle((TranslateStyle) c);
                }
                if (app.secureStore != null) {
                    app.secureStore.putApiKey(config.apiKey);
                }
                AppExecutors.runOnMain(new ActionRunnable(owner, 4));
                break;
            }
            case 4:
            case 8: {
                ChatTranslationClient client = (ChatTranslationClient) a;
                String baseUrl = (String) b;
                String apiKey = (String) c;
                ChatTranslationClient.ModelListResult result = client.fetchModels(baseUrl, apiKey);
                // Worked mapping: kind 4 posts kind 2 to the onboarding page, and kind 8 posts
                // kind 7 to the provider settings controller.
                AppExecutors.runOnMain(new ConfirmListener(target, result, baseUrl, apiKey, kind == 4 ? 2 : 7));
                break;
            }
            case 5: {
                OnboardingPage page = (OnboardingPage) target;
                // The old picker is closed first so the fresh fetch can open a new one in its
                // place.
                dismiss((Dialog[]) a);
                // A refresh always asks the provider again.
                page.modelNames = Collections.emptyList();
                page.statusText = "";
                page.fetchModels((String) b, (String) c);
                break;
            }
            case 6: {
                ModelSettingsPanel panel = (ModelSettingsPanel) target;
                App app = (App) a;
                ModelManifest.ModelEntry entry = (ModelManifest.ModelEntry) b;
                try {
                    // Success posts ModelEntryAction kind 1 and any Throwable posts
                    // ImportFailureNotifier kind 0, both on the main thread, so the panel hears
                    // exactly one outcome.
                    app.modelManager.importFromUri(app, entry.id, (Uri) c);
                    AppExecutors.runOnMain(new ModelEntryAction(panel, entry, 1));
                } catch (Throwable t) {
                    AppExecutors.runOnMain(new ImportFailureNotifier(panel, t, 0));
                }
                break;
            }
            case 7: {
                ProviderSettingsController owner = (ProviderSettingsController) target;
                ChatTranslationClient.ModelListResult result = (ChatTranslationClient.ModelListResult) a;
                String baseUrl = (String) b;
                String apiKey = (String) c;
                owner.fetching = false;
                owner.fetchButton.setEnabled(true);
                owner.fetchButton.setText(R.string.settings_fetch_models);
                // Same order as kind 2: the button is reset even when the controller is no longer
                // active, and only the list and picker are skipped.
                if (!owner.active) return;
                if (result.success) {
                    owner.modelItems = result.models;
                    // The key for this base URL and API key is stored next to the list, tying the
                    // cached names to the credentials that fetched them.
                    owner.modelItemsKey = ProviderSettingsController.cacheKey(baseUrl, apiKey);
                    owner.showModelPicker(baseUrl, apiKey, result.models);
                } else {
                    owner.showStatus(StatusChip.ChipStatus.ERROR, owner.errorMessage(result.error));
                    owner.statusChip.applyStyle();
                }
                break;
            }
            default: {
                ProviderSettingsController owner = (ProviderSettingsController) target;
                dismiss((Dialog[]) a);
                // Clearing both the list and its key means no later comparison can match, so
                // fetchModels asks the provider again.
                owner.modelItems = Collections.emptyList();
                owner.modelItemsKey = "";
                owner.fetchModels((String) b, (String) c);
                break;
            }
        }
    }

    /** Closes the model picker whose dialog the one-element holder keeps (also ThreeArgRunnable's pickers). */
    public static void dismiss(Dialog[] sheetRef) {
        // An empty holder or an already closed dialog is skipped, so dismissing twice is harmless.
        if (sheetRef[0] != null && sheetRef[0].isShowing()) {
            sheetRef[0].dismiss();
        }
    }
}
