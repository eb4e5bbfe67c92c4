/*
 * Dispatches on type to one of several UI jobs: the Japanese pack download result for HomePage or
 * OnboardingPage, gathering OCR settings for the settings panel, building the font choice dialog,
 * applying a service snapshot to the floating ball, notification and snapshot listeners, and, for
 * any other type, refreshing detected-box shimmer on the bubble overlay. target and data are
 * untyped and cast per branch, and the single boolean changes meaning per branch: download
 * success, hook state, font installed, manual mode or showing. A type paired with the wrong target
 * or data class fails with ClassCastException when run.
 */
package app.ui3;

import app.translate.tasks.PipelineListener;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.DialogHelper;
import app.ui.DialogRunnable;
import app.ui.LayoutHelper;
import app.ui.MotionUtils;
import app.ui.StatusChip;

import app.translate.tasks.NotificationFactory;

import app.overlay.BubbleOverlayView;
import app.overlay.FloatingBallView;
import app.overlay.OverlayManager;
import app.overlay.OverlayTask;
import app.overlay.PositionUpdater;

import app.settings.FontChoiceListener;
import app.settings.OcrSettingsPanel;
import app.settings.BubbleSettingsPage;
import app.settings.StatusUpdater;

import app.concurrent.AppExecutors;

import onboarding.OnboardingPage;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.DetectedBox;
import com.velvevex.core.PipelineState;
import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.data.AppSettings;
import com.velvevex.service.TranslateService;

import java.util.List;

/**
 * 按 type 分派的 UI 更新任务。
 */
public final class UiUpdateRunnable implements Runnable {
    public final Object target; // 回调对象（HomePage / BubbleSettingsPage 等）
    public final Object data;   // 附带数据（App / String / List 等）
    /**
     * Meaning depends on type; each branch copies it into a local with the branch-specific name.
     */
    public final boolean enabled; // 通用 boolean 参数
    public final int type;

    private static final int T_HOME_JA_PACK       = 0;  // HomePage — 日语离线包下载结果
    private static final int T_ONBOARDING_JA_PACK = 1;  // OnboardingPage — 日语离线包下载结果
    private static final int T_OCR_STATUS         = 2;  // OcrSettingsPanel 状态刷新
    private static final int T_FONT_DIALOG        = 3;  // BubbleSettingsPage 字体选择对话框
    private static final int T_SNAPSHOT           = 4;  // TranslateService 状态快照分发

    public UiUpdateRunnable(Object target, Object data, boolean enabled, int type) {
        this.type = type;
        this.target = target;
        this.data = data;
        this.enabled = enabled;
    }

    /**
     * Sets the same four fields as the other constructor; only the order of the boolean and data
     * parameters differs.
     */
    public UiUpdateRunnable(Object target, boolean enabled, Object data, int type) {
        this.type = type;
        this.target = target;
        this.enabled = enabled;
        this.data = data;
    }

