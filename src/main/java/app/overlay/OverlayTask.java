/*
 * Runs one of three ball actions, picked by kind. A long press opens a radial menu of six actions
 * around the ball. A single tap resumes a timed pause if one is active and then toggles capture.
 * Any other kind resets the ball to its idle expression. The menu path gets the OverlayManager
 * through the ball's gesture listener. It adds a full-screen overlay window once, then rebuilds
 * that window's children on every long press. It places each item on an arc facing into the screen
 * and hands each item to a staggered reveal task.
 */
package app.overlay;

import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;
import com.velvevex.core.PipelineState;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.service.TranslateService;
import app.ui.LayoutHelper;
import app.ui2.DispatchRunnable;
import compat.ResourceHolder;
import app.translate.tasks.OverlayHostHolder;
import app.translate2.CapturePipeline;

/** run dispatch by kind. */
public final class OverlayTask implements Runnable {

    private final int kind;
    private final FloatingBallView view;

    public OverlayTask(FloatingBallView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // 长按:展开环形菜单
                // A long press that fires during a drag is ignored, so dragging never opens the
                // menu.
                if (view.dragging) break;
                // Setting consumed and canceling the pending tap keeps the touch release from also
                // counting as a single tap.
                view.consumed = true;
                view.cancelPendingTap();
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                FloatingBallView.GestureListener g = view.gestureListener;
                if (g != null) {
                    OverlayManager a = ((BallGestureHandler) g).overlay;
                    a.animateBallToEdge();
                    // If the overlay is not showing, the ball still snaps to the edge, but no menu
                    // is built.
                    if (!a.shown) break;
                    if (!a.bubbleAttached) {
                        // The window covers the full screen, takes no focus and may lay out past
                        // the screen limits, so menu items can sit anywhere around the ball.
                        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                PixelFormat.TRANSLUCENT);
                        p.gravity = Gravity.TOP | Gravity.START;
                        OverlayManager.applyLayoutFlags(p);
                        a.bubbleParams = p;
                        ScrimOverlay radial = a.toolbarView;
                        radial.setBlurBehindActive(
                                ScrimOverlay.applyBlurFlag(a.windowManager, p));
                        // The window is added only once. bubbleAttached stops later long presses
                        // from adding a second copy.
                        a.addViewSafely(radial, a.bubbleParams);
                        a.bubbleAttached = true;
                    } else if (a.bubbleParams != null) {
                        ScrimOverlay radial = a.toolbarView;
                        radial.setBlurBehindActive(
                                ScrimOverlay.applyBlurFlag(a.windowManager, a.bubbleParams));
                        try {
                            // The layout is refreshed so a changed blur setting takes effect. A
                            // RuntimeException here, for example when the view is no longer
                            // attached, is swallowed and the menu is still rebuilt.
                            a.windowManager.updateViewLayout(a.toolbarView, a.bubbleParams);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    int sz = a.ballView.getTotalSizePx();
                    // Ball centre, used both as the arc centre and as the point the items fly out
                    // from.
                    float cx = a.ballX + sz * 0.5f;
                    float cy = a.ballY + sz * 0.5f;
                    boolean right = a.dockedRight;
                    TriggerMode trigger = a.triggerMode;
                    SourceLang src = a.sourceLang;
                    boolean paused = a.manualMode;
                    int vw = a.screenWidth;
                    int vh = a.screenHeight;
                    ScrimOverlay q = a.toolbarView;
                    // The previous menu is torn down first: animations canceled, children removed
                    // and the pending list cleared, so repeated long presses do not pile up items.
                    q.cancelAnimations();
                    q.removeAllViews();
                    q.pending.clear();
                    q.updateScrim();
                    q.shown = true;
                    q.setVisibility(View.VISIBLE);
                    q.animate().cancel();
                    q.animate().alpha(1f).setDuration(150)
                            .withEndAction(null)
                            .start();
                    // The radius is at least 96 dp even if the dimension resource is smaller, so
                    // items do not overlap the ball.
                    float radius = Math.max(
                            q.getResources().getDimension(R.dimen.radial_menu_radius),
                            q.dpToPx(96));
                    int itemW = q.dpToPx(64);
                    int itemH = q.dpToPx(64);
                    float margin = q.dpToPx(12);
                    // Auto shows as active only in HYBRID trigger mode while not manually paused.
                    boolean autoOn = trigger == TriggerMode.HYBRID && !paused;
                    // Japanese, Korean and English get their full-name labels, and any other
                    // source language shows the auto label.
                    String srcLab = src == SourceLang.JA
                            ? q.getContext().getString(R.string.lang_ja_full)
                            : (src == SourceLang.KO
                            ? q.getContext().getString(R.string.lang_ko_full)
                            : (src == SourceLang.EN
                            ? q.getContext().getString(R.string.lang_en_full)
                            : q.getContext().getString(R.string.lang_auto)));
                    // Entries carry ids 1 to 6 in array order, and the array index also picks the
                    // arc position. The stop entry is the only one built with a true last
                    // argument.
                    ScrimOverlay.OverlayMessage[] acts = new ScrimOverlay.OverlayMessage[]{
                            new ScrimOverlay.OverlayMessage(1, R.drawable.ic_auto,
                                    q.getContext().getString(R.string.overlay_radial_auto), autoOn, false),
                            new ScrimOverlay.OverlayMessage(2, R.drawable.ic_translate,
                                    srcLab, false, false),
                            new ScrimOverlay.OverlayMessage(3, R.drawable.ic_refresh,
                                    q.getContext().getString(R.string.overlay_radial_retranslate),
                                    false, false),
                            new ScrimOverlay.OverlayMessage(4, R.drawable.ic_pause,
                                    q.getContext().getString(R.string.overlay_radial_pause), paused, false),
                            new ScrimOverlay.OverlayMessage(5, R.drawable.ic_book,
                                    q.getContext().getString(R.string.overlay_radial_open_app), false, false),
                            new ScrimOverlay.OverlayMessage(6, R.drawable.ic_stop,
                                    q.getContext().getString(R.string.overlay_radial_stop), false, true)
                    };
                    float safeW = Math.max(1, vw);
                    float safeH = Math.max(1, vh);
                    float pw = itemW;
                    float ph = itemH;
                    float itemPx = Math.max(pw, ph);
                    float[][] pos = new float[6][2];
                    // The arc faces into the screen: centred on 0° (pointing right) for a
                    // left-docked ball and on 180° for a right-docked one.
                    float dir = right ? 180f : 0f;
                    float span = 156f;
                    // A 156° span split into 5 steps puts items 31.2° apart. On the left side the
                    // angles run from -78° to 78°, and on the right side from 102° to 258°.
                    float end = dir - span / 2f;
                    float step = span / 5;
                    float halfw = itemPx * 0.5f;
                    float minX = halfw + margin;
                    float minY = halfw + margin;
                    // Centres are kept at least half an item plus the margin from every edge. On a
                    // screen too small for that range, max is floored at min and every item
                    // collapses to the min coordinate.
                    float maxX = Math.max(minX, safeW - halfw - margin);
                    float maxY = Math.max(minY, safeH - halfw - margin);
                    for (int i = 0; i < 6; i++) {
                        // 以球心为圆心、radius 为半径排成一段圆弧,并夹在可见区域内
                        float slot = right ? i : 5 - i;
                        float ang = end + slot * step;
                        double r = Math.toRadians(ang);
                        float wx = (float) (Math.cos(r) * radius) + cx;
                        float wy = (float) (Math.sin(r) * radius) + cy;
                        pos[i][0] = Math.max(minX, Math.min(maxX, wx));
                        pos[i][1] = Math.max(minY, Math.min(maxY, wy));
                    }
                    for (int i = 0; i < 6; i++) {
                        final ScrimOverlay.OverlayMessage act = acts[i];
                        LinearLayout cell = new LinearLayout(q.getContext());
                        cell.setOrientation(LinearLayout.VERTICAL);
                        cell.setGravity(Gravity.CENTER);
                        // The circle uses the item-size dimension, while the cell that holds it
                        // and its label is the fixed 64 dp box used for placement.
                        int sizePx = q.getResources().getDimensionPixelSize(R.dimen.radial_item_size);
                        FrameLayout bg = new FrameLayout(q.getContext());
                        GradientDrawable gbg = new GradientDrawable();
                        gbg.setShape(GradientDrawable.OVAL);
                        boolean danger = act.hideAfter;
                        boolean active = act.sticky;
                        // Style priority: the danger flag wins over the active flag, and the glass
                        // look with 212 alpha is used only when blur is on behind the window.
                        if (danger) {
                            gbg.setColor(ResourceHolder.getColor(q.getContext(), R.color.overlay_dismiss_bg));
                            gbg.setStroke(q.dpToPx(1), ResourceHolder.getColor(q.getContext(), R.color.overlay_dismiss_icon));
                        } else if (active) {
                            gbg.setColor(ResourceHolder.getColor(q.getContext(), R.color.overlay_radial_active));
                            gbg.setStroke(q.dpToPx(1), ResourceHolder.getColor(q.getContext(), R.color.overlay_ball_ring));
                        } else if (q.blurBehind) {
                            gbg.setColor(LayoutHelper.withAlpha(ResourceHolder.getColor(q.getContext(), R.color.overlay_glass_bg), 212));
                            gbg.setStroke(q.dpToPx(1), ResourceHolder.getColor(q.getContext(), R.color.overlay_glass_stroke));
                        } else {
                            gbg.setColor(ResourceHolder.getColor(q.getContext(), R.color.overlay_glass_bg));
                            gbg.setStroke(q.dpToPx(1), ResourceHolder.getColor(q.getContext(), R.color.overlay_radial_stroke));
                        }
                        bg.setBackground(gbg);
                        bg.setElevation(q.getResources().getDimension(R.dimen.elevation_floating));
                        ImageView icon = new ImageView(q.getContext());
                        icon.setImageResource(act.level);
                        int tint = danger
                                ? ResourceHolder.getColor(q.getContext(), R.color.overlay_dismiss_icon)
                                : (active
                                ? ResourceHolder.getColor(q.getContext(), R.color.overlay_dismiss_icon)
                                : ResourceHolder.getColor(q.getContext(), R.color.overlay_radial_text));
                        icon.setColorFilter(tint);
                        int iconSize = q.getResources().getDimensionPixelSize(R.dimen.icon_md);
                        bg.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
                        cell.addView(bg, new LinearLayout.LayoutParams(sizePx, sizePx));
                        TextView t = new TextView(q.getContext());
                        t.setText(act.text);
                        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                        t.setTextColor(ResourceHolder.getColor(q.getContext(), R.color.overlay_toast_text));
                        t.setGravity(Gravity.CENTER);
                        t.setSingleLine(true);
                        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        tp.topMargin = q.dpToPx(2);
                        cell.addView(t, tp);
                        // The click listener gets the overlay and the action entry, so dispatching
                        // the tap needs no index lookup.
                        cell.setOnClickListener(new ControlClickListener(0, q, act));
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemW, itemH);
                        // The margins turn the computed centre into a top-left corner, so a centre
                        // at 300 with a 176 px cell gives a left margin of 212.
                        lp.leftMargin = Math.round(pos[i][0] - itemW * 0.5f);
                        lp.topMargin = Math.round(pos[i][1] - itemH * 0.5f);
                        q.addView(cell, lp);
                        // The pending list tracks the cells added in this pass. It is cleared at
                        // the start of each rebuild.
                        q.pending.add(cell);
                        // 初始位于球心,随后展开到目标位置
                        float cellX = cx - pos[i][0];
                        float cellY = cy - pos[i][1];
                        cell.setTranslationX(cellX);
                        cell.setTranslationY(cellY);
                        cell.setScaleX(0.35f);
                        cell.setScaleY(0.35f);
                        cell.setAlpha(0f);
                        // Each cell's reveal task is delayed 22 ms more than the one before, so
                        // the last of the six starts 110 ms after the first.
                        cell.postDelayed(new DispatchRunnable(5, q, cell), i * 22L);
                    }
                }
                break;
            }
            case 1: { // 单击:切换捕获,暂停中则先恢复并提示
                // The tap is now running, so the stored reference is dropped and a later cancel
                // has nothing to remove.
                view.pendingTap = null;
                FloatingBallView.GestureListener g = view.gestureListener;
                if (g != null) {
                    OverlayManager a = ((BallGestureHandler) g).overlay;
                    a.animateBallToEdge();
                    OverlayManager.DockCallback cb = a.callback;
                    if (cb != null) {
                        TranslateService svc = ((OverlayHostHolder) cb).service;
                        CapturePipeline pipe = svc.pipeline;
                        boolean stillPaused;
                        synchronized (pipe) {
                            // The pause deadline is read under the pipeline's lock. Any deadline
                            // later than the current wall-clock time counts as still paused.
                            stillPaused = System.currentTimeMillis() < pipe.pausedUntil;
                        }
                        if (stillPaused) {
                            CapturePipeline capture = svc.pipeline;
                            synchronized (capture) {
                                // Setting the deadline to 0 ends the timed pause at once, and the
                                // toast tells the user capture has resumed.
                                capture.pausedUntil = 0L;
                            }
                            svc.overlayManager.showMessage(svc.getString(R.string.overlay_resumed_toast),
                                    false, null, null);
                        }
                        // Capture is toggled on every tap, whether or not a pause was just
                        // cleared.
                        svc.pipeline.toggle();
                    }
                }
                break;
            }
            default: { // 回到空闲表情
                PipelineState s = view.state;
                // Only the showing, following and idle states reset the face to idle. In any other
                // state this task leaves the expression as it is.
                if (s == PipelineState.SHOWING || s == PipelineState.FOLLOWING
                        || s == PipelineState.IDLE) {
                    view.expression = FloatingBallView.Expression.IDLE;
                    view.setAwakeVisual(false);
                    view.invalidate();
                }
                break;
            }
        }
    }
}
