/*
 * Carries out one action of the provider settings screen for the ProviderSettingsController it
 * holds, chosen by actionId: toggling API key visibility, showing or fetching the model list,
 * testing the connection, handing the config to ConfirmListener, or reporting a save. Checks and
 * status messages run on the calling thread against the owner's inputs and status chip. The
 * connection test goes to the network executor and the ConfirmListener step to the io executor.
 * Each branch returns after its own work, so one run performs one action.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.ProviderConfig;
import com.velvevex.core.TranslateStyle;

import app.history.ConfirmListener;
import app.translate.ChatTranslationClient;
import app.ui.MotionUtils;
import app.ui.StatusChip;

import app.concurrent.AppExecutors;

public final class ActionRunnable implements Runnable {
    public final int actionId;
    public final ProviderSettingsController owner;

    public ActionRunnable(ProviderSettingsController owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int action = this.actionId;
        // Each validation failure below shows this status, then calls applyStyle on the chip that
        // was read before showStatus.
        StatusChip.ChipStatus errorStatus = StatusChip.ChipStatus.ERROR;
        switch (action) {
            case 0: {
                ProviderSettingsController owner = this.owner;
                // The flag is flipped first so that updateKeyVisibility reads the new state.
                owner.keyVisible = !owner.keyVisible;
                owner.updateKeyVisibility();
                return;
            }
            case 1: {
                ProviderSettingsController owner = this.owner;
                String baseUrl = ProviderSettingsController.readText(owner.baseUrlInput);
                // A blank Base URL field falls back to the built-in default endpoint, so the model
                // list can be fetched before any address is typed.
                if (baseUrl.isEmpty()) {
                    baseUrl = "https://api.deepseek.com";
                }
                if (!ProviderSettingsController.isValidBaseUrl(baseUrl)) {
                    StatusChip statusView = owner.statusChip;
                    owner.showStatus(errorStatus, "Base URL 格式不正确");
                    statusView.applyStyle();
                    return;
                }
                String apiKey = ProviderSettingsController.readText(owner.apiKeyInput);
                // The key is built from both URL and API key, so changing either one no longer
                // matches modelItemsKey and forces fetchModels; an empty modelItems list, as left
                // by the presets, forces a fetch too.
                String requestKey = ProviderSettingsController.cacheKey(baseUrl, apiKey);
                // reuse the fetched model list while URL and key are unchanged
                if (!owner.modelItems.isEmpty() && requestKey.equals(owner.modelItemsKey)) {
                    owner.showModelPicker(baseUrl, apiKey, owner.modelItems);
                    return;
                }
                owner.fetchModels(baseUrl, apiKey);
                return;
            }
            case 2: {
                ProviderSettingsController owner = this.owner;
                // Repeat taps are ignored while a test is running; the flag is set further down,
                // before the request is queued.
                if (owner.testing) {
                    return;
                }
                // The checks run in the order API key, Base URL, model, and stop at the first
                // failure with its own message.
                ProviderConfig config = owner.buildProviderConfig();
                if (!config.hasApiKey()) {
                    StatusChip statusView = owner.statusChip;
                    owner.showStatus(errorStatus, owner.ui.context.getString(R.string.error_no_api_key));
                    statusView.applyStyle();
                    return;
                }
                if (!ProviderSettingsController.isValidBaseUrl(config.baseUrl)) {
                    StatusChip statusView = owner.statusChip;
                    owner.showStatus(errorStatus, "Base URL 格式不正确");
                    statusView.applyStyle();
                    return;
                }
                if (owner.modelMissing()) {
                    StatusChip statusView = owner.statusChip;
                    owner.showStatus(errorStatus, owner.ui.context.getString(R.string.settings_model_required));
                    statusView.applyStyle();
                    owner.modelInput.requestFocus();
                    return;
                }
                // The flag, the disabled button and the neutral status are all set before the
                // network task is queued, so a second tap cannot start another test.
                owner.testing = true;
                owner.testButton.setEnabled(false);
                owner.testButton.setText(R.string.onboarding_4_testing);
                owner.showStatus(StatusChip.ChipStatus.NEUTRAL, owner.ui.context.getString(R.string.onboarding_4_testing));
                App app = App.instance;
                // Uses the shared client from App when both exist, otherwise a new
                // ChatTranslationClient for this test.
                ChatTranslationClient client = app != null && app.translationClient != null ? app.translationClient : new ChatTranslationClient();
                AppExecutors.network.execute(new app.task.ThreeArgRunnable(owner, client, config, 17));
                return;
            }
            case 3: {
                ProviderSettingsController owner = this.owner;
                ProviderConfig config = owner.buildProviderConfig();
                int styleIndex = owner.styleChooser.getSelectedIndex();
                // Index 1 maps to FAITHFUL, 2 to CONCISE and any other index, 0 included, to
                // NATURAL; UiStateUpdateTask applies the reverse mapping when it fills the
                // chooser.
                TranslateStyle style = styleIndex == 1 ? TranslateStyle.FAITHFUL : styleIndex == 2 ? TranslateStyle.CONCISE : TranslateStyle.NATURAL;
                // Unlike the test branch, this branch makes no API key check; only Base URL and
                // model are validated.
                if (!ProviderSettingsController.isValidBaseUrl(config.baseUrl)) {
                    StatusChip statusView = owner.statusChip;
                    owner.showStatus(errorStatus, "Base URL 需以 https:// 开头（本地允许 127.0.0.1 / 10.0.2.2）");
                    statusView.applyStyle();
                    return;
                }
                if (owner.modelMissing()) {
                    StatusChip statusView = owner.statusChip;
                    owner.showStatus(errorStatus, owner.ui.context.getString(R.string.settings_model_required));
                    statusView.applyStyle();
                    owner.modelInput.requestFocus();
                    return;
                }
                App app = App.instance;
                // Without an App instance nothing is queued and no status is shown.
                if (app != null) {
                    AppExecutors.io.execute(new ConfirmListener(owner, app, config, style));
                    return;
                }
                return;
            }
            default: {
                ProviderSettingsController owner = this.owner;
                // Only an active screen gives feedback: a haptic click, an OK status on the chip
                // and a message through the host, which must be a MainActivity.
                if (owner.active) {
                    MotionUtils.hapticClick(owner.root);
                    owner.showStatus(StatusChip.ChipStatus.OK, "配置已安全保存");
                    ((MainActivity) owner.host).showMessage("配置已保存");
                }
                return;
            }
        }
    }
}
