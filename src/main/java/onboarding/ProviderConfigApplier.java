/*
 * Carries provider settings for the onboarding API page and runs in one of two modes. Action 0,
 * posted to the main thread, fills the form with stored values. Any other action saves the entered
 * provider, URL, model and key, then runs a blocking connection test and posts the result to the
 * main thread with DispatchRunnable code 11.
 */
package onboarding;

import app.concurrent.AppExecutors;
import app.translate.ChatTranslationClient;
import app.ui2.DispatchRunnable;

import com.velvevex.App;
import com.velvevex.core.ProviderConfig;

import java.util.Locale;

public final class ProviderConfigApplier implements Runnable {
    public final int action;
    public final String baseUrl;
    public final String model;
    public final String apiKey;
    public final OnboardingPage screen;

    public ProviderConfigApplier(OnboardingPage screen, String baseUrl, String model, String apiKey, int action) {
        this.action = action;
        this.screen = screen;
        this.baseUrl = baseUrl;
        this.model = model;
        this.apiKey = apiKey;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                OnboardingPage screen = this.screen;
                // The stored values may arrive after the screen is gone, so nothing is written to
                // its views then.
                if (screen.destroyed) return;
                if (screen.baseUrlInput != null) {
                    screen.baseUrlInput.setText(this.baseUrl);
                }
                // A blank stored model leaves the model field as it is, as an empty key does for
                // the key field.
                if (screen.modelInput != null && this.model != null && !this.model.isEmpty()) {
                    screen.modelInput.setText(this.model);
                }
                if (screen.apiKeyInput != null && !this.apiKey.isEmpty()) {
                    screen.apiKeyInput.setText(this.apiKey);
                }
            }
            break;
            default: {
                OnboardingPage screen = this.screen;
                String currentBaseUrl = this.baseUrl;
                String currentModel = this.model;
                String currentApiKey = this.apiKey;

                App app = App.instance;

                String provider = "自定义接口";
                // The provider name is DeepSeek when the URL contains it in any letter case; any
                // other host gets the custom-interface label.
                if (currentBaseUrl.toLowerCase(Locale.ROOT).contains("deepseek")) {
                    provider = "DeepSeek";
                }
                // Used when no settings object exists; otherwise the saved temperature replaces
                // it.
                float temperature = 1.3f;
                if (app != null && app.settings != null) {
                    app.settings.setProviderName(provider);
                    app.settings.setBaseUrl(currentBaseUrl);
                    app.settings.setModel(currentModel);
                    temperature = app.settings.getTemperature();
                }
                if (app != null && app.secureStore != null) {
                    app.secureStore.putApiKey(currentApiKey);
                }
                // When the app has no shared client, a new one is built just for this test.
                ChatTranslationClient client = app != null && app.translationClient != null ? app.translationClient : new ChatTranslationClient();
                ProviderConfig config = new ProviderConfig(provider, currentBaseUrl, currentApiKey, currentModel, temperature);
                // The test blocks the calling thread, which is the network executor when it comes
                // from OnboardingTask code 7, not the main thread.
                ChatTranslationClient.ConnectionTestResult result = client.testConnection(config);
                AppExecutors.runOnMain(new DispatchRunnable(11, screen, result));
            }
            break;
        }
    }
}