    @Override
    public void run() {
        switch (type) {
            case T_HOME_JA_PACK: {
                HomePage host = (HomePage) target;
                String error = (String) data;
                // The destroyed check comes before any view access so a result arriving after
                // teardown touches nothing.
                if (host.destroyed) return;
                host.jaProgressContainer.setVisibility(View.GONE);
                TextView err = host.errorText;
                // Success clears the stored error and hides the error text; failure with a
                // non-empty message shows it; failure with a null or empty message leaves the
                // error text as it was, with only the progress container hidden.
                if (enabled) {
                    host.errorMessage = "";
                    err.setVisibility(View.GONE);
                    MotionUtils.hapticClick(host.root);
                    ((MainActivity) host.host).showMessage("日语离线包已就绪");
                } else if (error != null && !error.isEmpty()) {
                    host.errorMessage = error;
                    err.setText(error);
                    err.setVisibility(View.VISIBLE);
                    MotionUtils.hapticSoft(host.jaPackButton);
                }
                // Runs after every outcome of a live page, success or failure.
                host.checkOverlayPermission();
                break;
            }
            case T_ONBOARDING_JA_PACK: {
                OnboardingPage host = (OnboardingPage) target;
                String message = (String) data;
                if (host.destroyed) return;
                host.jaPackContainer.setVisibility(View.GONE);
                // Three outcomes: success marks the pack installed and disables the button, a
                // non-empty message turns the button into retry, and no message resets the button
                // and missing-pack text to their initial labels.
                if (enabled) {
                    host.jaPackStatus.updateStatus(StatusChip.ChipStatus.OK, host.ui.context.getText(R.string.installed));
                    host.jaPackMissing.setText(R.string.installed);
                    host.downloadButton.setText(R.string.installed);
                    host.downloadButton.setEnabled(false);
                    host.jaPackError.setVisibility(View.GONE);
                    MotionUtils.hapticClick(host.root);
                } else if (message != null && !message.isEmpty()) {
                    host.downloadButton.setText(R.string.retry);
                    host.jaPackError.setText(message);
                    host.jaPackError.setVisibility(View.VISIBLE);
                } else {
                    host.downloadButton.setText(R.string.onboarding_5_download);
                    host.jaPackMissing.setText(R.string.home_ja_pack_missing);
                }
                break;
            }
            case T_OCR_STATUS: {
                OcrSettingsPanel panel = (OcrSettingsPanel) target;
                App app = (App) data;
                boolean hooked = enabled;
                AppSettings settings = app.settings;
                // Without settings nothing is posted, so the panel keeps its previous status.
                if (settings == null) return;
                int autoMs = settings.getAutoStableMs();
                boolean fast = settings.isFastOcrMode();
                boolean ignoreSys = settings.isIgnoreSystemBars();
                // Smart visibility is reported as on only when the setting is enabled and the hook
                // flag is true together.
                boolean smart = settings.isSmartVisibilityEnabled() && hooked;
                // Only the size of the whitelist is passed on, not its package names.
                int whitelist = settings.getWhitelistPackages().size();
                // The update is posted through runOnMain instead of applied here, so the panel is
                // touched via the main-thread executor whichever thread runs this branch.
                AppExecutors.runOnMain(new StatusUpdater(
                        panel, autoMs, fast, ignoreSys, smart, whitelist));
                break;
            }
            case T_FONT_DIALOG: {
                BubbleSettingsPage page = (BubbleSettingsPage) target;
                App app = (App) data;
                boolean installed = enabled;
                // An inactive page gets no dialog.
                if (!page.active) return;
                // When the font is not installed, the second label gets an appended hint saying to
                // download it from the language pack page first.
                String[] options = {
                        page.uiBuilder.context.getString(R.string.settings_font_system),
                        installed
                                ? page.uiBuilder.context.getString(R.string.settings_font_lxgw)
                                : page.uiBuilder.context.getString(R.string.settings_font_lxgw) + "（需先在语言包页下载）"
                };
                // Row 1 is preselected only for the exact name "lxgw_wenkai"; any other name, null
                // included, selects the system font row.
                int current = "lxgw_wenkai".equals(page.fontName) ? 1 : 0;
                FontChoiceListener listener = new FontChoiceListener(page, installed, app);
                // The one-element holder is handed to each row's DialogRunnable before the dialog
                // exists; dialogs[0] is filled only after showDialog returns.
                Dialog[] dialogs = {null};
                LayoutHelper ui = page.uiBuilder;
                LinearLayout list = ui.createColumn();
                list.setBackground(ui.roundedBackground(R.color.surface_subtle, R.dimen.radius_button));
                list.setClipToOutline(true);
                for (int i = 0; i < options.length; i++) {
                    // Dividers go only between rows, so the two options get one divider.
                    if (i > 0) list.addView(ui.createDivider());
                    boolean sel = i == current;
                    LinearLayout row = ui.createRow();
                    row.setMinimumHeight(ui.dimenPx(R.dimen.row_height));
                    ui.applyPadding(row, R.dimen.space_md, R.dimen.space_sm);
                    row.setBackground(ui.withRipple(sel
                            ? ui.roundedBackground(R.color.primary_container, R.dimen.radius_xs)
                            : ui.roundedBackground(R.color.transparent, R.dimen.radius_xs)));
                    TextView name = ui.createText(options[i], R.dimen.text_body,
                            sel ? R.color.primary : R.color.text_primary);
                    name.setTypeface(sel ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface);
                    // Zero width with weight 1 lets the name take all leftover width, pushing the
                    // check icon to the row's end.
                    row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    if (sel) row.addView(ui.createIcon(R.drawable.ic_check, R.color.primary, R.dimen.icon_sm));
                    LayoutHelper.setClickAction(row, new DialogRunnable(dialogs, listener, i, 1));
                    list.addView(row);
                }
                dialogs[0] = DialogHelper.showDialog(ui,
                        page.uiBuilder.context.getText(R.string.settings_font),
                        list, R.string.cancel, 0, false, null);
                break;
            }
            case T_SNAPSHOT: {
                TranslateService service = (TranslateService) target;
                ServiceSnapshot snapshot = (ServiceSnapshot) data;
                boolean manual = enabled;
                // Overlay updates need both a manager and a running service; the notification
                // still needs running, but the listeners below are notified in every case.
                if (service.overlayManager != null && service.running) {
                    OverlayManager mgr = service.overlayManager;
                    PipelineState reportedState = snapshot.state;
                    TriggerMode trigger = snapshot.triggerMode;
                    SourceLang srcLang = snapshot.sourceLang;
                    // Missing trigger mode or language fall back to HYBRID and AUTO.
                    mgr.triggerMode = trigger != null ? trigger : TriggerMode.HYBRID;
                    mgr.sourceLang = srcLang != null ? srcLang : SourceLang.AUTO;
                    mgr.manualMode = manual;
                    boolean showAutoHint = mgr.triggerMode == TriggerMode.HYBRID && !manual;
                    FloatingBallView ball = mgr.ballView;
                    ball.setAutoModeActive(showAutoHint);
                    // A null state is drawn as IDLE, but the hide/edge choice below tests the raw
                    // reportedState, so null takes the animateBallToEdge path.
                    PipelineState state = reportedState != null ? reportedState : PipelineState.IDLE;
                    PipelineState prevState = ball.state;
                    ball.state = state;
                    // Any delayed task left from an earlier snapshot, such as the post-pulse task
                    // scheduled below, is cancelled so it cannot act on the new state.
                    if (ball.dragPressTask != null) {
                        ball.mainHandler.removeCallbacks(ball.dragPressTask);
                        ball.dragPressTask = null;
                    }
                    // The arc grows with pipeline progress: 110° while capturing or detecting,
                    // 225° recognizing, 330° translating.
                    if (state == PipelineState.CAPTURING || state == PipelineState.DETECTING) {
                        ball.expression = FloatingBallView.Expression.THINKING;
                        ball.sweepAngle = 110f;
                        ball.setAwakeVisual(true);
                        ball.startSpin();
                    } else if (state == PipelineState.RECOGNIZING) {
                        ball.expression = FloatingBallView.Expression.THINKING;
                        ball.sweepAngle = 225f;
                        ball.setAwakeVisual(true);
                        ball.startSpin();
                    } else if (state == PipelineState.TRANSLATING) {
                        ball.expression = FloatingBallView.Expression.THINKING;
                        ball.sweepAngle = 330f;
                        ball.setAwakeVisual(true);
                        ball.startSpin();
                    } else if (state == PipelineState.SHOWING) {
                        ball.stopSpin();
                        ball.sweepAngle = 0f;
                        // The happy pulse plays only when arriving from a busy state with
                        // expression animation enabled; otherwise SHOWING settles to the idle
                        // face.
                        if (prevState.isBusy() && ball.expressionAnimEnabled) {
                            ball.expression = FloatingBallView.Expression.HAPPY;
                            ball.setAwakeVisual(true);
                            if (ball.pulseAnimator != null) ball.pulseAnimator.cancel();
                            ball.pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
                            ball.pulseAnimator.setDuration(420);
                            ball.pulseAnimator.addUpdateListener(new PositionUpdater(ball, 1));
                            ball.pulseAnimator.start();
                            // The follow-up task fires once the 420 ms pulse ends and is kept in
                            // dragPressTask so the next snapshot can cancel it.
                            ball.dragPressTask = new OverlayTask(ball, 2);
                            ball.mainHandler.postDelayed(ball.dragPressTask, 420);
                        } else {
                            ball.expression = FloatingBallView.Expression.IDLE;
                            ball.setAwakeVisual(false);
                        }
                    } else if (state == PipelineState.FOLLOWING) {
                        ball.stopSpin();
                        ball.sweepAngle = 0f;
                        ball.expression = FloatingBallView.Expression.IDLE;
                        ball.setAwakeVisual(false);
                    } else if (state == PipelineState.ERROR) {
                        ball.stopSpin();
                        ball.sweepAngle = 0f;
                        ball.expression = FloatingBallView.Expression.ERROR;
                        ball.setAwakeVisual(true);
                        if (ball.expressionAnimEnabled) {
                            if (ball.scaleAnimator != null) ball.scaleAnimator.cancel();
                            // The shake swings by the kick in px from a 6 dp base: at density 2
                            // that is ±12 px, then ±7.2 px, back to 0 over 300 ms.
                            float kick = ball.dpToPx(6f);
                            ball.scaleAnimator = ObjectAnimator.ofFloat(ball, View.TRANSLATION_X, 0f, -kick, kick, -kick * 0.6f, kick * 0.6f, 0f);
                            ball.scaleAnimator.setDuration(300);
                            ball.scaleAnimator.start();
                        }
                    } else if (state == PipelineState.INSPECT) {
                        ball.stopSpin();
                        ball.sweepAngle = 0f;
                        ball.expression = FloatingBallView.Expression.HAPPY;
                        ball.setAwakeVisual(true);
                    } else {
                        ball.stopSpin();
                        ball.sweepAngle = 0f;
                        ball.expression = FloatingBallView.Expression.IDLE;
                        ball.setAwakeVisual(false);
                    }
                    ball.invalidate();
                    // Settled states schedule auto-hide; busy, error, inspect or null states move
                    // the ball to the edge instead.
                    if (reportedState == PipelineState.IDLE || reportedState == PipelineState.SHOWING || reportedState == PipelineState.FOLLOWING) {
                        mgr.scheduleAutoHide();
                    } else {
                        mgr.animateBallToEdge();
                    }
                }
                if (service.running) {
                    android.app.NotificationManager nm = service.getSystemService(android.app.NotificationManager.class);
                    if (nm != null) {
                        try {
                            // Reposting under the same id 1001 replaces the earlier notification;
                            // a SecurityException is swallowed so a denied notification cannot
                            // stop the listener loop.
                            nm.notify(1001, NotificationFactory.buildNotification(service, snapshot));
                        } catch (SecurityException ignored) { }
                    }
                }
                // Listeners receive the snapshot even when the service is not running or has no
                // overlay manager.
                for (TranslateService.SnapshotListener listener : TranslateService.snapshotListeners) {
                    listener.onSnapshot(snapshot);
                }
                break;
            }
            // Reached for every type not matched above; overlayManager is dereferenced with no
            // null check.
            default: {
                // PipelineListener — 检测框闪烁
                PipelineListener listener = (PipelineListener) target;
                boolean showing = enabled;
                List<DetectedBox> rects = (List<DetectedBox>) data;
                BubbleOverlayView bubble = listener.service.overlayManager.bubbleView;
                // Scale is reset before either branch so a leftover scale cannot distort the
                // redrawn boxes.
                bubble.scaleX = 1f; bubble.scaleY = 1f;
                // Both branches show the view and rebuild fadingRects; the showing branch also
                // drops boxes whose scaled rect overlaps the bubble, while the other keeps every
                // non-empty box.
                if (showing) {
                    BubbleOverlayView bv = listener.service.overlayManager.bubbleView;
                    bv.animate().cancel();
                    bv.setAlpha(1f);
                    bv.setVisibility(View.VISIBLE);
                    bv.overlaysVisible = true;
                    bv.fadingRects.clear();
                    if (rects != null) {
                        for (DetectedBox box : rects) {
                            // Null boxes, boxes without a rect and empty rects are skipped.
                            if (box != null && box.rect != null && !box.rect.isEmpty()) {
                                RectF scaled = bv.scaleRect(box.rect);
                                if (!bv.overlapsBubble(BubbleOverlayView.toRectBox(scaled))) {
                                    // Entries are keyed by box id, so a later box with a duplicate
                                    // id replaces the earlier one.
                                    bv.fadingRects.put(box.id, scaled);
                                }
                            }
                        }
                    }
                    // Shimmer runs only while at least one rect remains; an empty result stops it.
                    if (!bv.fadingRects.isEmpty()) {
                        bv.startShimmer();
                    } else {
                        bv.stopShimmer();
                    }
                    bv.rebuildRects();
                    bv.invalidate();
                } else {
                    BubbleOverlayView ov = listener.service.overlayManager.bubbleView;
                    ov.animate().cancel();
                    ov.setAlpha(1f);
                    ov.setVisibility(View.VISIBLE);
                    ov.overlaysVisible = true;
                    ov.fadingRects.clear();
                    if (rects != null) {
                        for (DetectedBox box : rects) {
                            if (box != null && box.rect != null && !box.rect.isEmpty()) {
                                ov.fadingRects.put(box.id, ov.scaleRect(box.rect));
                            }
                        }
                    }
                    if (!ov.fadingRects.isEmpty()) {
                        ov.startShimmer();
                    } else {
                        ov.stopShimmer();
                    }
                    ov.rebuildRects();
                    ov.invalidate();
                }
                break;
            }
        }
    }
}
