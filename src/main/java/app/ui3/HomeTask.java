/*
 * Carries out one home-page action picked by the action number. Actions 0 to 2 close the
 * prerequisite sheet before their work, 3 starts or stops translation, 4 drives the Japanese pack
 * button, and 5 rechecks the overlay permission. Actions 6 and 7 store a selection and then post 9
 * or 10 to the main thread, while 9 and any other number ask a running service to reload settings.
 * Action 8 downloads the missing Japanese models. It shares the page's downloading flag with
 * action 4, which clears that flag to cancel.
 */
package app.ui3;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import app.ui.MagicToggle;
import app.ui.MotionUtils;
import support.ActivityTask;
import app.concurrent.AppExecutors;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.core.SourceLang;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;

import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * 主页的按钮与后台任务，按 action 编号分派。
 */
public final class HomeTask implements Runnable {

    public final HomePage home;
    public final int action;

    public HomeTask(HomePage home, int action) {
        this.home = home;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // 关闭前置条件弹窗，请求悬浮窗权限后重新检查
                if (home.prereqDialog != null && home.prereqDialog.isShowing()) {
                    home.prereqDialog.dismiss();
                }
                // home.host must be a MainActivity here and in every other branch that casts it;
                // anything else throws ClassCastException.
                MainActivity activity = (MainActivity) home.host;
                // A HomeTask with action 5 is handed to requestOverlay as the follow-up step, and
                // when run it rechecks the overlay permission.
                activity.activityResults.requestOverlay(new HomeTask(home, 5));
                break;
            }
            case 1: {
                // 关闭前置条件弹窗，打开服务商设置
                if (home.prereqDialog != null && home.prereqDialog.isShowing()) {
                    home.prereqDialog.dismiss();
                }
                MainActivity activity = (MainActivity) home.host;
                activity.openSettingsSection("provider");
                break;
            }
            case 2: {
                // 关闭前置条件弹窗，开始下载
                if (home.prereqDialog != null && home.prereqDialog.isShowing()) {
                    home.prereqDialog.dismiss();
                }
                home.startJaPackDownload();
                break;
            }
            case 3: {
                // 开关翻译：运行中则停止，否则检查前置条件后启动
                if (TranslateService.STATE.running) {
                    MainActivity activity = (MainActivity) home.host;
                    Intent intent = new Intent(activity, TranslateService.class);
                    intent.setAction("com.velvevex.service.ACTION_STOP");
                    // startService can throw IllegalStateException, for example when the app may
                    // not start services from the background. The stop request is then dropped
                    // silently.
                    try {
                        activity.startService(intent);
                    } catch (IllegalStateException ignored) {}
                } else {
                    MainActivity activity = (MainActivity) home.host;
                    // The overlay permission is read fresh from the system instead of trusting the
                    // cached flag, and the result is stored back on the page.
                    home.onboardingDone = Settings.canDrawOverlays(activity);
                    boolean needsOverlay = !home.onboardingDone;
                    boolean needsApiKey = !home.keyConfigured;
                    // The Japanese pack is required only when Japanese is the chosen source
                    // language; AUTO or any other language can start without it.
                    boolean needsJapaneseModel = home.sourceLang == SourceLang.JA && !home.jaPackInstalled;
                    if (needsOverlay || needsApiKey || needsJapaneseModel) {
                        MotionUtils.hapticSoft(home.statusToggle.contentLayout);
                        MotionUtils.shakeView(home.statusToggle.contentLayout);
                        home.showPrereqSheet();
                    } else {
                        // STARTING is shown before notification permission is requested.
                        // HomeStateUpdate later drops it back to IDLE if the service is still not
                        // running.
                        home.statusToggle.setState(MagicToggle.State.STARTING);
                        activity.activityResults.requestNotifications(new ActivityTask(activity, 0));
                    }
                }
                break;
            }
            case 4: {
                // 日语包按钮：取消下载 / 打开模型设置 / 开始下载
                if (home.downloading.get()) {
                    // Clearing the flag first makes the action 8 loop stop before its next entry
                    // and report no error.
                    home.downloading.set(false);
                    ModelManager modelManager = home.createModelManager();
                    if (modelManager != null) modelManager.cancelAll();
                    home.jaProgressContainer.setVisibility(View.GONE);
                    home.errorText.setVisibility(View.GONE);
                    home.checkOverlayPermission();
                } else if (home.jaPackInstalled) {
                    MainActivity activity = (MainActivity) home.host;
                    activity.openSettingsSection("models");
                } else {
                    home.startJaPackDownload();
                }
                break;
            }
            case 5: {
                // checkOverlayPermission
                home.checkOverlayPermission();
                break;
            }
            case 6: {
                // sourceLangSelector click: persist -> broadcast
                App appSource = App.instance;
                if (appSource != null && appSource.settings != null) {
                    // home.sourceLang was already set by SelectionListener. If the app or its
                    // settings are unavailable, the value is not saved, but action 9 is still
                    // posted.
                    appSource.settings.setSourceLang(home.sourceLang);
                }
                AppExecutors.runOnMain(new HomeTask(home, 9));
                break;
            }
            case 7: {
                // triggerModeSelector click: persist -> broadcast
                App appTrigger = App.instance;
                if (appTrigger != null && appTrigger.settings != null) {
                    appTrigger.settings.setTriggerMode(home.triggerMode);
                }
                AppExecutors.runOnMain(new HomeTask(home, 10));
                break;
            }
            case 8: {
                // 下载缺失的日语模型
                ModelManager modelManager = home.createModelManager();
                if (modelManager == null) {
                    home.downloading.set(false);
                    AppExecutors.runOnMain(new UiUpdateRunnable(home, false, "模型管理器未就绪", 0));
                    return;
                }
                List<ModelManifest.ModelEntry> missingModels = modelManager.getMissingModels(SourceLang.JA);
                if (missingModels.isEmpty()) {
                    home.downloading.set(false);
                    AppExecutors.runOnMain(new UiUpdateRunnable(home, true, "", 0));
                    return;
                }
                long totalBytes = 0L;
                // Each entry counts at least 1 byte and the total at least 1, so sizes 0 and 500
                // give a total of 501. completedBytes grows by the same clamped amounts, so it
                // equals the total once every entry succeeds.
                for (ModelManifest.ModelEntry entry : missingModels) totalBytes += Math.max(1L, entry.sizeBytes);
                totalBytes = Math.max(1L, totalBytes);
                long completedBytes = 0L;
                String failed = "";
                for (ModelManifest.ModelEntry entry : missingModels) {
                    // A destroyed page ends the loop but leaves the flag set, so that run is not
                    // treated as cancelled.
                    if (!home.downloading.get() || home.destroyed) break;
                    long[] fileReceived = {0L};
                    try {
                        modelManager.downloadEntry(entry,
                                new HomePage.ProgressListener(home, fileReceived, totalBytes, completedBytes));
                        completedBytes += Math.max(1L, entry.sizeBytes);
                    } catch (CancellationException cancelled) {
                        break;
                    } catch (Throwable throwable) {
                        String message = throwable.getMessage();
                        // A blank or missing message falls back to the exception's simple class
                        // name.
                        failed = message == null || message.trim().isEmpty()
                                ? "下载失败（" + throwable.getClass().getSimpleName() + "）"
                                : "下载失败：" + message.trim();
                        break;
                    }
                }
                boolean cancelled = !home.downloading.get();
                // Ready needs no cancellation, no failure, and the manager reporting Japanese
                // ready with the false flag. After a cancel the error text is empty even if an
                // entry failed.
                boolean ready = !cancelled && failed.isEmpty()
                        && modelManager.isLanguageReady(SourceLang.JA, false);
                String error = cancelled ? "" : failed;
                home.downloading.set(false);
                AppExecutors.runOnMain(new UiUpdateRunnable(home, ready, error, 0));
                break;
            }
            case 9: {
                // 通知运行中的服务重新加载设置（源语言）
                MainActivity cx9 = (MainActivity) home.host;
                // The reload is sent only while the service runs, and a failed start is ignored as
                // in action 3.
                if (TranslateService.STATE.running) {
                    Intent intent = new Intent(cx9, TranslateService.class);
                    intent.setAction("com.velvevex.service.ACTION_RELOAD_SETTINGS");
                    try { cx9.startService(intent); } catch (IllegalStateException ignored) {}
                }
                break;
            }
            default: {
                // 通知运行中的服务重新加载设置（触发模式）
                MainActivity cx10 = (MainActivity) home.host;
                if (TranslateService.STATE.running) {
                    Intent intent = new Intent(cx10, TranslateService.class);
                    intent.setAction("com.velvevex.service.ACTION_RELOAD_SETTINGS");
                    try { cx10.startService(intent); } catch (IllegalStateException ignored) {}
                }
                break;
            }
        }
    }
}
