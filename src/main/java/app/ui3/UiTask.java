/*
 * Runs one of three small jobs chosen by typeIndex, and each job reads taskTarget and the flag
 * differently. Job 0 gathers settings, key and Japanese model state for a HomePage and posts the
 * result to the main thread as a HomeStateUpdate. Job 1 shows or hides a service's overlay, and
 * any other value passes the flag on to UsageStatsClient.
 */
package app.ui3;

import android.view.View;

import app.overlay.OverlayManager;
import app.concurrent.AppExecutors;

import com.velvevex.App;
import com.velvevex.R;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.data.AppSettings;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;
import com.velvevex.telemetry.UsageStatsClient;

/**
 * 按 typeIndex 分派的轻量任务。
 */
public final class UiTask implements Runnable {

    public final int typeIndex;
    public final Object taskTarget;
    public final boolean needsOverlay;

    /**
     * @param taskTarget   HomePage / TranslateService / UsageStatsClient
     * @param needsOverlay 0: overlay permission granted, 1: overlay hidden, other: flag for UsageStatsClient
     * @param typeIndex    0: home state refresh, 1: overlay hidden toggle, other: usage stats
     */
    public UiTask(Object taskTarget, boolean needsOverlay, int typeIndex) {
        this.typeIndex = typeIndex;
        this.taskTarget = taskTarget;
        this.needsOverlay = needsOverlay;
    }

    @Override
    public final void run() {
        switch (typeIndex) {
            case 0: {
                // 后台读取设置与模型状态，再切回主线程刷新主页
                HomePage homePage = (HomePage) taskTarget;
                // In this job the flag reports a granted overlay permission and becomes the page's
                // onboardingDone.
                boolean hasOverlay = needsOverlay;

                App appForIo = App.instance;
                boolean hasApiKey = appForIo != null && appForIo.secureStore != null
                        && appForIo.secureStore.hasApiKey();
                // These fallbacks are used when App or its settings are unavailable.
                String providerName = "DeepSeek";
                String provModel = "deepseek-chat";
                SourceLang lang = SourceLang.AUTO;
                TriggerMode mode = TriggerMode.HYBRID;
                boolean fastMode = false;
                if (appForIo != null && appForIo.settings != null) {
                    AppSettings settings = appForIo.settings;
                    lang = settings.getSourceLang();
                    mode = settings.getTriggerMode();
                    providerName = settings.getProviderName();
                    provModel = settings.getModel();
                    fastMode = settings.isFastOcrMode();
                }

                ModelManager modelManager = homePage.createModelManager();
                // Without a manager the pack counts as not ready and both byte counts stay 0. The
                // fastMode setting is passed to the readiness check.
                boolean jaModelReady = modelManager != null && modelManager.isLanguageReady(SourceLang.JA, fastMode);
                long installedBytes = modelManager != null ? modelManager.getTotalStorageBytes() : 0L;
                long missingBytes = 0L;
                // Missing sizes are summed only when the pack is not ready, with negative sizes
                // counted as 0; for example, entries of 300 and -1 give 300.
                if (modelManager != null && !jaModelReady) {
                    for (ModelManifest.ModelEntry entry : modelManager.getMissingModels(SourceLang.JA))
                        missingBytes += Math.max(0L, entry.sizeBytes);
                }

                // The label reads provider · model only when a key is stored; otherwise it is the
                // not-set string, which HomeStateUpdate shows in the warning colour.
                String provLabel = hasApiKey ? providerName + " · " + provModel
                        : homePage.ui.context.getString(R.string.not_set);

                AppExecutors.runOnMain(new HomeStateUpdate(homePage, hasOverlay, hasApiKey, jaModelReady, lang, mode, provLabel, installedBytes, missingBytes));
                break;
            }
            case 1: {
                // 切换悬浮层的隐藏状态
                TranslateService translateService = (TranslateService) taskTarget;
                OverlayManager overlay = translateService.overlayManager;
                // This acts only when the requested state differs, so a repeated request does
                // nothing. Suppressing hides both the overlay and its toolbar, while unsuppressing
                // only makes the overlay visible again.
                if (overlay.suppressed != needsOverlay) {
                    overlay.suppressed = needsOverlay;
                    overlay.setOverlayVisible(!needsOverlay);
                    if (needsOverlay) {
                        overlay.toolbarView.hide();
                    }
                }
                break;
            }
            default: {
                // 转交 UsageStatsClient
                UsageStatsClient statsClient = (UsageStatsClient) taskTarget;
                UsageStatsClient.applyEnabled(statsClient, needsOverlay);
                break;
            }
        }
    }
}
