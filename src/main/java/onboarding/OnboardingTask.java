/*
 * Runs one onboarding step chosen by an integer code, so a single Runnable type serves button
 * handlers, background jobs and main-thread callbacks. Steps chain through the executors: leaving
 * the last page saves settings and queues code 10 on the io executor, which waits for the save,
 * records completion, then posts code 14 to the main thread to call onFinish. Code 8 starts or
 * cancels the JA pack download, and code 11 does the download on the network executor and posts
 * the result back. Permission and overlay requests re-enter through codes 12 and 13 to refresh
 * their status.
 */
package onboarding;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import compat.ResourceHolder;
import app.concurrent.AppExecutors;
import app.ui.ActivityResults;
import app.ui.StatusChip;
import app.ui3.UiUpdateRunnable;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public final class OnboardingTask implements Runnable {
    /**
     * Selects the branch in run; 14 and any code not listed fall to the default branch.
     */
    public final int action;
    public final OnboardingPage screen;

    public OnboardingTask(OnboardingPage screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // Next button: pages below 4 advance with true as the second goToPage argument. On
            // page 4 the API fields are saved and completion moves to the io executor, off the
            // main thread.
            case 0: {
                OnboardingPage screen = this.screen;
                if (screen.currentPage < 4) {
                    screen.goToPage(screen.currentPage + 1, true);
                } else {
                    screen.saveApiSettings();
                    AppExecutors.io.execute(new OnboardingTask(screen, 10));
                }
            }
            break;
            // Back button: moves one page back, passing false as the second argument.
            case 1: {
                OnboardingPage screen = this.screen;
                screen.goToPage(screen.currentPage - 1, false);
            }
            break;
            // Like code 0, except that leaving page 3 also saves the API settings, so values typed
            // there are kept when the page advances.
            case 2: {
                OnboardingPage screen = this.screen;
                if (screen.currentPage == 3) {
                    screen.saveApiSettings();
                }
                if (screen.currentPage < 4) {
                    screen.goToPage(screen.currentPage + 1, true);
                } else {
                    screen.saveApiSettings();
                    AppExecutors.io.execute(new OnboardingTask(screen, 10));
                }
            }
            break;
            case 3: {
                OnboardingPage screen = this.screen;
                // A missing model manager counts as not installed with size 0; the result is
                // applied on the main thread.
                ModelManager modelManager = screen.getModelManager();
                boolean installed = modelManager != null && modelManager.isLanguageReady(SourceLang.JA);
                long size = modelManager != null ? modelManager.getTotalStorageBytes() : 0L;
                AppExecutors.runOnMain(new InstallStateUpdater(screen, installed, size));
            }
            break;
            // Loads the stored provider fields for the form. The URL and model fall back to the
            // DeepSeek defaults when settings are absent, and the key stays empty without a secure
            // store, which leaves the key field untouched.
            case 4: {
                OnboardingPage screen = this.screen;
                String url = "https://api.deepseek.com";
                String model = "deepseek-chat";
                String key = "";
                App app = App.instance;
                if (app != null && app.settings != null) {
                    url = app.settings.getBaseUrl();
                    model = app.settings.getModel();
                }
                if (app != null && app.secureStore != null) {
                    key = app.secureStore.getApiKey();
                }
                AppExecutors.runOnMain(new ProviderConfigApplier(screen, url, model, key, 0));
            }
            break;
            case 5: {
                OnboardingPage screen = this.screen;
                ((MainActivity)screen.host).activityResults.requestOverlay(new OnboardingTask(screen, 13));
            }
            break;
            case 6: {
                OnboardingPage screen = this.screen;
                String urlRaw = screen.baseUrlInput.getText() != null ? screen.baseUrlInput.getText().toString().trim() : "";
                // An empty URL field falls back to the default endpoint, the same rule used by the
                // connection test.
                String url = urlRaw.isEmpty() ? "https://api.deepseek.com" : urlRaw;
                String apiKeyRaw = screen.apiKeyInput.getText() != null ? screen.apiKeyInput.getText().toString().trim() : "";
                // Reuse the fetched model list while URL and key are unchanged.
                String cacheKey = url + "|" + apiKeyRaw.hashCode();
                // statusText holds the cache key of the last fetch. The picker reopens from memory
                // only when that key matches and the list is not empty; otherwise the models are
                // fetched again.
                if (!screen.modelNames.isEmpty() && cacheKey.equals(screen.statusText)) {
                    screen.showModelPicker(url, apiKeyRaw, screen.modelNames);
                } else {
                    screen.fetchModels(url, apiKeyRaw);
                }
            }
            break;
            case 7: {
                OnboardingPage screen = this.screen;
                // testing is set before a test starts, so repeat taps are ignored while it stays
                // set.
                if (screen.testing) return;
                String apiKeyRaw = screen.apiKeyInput.getText() != null ? screen.apiKeyInput.getText().toString().trim() : "";
                String urlRaw = screen.baseUrlInput.getText() != null ? screen.baseUrlInput.getText().toString().trim() : "";
                String url = urlRaw.isEmpty() ? "https://api.deepseek.com" : urlRaw;
                String modelRaw = screen.modelInput.getText() != null ? screen.modelInput.getText().toString().trim() : "";
                // The model defaults to deepseek-chat only when the URL contains the DeepSeek
                // host, matched without regard to case; other hosts need a typed model.
                if (modelRaw.isEmpty() && url.toLowerCase(Locale.ROOT).contains("api.deepseek.com")) {
                    modelRaw = "deepseek-chat";
                }
                // The key is checked before the model, so only one error shows at a time and no
                // network call is made.
                if (apiKeyRaw.isEmpty()) {
                    screen.testResult.setVisibility(View.VISIBLE);
                    screen.testResult.updateStatus(StatusChip.ChipStatus.ERROR, screen.ui.context.getText(R.string.error_no_api_key));
                    screen.testResult.applyStyle();
                } else if (modelRaw.isEmpty()) {
                    screen.testResult.setVisibility(View.VISIBLE);
                    screen.testResult.updateStatus(StatusChip.ChipStatus.ERROR, screen.ui.context.getText(R.string.settings_model_required));
                    screen.testResult.applyStyle();
                    screen.modelInput.requestFocus();
                } else {
                    // Mark testing and disable the button before handing off, so a second test
                    // cannot start.
                    screen.testing = true;
                    screen.testButton.setEnabled(false);
                    screen.testButton.setText(R.string.onboarding_4_testing);
                    screen.testResult.setVisibility(View.VISIBLE);
                    screen.testResult.updateStatus(StatusChip.ChipStatus.NEUTRAL, screen.ui.context.getText(R.string.onboarding_4_testing));
                    // Action 1 saves the settings and runs the test on the network executor; the
                    // result comes back through DispatchRunnable.
                    AppExecutors.network.execute(new ProviderConfigApplier(screen, url, modelRaw, apiKeyRaw, 1));
                }
            }
            break;
            case 8: {
                OnboardingPage screen = this.screen;
                // The download button toggles: while downloadActive is set, a tap cancels;
                // otherwise it starts a download.
                if (screen.downloadActive.get()) {
                    // Clearing the flag first makes the code 11 loop stop at its next entry check
                    // and drop any error message it would have shown.
                    screen.downloadActive.set(false);
                    ModelManager modelManager = screen.getModelManager();
                    if (modelManager != null) {
                        modelManager.cancelAll();
                    }
                    screen.jaPackContainer.setVisibility(View.GONE);
                    screen.jaPackError.setVisibility(View.GONE);
                    screen.downloadButton.setText(R.string.onboarding_5_download);
                    screen.jaPackMissing.setText(R.string.home_ja_pack_missing);
                } else {
                    // The flag is set on the main thread before the job is queued, so the job's
                    // loop finds it set on its first check.
                    screen.downloadActive.set(true);
                    screen.jaPackError.setVisibility(View.GONE);
                    screen.jaPackContainer.setVisibility(View.VISIBLE);
                    screen.jaPackContainer.removeAllViews();
                    // The bar spans 0 to 100 to match the percentage DownloadProgressListener
                    // reports.
                    screen.jaPackContainer.addView(screen.ui.createProgressBar(0L, 100L));
                    screen.downloadButton.setText(R.string.cancel);
                    screen.jaPackMissing.setText(screen.ui.context.getString(R.string.onboarding_5_downloading, new Object[]{0}));
                    AppExecutors.network.execute(new OnboardingTask(screen, 11));
                }
            }
            break;
            case 9: {
                OnboardingPage screen = this.screen;
                Runnable onGrant = new OnboardingTask(screen, 12);
                ActivityResults results = ((MainActivity)screen.host).activityResults;
                // Only API 33 and later need the runtime notification permission. A result other
                // than 0, which is PERMISSION_GRANTED, means it is not yet granted.
                if (Build.VERSION.SDK_INT >= 33) {
                    Activity activity = results.activity;
                    if (ResourceHolder.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                        // Run the callback once the permission result comes back.
                        results.permissionCallback = onGrant;
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 3103);
                        return;
                    }
                }
                // On older versions, or when the permission is already granted, the status is
                // refreshed at once.
                onGrant.run();
            }
            break;
            case 10: {
                OnboardingPage screen = this.screen;
                App app = App.instance;
                // The API fields saved on the way out are written before completion is recorded.
                java.util.concurrent.Future<?> save = screen.pendingSave;
                if (save != null) {
                    try {
                        save.get();
                    } catch (Exception ignored) {
                        // A failed save still finishes onboarding; the fields can be set later.
                    }
                }
                if (app != null && app.settings != null) {
                    // Stored only after the pending save has finished or failed.
                    app.settings.setOnboardingCompleted(true);
                }
                // Code 14 reaches the default branch on the main thread, which calls onFinish.
                AppExecutors.runOnMain(new OnboardingTask(screen, 14));
            }
            break;
            case 11: {
                OnboardingPage screen = this.screen;
                ModelManager modelManager = screen.getModelManager();
                if (modelManager == null) {
                    // Resetting the flag lets the button start a new download after the failure
                    // message is shown.
                    screen.downloadActive.set(false);
                    AppExecutors.runOnMain(new UiUpdateRunnable(screen, false, "模型管理器未就绪", 1));
                    return;
                }

                List<ModelManifest.ModelEntry> missing = modelManager.getMissingModels(SourceLang.JA);
                // Each entry counts as at least 1 byte and the total as at least 1, so the
                // listener never divides by zero. For example, sizes 0 and 300 give a total of
                // 301.
                long total = 0L;
                for (ModelManifest.ModelEntry entry : missing) {
                    total += Math.max(1L, entry.sizeBytes);
                }
                total = Math.max(1L, total);
                long completed = 0L;
                String error = "";
                for (ModelManifest.ModelEntry entry : missing) {
                    // A successful download continues to the next entry. Cancellation, a cleared
                    // flag or a destroyed screen reach the trailing break without an error, and
                    // any other failure records a message and stops.
                    if (screen.downloadActive.get() && !screen.destroyed) {
                        // Each entry gets a new throttle timer, so its first progress report is
                        // shown at once.
                        long[] lastUpdate = new long[]{0L};
                        try {
                            modelManager.downloadEntry(entry, new DownloadProgressListener(screen, lastUpdate, total, completed));
                            // Advances by the same clamped size used in the total, so the
                            // percentages line up at entry boundaries.
                            completed += Math.max(1L, entry.sizeBytes);
                            continue;
                        } catch (CancellationException e) {
                            // A cancelled download ends the loop without an error.
                        } catch (Throwable t) {
                            // Uses the trimmed exception message with a prefix, or the generic
                            // network error string when the message is blank.
                            error = t.getMessage() != null && !t.getMessage().trim().isEmpty()
                                ? "\u4e0b\u8f7d\u5931\u8d25\uff1a" + t.getMessage().trim()
                                : screen.ui.context.getString(R.string.error_network);
                            break;
                        }
                    }
                    break;
                }
                // Success needs no error, no cancel and the manager confirming the language is
                // ready. An empty missing list therefore still depends on isLanguageReady.
                boolean allOk = error.isEmpty() && screen.downloadActive.get() && modelManager.isLanguageReady(SourceLang.JA);
                // After a user cancel the flag is already false, so the message is blanked. The
                // flag is then cleared so the next tap starts a fresh download.
                String msg = screen.downloadActive.get() ? error : "";
                screen.downloadActive.set(false);
                AppExecutors.runOnMain(new UiUpdateRunnable(screen, allOk, msg, 1));
            }
            break;
            case 12: {
                OnboardingPage screen = this.screen;
                // Runs after the notification permission request, or at once when no request was
                // needed.
                screen.refreshPermissionStatus();
            }
            break;
            case 13: {
                OnboardingPage screen = this.screen;
                // Runs after the overlay permission request returns.
                screen.refreshPermissionStatus();
            }
            break;
            default: {
                OnboardingPage screen = this.screen;
                // Reached by code 14: calls onFinish unless the screen has been destroyed
                // meanwhile.
                if (!screen.destroyed && screen.onFinish != null) {
                    screen.onFinish.run();
                }
            }
            break;
        }
    }
}
