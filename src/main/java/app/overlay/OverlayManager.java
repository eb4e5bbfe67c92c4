/*
 * Owns the overlay windows the app draws over other apps: a full-screen bubble layer, a draggable
 * floating ball, a dismiss target, a scrim, a translation card and a toast. The constructor
 * creates all of them but attaches none. show() adds the bubble layer and the ball, and the other
 * windows are added elsewhere and tracked by boolean flags. OverlayTask2 mode 2 removes every
 * window again. Ball position lives in ballX/ballY and reaches the window through setBallPosition,
 * while MotionController runs the delayed edge hide and the snaps. Through
 * FrameCaptureHolder.OcrRegion, getOccupiedRects reports the areas covered by these windows as
 * screen fractions.
 */
package app.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevex.App;
import com.velvevex.R;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TriggerMode;
import com.velvevex.data.AppSettings;

import app.settings.BubbleSettingsPage;
import app.translate.tasks.OverlayHostHolder;
import compat.ResourceHolder;
import capture.FrameCaptureHolder;
import app.translate2.LanguageCache;
import text.vertical.BubbleStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class OverlayManager implements FrameCaptureHolder.OcrRegion {
    public final DockCallback callback;
    public final Context appContext;
    public final WindowManager windowManager;
    public final MotionController snapController;
    public final BubbleOverlayView bubbleView;
    public final FloatingBallView ballView;
    public final DismissTargetView statusView;
    public final ScrimOverlay toolbarView;
    public final TranslationCard indicatorView;
    public final ToastView toastView;
    public WindowManager.LayoutParams bubbleParams;
    public WindowManager.LayoutParams ballParams;
    public WindowManager.LayoutParams indicatorParams;
    public WindowManager.LayoutParams overlayParams;
    /**
     * Screen size in pixels, at least 1 on each path of updateScreenSize. It is measured in the
     * constructor and again on each show().
     */
    public int screenWidth;
    public int screenHeight;
    /** Screen pixels per unit of the scroll matcher's shift (a fraction of the frame height). */
    public volatile float pixelScale = 1f;
    /**
     * Top-left corner of the ball window in screen pixels. setBallPosition copies these into
     * ballParams.
     */
    public int ballX;
    public int ballY;
    /**
     * Set by show() and cleared by OverlayTask2 mode 2. Several methods return early while it is
     * false.
     */
    public boolean shown;
    public boolean manualMode;
    /**
     * While true, setOverlayVisible(true) still leaves the bubble layer and the ball INVISIBLE.
     */
    public boolean suppressed;
    public boolean dockedRight = true;
    /**
     * Tracks the toast window. showMessage sets it, and both AutoHideTask and the teardown clear
     * it after removing the window.
     */
    public boolean panelAttached;
    public boolean autoEdgeHide = true;
    /**
     * Tracks the statusView window. OverlayTask2 mode 0 and the teardown remove that view and
     * clear this flag.
     */
    public boolean ballAttached;
    /**
     * Read together with toolbarView.shown in getOccupiedRects; the teardown clears it when the
     * scrim window is removed.
     */
    public boolean bubbleAttached;
    public boolean indicatorAttached;
    public TriggerMode triggerMode = TriggerMode.HYBRID;
    public SourceLang sourceLang = SourceLang.AUTO;

    public interface DockCallback {}

    /**
     * The screen is measured before the views are built, so the bubble view starts with the right
     * viewport height. Each view gets a listener adapter pointing back here. The toast's dismiss
     * listener is BallPositionListener mode 0, which AutoHideTask casts to reach this manager.
     */
    public OverlayManager(Context context, OverlayHostHolder hostHolder) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        this.snapController = new MotionController();
        DockCallback dockCallback = hostHolder;
        this.callback = dockCallback;
        this.updateScreenSize();
        BubbleOverlayView bubbleOverlayView = new BubbleOverlayView(this.appContext);
        bubbleOverlayView.setViewportHeight(this.screenHeight);
        this.bubbleView = bubbleOverlayView;
        this.ballView = new FloatingBallView(this.appContext);
        this.statusView = new DismissTargetView(this.appContext);
        this.toolbarView = new ScrimOverlay(this.appContext);
        this.indicatorView = new TranslationCard(this.appContext);
        this.toastView = new ToastView(this.appContext);
        this.ballView.setGestureListener(new BallGestureHandler(this));
        this.toolbarView.setListener(new BubbleListenerAdapter(this));
        this.bubbleView.setInspectListener(new InspectListenerAdapter(this));
        this.indicatorView.setListener(new StateListenerAdapter(this));
        this.toastView.setDismissListener(new BallPositionListener(this, 0));
    }

    /**
     * On API 28 and later the params go through DisplayCutoutCompat.setShortEdgesMode; on older
     * releases they are left unchanged.
     */
    public static void applyLayoutFlags(WindowManager.LayoutParams layoutParams) {
        if (Build.VERSION.SDK_INT >= 28) {
            app.compat.DisplayCutoutCompat.setShortEdgesMode(layoutParams);
        }
    }

    /**
     * Adds the bubble layer and then the ball window, so the ball stays on top, and marks the
     * overlay shown. The ball goes back to its last saved dock (settings), or to the right edge a
     * third of the way down the first time. Does nothing while already shown; OverlayTask2 mode 2
     * removes the windows again.
     */
    public final void show(AppSettings appSettings) {
        if (shown) {
            return;
        }
        updateScreenSize();
        bubbleView.setViewportHeight(screenHeight);
        // The scale is the screen height in pixels. A shift of 0.1 on a 2400 px tall screen is 240
        // px.
        pixelScale = screenHeight;
        // Full screen and not touchable, so touches reach the app below until inspect mode
        // (OverlayVisibilityTask) clears FLAG_NOT_TOUCHABLE.
        WindowManager.LayoutParams layer = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layer.gravity = Gravity.TOP | Gravity.START;
        applyLayoutFlags(layer);
        overlayParams = layer;
        addViewSafely(bubbleView, overlayParams);
        // Applied before the ball is placed, because the ball size comes from the settings.
        applySettings(appSettings);
        int size = ballView.getTotalSizePx();
        int margin = dpToPx(8);
        int x = appSettings != null ? appSettings.getBallLastX() : -1;
        int y = appSettings != null ? appSettings.getBallLastY() : -1;
        // -1 means no position was saved yet.
        if (x < 0 || y < 0) {
            boolean right = appSettings == null || appSettings.isBallDockedRight();
            // Example with a 1080 x 2400 screen, a 144 px ball and density 2.625, where 8 dp is 21
            // px: x = 1080 - 144 - 21 = 915 on the right edge (21 on the left), and y = 2400 / 3 =
            // 800.
            x = right ? screenWidth - size - margin : margin;
            y = screenHeight / 3;
        }
        // The saved dock is placed again, so a position from another screen size stays on screen.
        MotionController.Placement placement = MotionController.createPlacement(x, y, size, size,
                screenWidth, screenHeight, margin, dpToPx(40), dpToPx(48));
        ballX = placement.visibleX;
        ballY = placement.targetY;
        dockedRight = placement.nearRight;
        // LAYOUT_NO_LIMITS lets the edge-hidden ball sit partly off screen (negative x).
        WindowManager.LayoutParams ball = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        ball.gravity = Gravity.TOP | Gravity.START;
        ball.x = ballX;
        ball.y = ballY;
        applyLayoutFlags(ball);
        ballParams = ball;
        addViewSafely(ballView, ballParams);
        shown = true;
        // Starts the 3 s edge-hide timer for the newly placed ball.
        scheduleAutoHide();
    }

    /**
     * Null settings change nothing. The ball's auto-mode indicator is active only in HYBRID
     * trigger mode while manualMode is false. The bubble style starts from BubbleOverlayView's
     * defaults and takes mode, font scale, background opacity, vertical text and typeface from the
     * settings.
     */
    public final void applySettings(AppSettings appSettings) {
        if (appSettings != null) {
            int ballSizeDp = appSettings.getBallSizeDp();
            FloatingBallView floatingBallView = this.ballView;
            floatingBallView.setBallSizeDp(ballSizeDp);
            floatingBallView.setIdleAlpha(appSettings.getBallIdleAlpha());
            boolean expressionAnim = appSettings.isBallExpressionAnim();
            floatingBallView.setExpressionAnimEnabled(expressionAnim);
            boolean autoEdgeHide = appSettings.isBallAutoEdgeHide();
            this.autoEdgeHide = autoEdgeHide;
            TriggerMode triggerMode = appSettings.getTriggerMode();
            this.triggerMode = triggerMode;
            SourceLang sourceLang = appSettings.getSourceLang();
            this.sourceLang = sourceLang;
            TriggerMode triggerMode2 = this.triggerMode;
            boolean render = triggerMode2 != TriggerMode.HYBRID ? false : true;
            boolean active = render && !manualMode;
            floatingBallView.setAutoModeActive(active);
            Context context = this.appContext;
            BubbleStyle.BubbleStyleBuilder b2 = BubbleOverlayView.buildDefaultStyle(context).toBuilder();
            b2.mode = appSettings.getBubbleStyleMode();
            b2.fontScale = appSettings.getFontScale();
            b2.backgroundOpacity = appSettings.getBubbleAlpha();
            boolean verticalRender = appSettings.isVerticalRenderEnabled();
            b2.verticalText = verticalRender;
            // The bubble font chosen in the settings (null keeps the default face).
            b2.typeface = BubbleSettingsPage.createFontTypeface(App.instance != null ? App.instance.modelManager : null, appSettings.getFontId());
            BubbleStyle style = new BubbleStyle(b2);
            bubbleView.setBubbleStyle(style);
        }
    }

    /**
     * The shimmer is stopped in both cases. Only when fadingRects has entries are they cleared,
     * the rects rebuilt and the view redrawn. The bubbles map is left as is.
     */
    public final void clearBubbles() {
        BubbleOverlayView bubbleOverlayView = bubbleView;
        LinkedHashMap linkedHashMap = bubbleOverlayView.fadingRects;
        if (linkedHashMap.isEmpty()) {
            bubbleOverlayView.stopShimmer();
            return;
        }
        bubbleOverlayView.stopShimmer();
        linkedHashMap.clear();
        bubbleOverlayView.rebuildRects();
        bubbleOverlayView.invalidate();
    }

    /**
     * Removes the card window if it is attached, then passes -1 to setSelectedBubbleId.
     */
    public final void clearSelection() {
        if (indicatorAttached) {
            removeViewSafely(indicatorView);
            indicatorAttached = false;
        }
        bubbleView.setSelectedBubbleId(-1);
    }

    /**
     * Gathers pixel rects from the rendered bubbles, the visible ball, the attached toast and
     * card, and the whole screen while the scrim is shown. Each rect is grown by 6 dp, divided by
     * the screen size and clamped with LanguageCache.clampUnit, and rects whose edges meet or
     * cross are dropped. Example with a 1080 px width and 6 dp = 16 px: ball edges 915 and 1059
     * become (899 / 1080) = 0.832 and (1075 / 1080) = 0.995. With no rects, or a non-positive
     * screen size, the result is an empty list.
     */
    @Override
    public final List<RectBox> getOccupiedRects() {
        List<RectBox> renderedRects = bubbleView.getRenderedBubbleRects();
        RectBox ballRect = this.getBallRect();
        int currentWidth = screenWidth;
        int currentHeight = screenHeight;
        float padding = dpToPx(6);
        ArrayList<RectBox> combinedRects = new ArrayList<>();
        if (renderedRects != null) {
            combinedRects.addAll(renderedRects);
        }
        if (ballRect != null) {
            if (!ballRect.isEmpty()) {
                combinedRects.add(ballRect);
            }
        }
        // The toast and the card are in the captured frames too, and while the radial menu is
        // open its scrim covers the whole screen.
        addWindowRect(combinedRects, toastView, panelAttached);
        addWindowRect(combinedRects, indicatorView, indicatorAttached);
        if (bubbleAttached && toolbarView.shown) {
            combinedRects.add(new RectBox(0, 0, currentWidth, currentHeight));
        }
        if (combinedRects.isEmpty() || currentWidth <= 0 || currentHeight <= 0) {
            List<RectBox> emptyList = Collections.emptyList();
            return emptyList;
        }
        ArrayList<RectBox> expandedRects = new ArrayList<>(combinedRects.size());
        float offset = Math.max(0.0f, padding);
        int i2 = 0;
        // Expand each rect by the padding and normalize it to screen fractions
        while (i2 < combinedRects.size()) {
            RectBox rect = combinedRects.get(i2);
            if (rect != null) {
                float left = LanguageCache.clampUnit((rect.left - offset) / (float) currentWidth);
                float top = LanguageCache.clampUnit((rect.top - offset) / (float) currentHeight);
                float right = LanguageCache.clampUnit((rect.right + offset) / (float) currentWidth);
                float bottom = LanguageCache.clampUnit((rect.bottom + offset) / (float) currentHeight);
                if (right > left && bottom > top) {
                    expandedRects.add(new RectBox(left, top, right, bottom));
                }
            }
            i2++;
        }
        return expandedRects;
    }

    /** Adds the screen rect of an attached overlay window's view while it is visible. */
    private static void addWindowRect(List<RectBox> out, View view, boolean attached) {
        // The width check skips a view that has not been laid out yet, whose size would still be
        // 0.
        if (attached && view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            out.add(new RectBox(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        }
    }

    /**
     * Rounds to the nearest pixel, so 8 dp at density 2.625 gives 21 px.
     */
    public final int dpToPx(int dp) {
        Resources resources = appContext.getResources();
        float density = resources.getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Returns null unless the overlay is shown and the ball is VISIBLE (0). The rect is a square
     * of getTotalSizePx at ballX/ballY, so it follows the stored position, not the view's
     * translation.
     */
    public final RectBox getBallRect() {
        if (shown) {
            FloatingBallView floatingBallView = ballView;
            int visibility = floatingBallView.getVisibility();
            if (visibility == 0) {
                int totalSize = floatingBallView.getTotalSizePx();
                int startX = ballX;
                int startY = ballY;
                return new RectBox(startX, startY, startX + totalSize, startY + totalSize);
            }
        }
        return null;
    }

    /**
     * Tries three sources in order. The first is the current window metrics bounds on API 30+. The
     * second is Display.getRealSize on older releases, used only when both values are positive.
     * The last is the resources' DisplayMetrics.
     */
    public final void updateScreenSize() {
        boolean validSize = false;
        WindowManager windowManager = this.windowManager;
        if (windowManager != null && Build.VERSION.SDK_INT >= 30) {
            Rect windowBounds = windowManager.getCurrentWindowMetrics().getBounds();
            int width = windowBounds.width();
            int height = windowBounds.height();
            screenWidth = Math.max(1, width);
            screenHeight = Math.max(1, height);
            return;
        }
        if (windowManager != null) {
            Point point = new Point();
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(point);
            int width = point.x;
            if (width > 0) {
                int height = point.y;
                if (height > 0) {
                    validSize = true;
                }
            }
            if (validSize) {
                screenWidth = point.x;
                screenHeight = point.y;
                return;
            }
        }
        Resources resources = appContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        screenWidth = Math.max(1, width);
        screenHeight = Math.max(1, height);
    }

    /**
     * Any RuntimeException from addView is swallowed, and callers set their attached flags
     * afterwards in either case.
     */
    public final void addViewSafely(View view, WindowManager.LayoutParams layoutParams) {
        try {
            this.windowManager.addView(view, layoutParams);
        } catch (RuntimeException runtimeException) {}
    }

    /**
     * Only a view with a parent is removed, using removeViewImmediate so it is detached
     * synchronously. Calling this on a detached view does nothing, and exceptions are swallowed.
     */
    public final void removeViewSafely(View view) {
        try {
            boolean viewAttached = false;
            if (view.getParent() != null) {
                viewAttached = true;
            }
            if (viewAttached) {
                this.windowManager.removeViewImmediate(view);
            }
        } catch (RuntimeException runtimeException) {}
    }

    /**
     * Any pending edge hide is cancelled on every call, including when autoEdgeHide is off. When
     * it is on and the controller has a handler, a SettleRunnable is posted 3000 ms later and kept
     * in pendingRunnable. That runnable captures the dock side, ball size and screen width as they
     * are now, and reports through BallPositionListener mode 1.
     */
    public final void scheduleAutoHide() {
        if (!shown) {
            return;
        }
        int totalSize = ballView.getTotalSizePx();
        boolean edgeHide = autoEdgeHide;
        boolean rightDock = dockedRight;
        int widthLimit = screenWidth;
        BallPositionListener positionListener = new BallPositionListener(this, 1);
        MotionController snapController = this.snapController;
        snapController.cancelPending();
        if (edgeHide) {
            Handler handler = snapController.handler;
            if (handler != null) {
                SettleRunnable pending = new SettleRunnable(snapController, rightDock, totalSize, widthLimit, positionListener);
                snapController.pendingRunnable = pending;
                long delay = Math.max(0L, 3000L);
                handler.postDelayed(pending, delay);
            }
        }
    }

    /**
     * The bubble layer and the ball become VISIBLE only when visible is true and suppressed is
     * false; otherwise they are INVISIBLE, which keeps their layout. Hiding also hides an attached
     * card and toast. Showing brings back only the card, so a hidden toast stays hidden until the
     * next showMessage.
     */
    public final void setOverlayVisible(boolean visible) {
        if (!shown) {
            return;
        }
        boolean shouldShow = visible & !suppressed;
        int viewVisibility = shouldShow ? View.VISIBLE : View.INVISIBLE;
        bubbleView.setVisibility(viewVisibility);
        ballView.setVisibility(viewVisibility);
        TranslationCard indicatorView = this.indicatorView;
        if (!visible) {
            if (indicatorAttached) {
                indicatorView.setVisibility(View.INVISIBLE);
            }
            boolean panelAttached = this.panelAttached;
            if (panelAttached) {
                toastView.setVisibility(View.INVISIBLE);
            }
        } else {
            boolean indicatorAttached = this.indicatorAttached;
            if (indicatorAttached) {
                indicatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void showMessage(String label, boolean useWarning, String hint, Runnable retryAction) {
        if (!shown) {
            return;
        }
        boolean toastAttached = this.panelAttached;
        ToastView toastView = this.toastView;
        if (!toastAttached) {
            // The toast width is the smaller of screen width minus 32 dp and 360 dp. For example,
            // on 1080 px at density 2.625 this is min(1080 - 84, 945) = 945 px. It is placed 48 dp
            // from the top.
            int screenWidth = this.screenWidth;
            int margin = dpToPx(32);
            int limitWidth = dpToPx(360);
            int gap = Math.min(screenWidth - margin, limitWidth);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(gap, -2, 2038, 264, -3);
            params.gravity = 49;
            params.y = dpToPx(48);
            applyLayoutFlags(params);
            addViewSafely(toastView, params);
            this.panelAttached = true;
        }
        // Cancels the earlier message's pending hide, so the new message gets its full 3 s.
        AutoHideTask hideTask = toastView.hideTask;
        if (hideTask != null) {
            toastView.handler.removeCallbacks(hideTask);
            toastView.hideTask = null;
        }
        // onHidden keeps the retry action until AutoHideTask mode 1 clears it.
        toastView.onHidden = retryAction;
        int drawableId = useWarning ? R.drawable.ic_warning : R.drawable.ic_butterfly;
        ImageView toastIcon = toastView.icon;
        toastIcon.setImageResource(drawableId);
        Context context = toastView.getContext();
        int colorId = useWarning ? R.color.overlay_dismiss_bg : R.color.overlay_ball_ring;
        int color = ResourceHolder.getColor(context, colorId);
        toastIcon.setColorFilter(color);
        TextView messageView = toastView.messageView;
        if (label == null) {
            label = "";
        }
        messageView.setText(label);
        TextView hintView = toastView.hintView;
        boolean hasHint = false;
        if (hint != null) {
            if (hint.length() > 0) {
                hasHint = true;
            }
            // The hint row appears only with a non-empty hint and a retry action; otherwise it is
            // GONE.
            if (hasHint && retryAction != null) {
                hintView.setText(hint);
                hintView.setVisibility(View.VISIBLE);
            } else {
                hintView.setVisibility(View.GONE);
            }
        } else {
            hintView.setVisibility(View.GONE);
        }
        toastView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = toastView.animate();
        animator.cancel();
        // The toast starts 8 dp above its rest position and slides down while fading to full alpha
        // over 160 ms. A new mode 0 AutoHideTask is then posted for 3000 ms and stored in
        // hideTask, so the next call can cancel it.
        float initialOffset = -toastView.dpToPx(8);
        toastView.setTranslationY(initialOffset);
        ViewPropertyAnimator animation = toastView.animate().alpha(1.0f);
        ViewPropertyAnimator translation = animation.translationY(0.0f);
        translation.setDuration(160L).withEndAction(null).start();
        AutoHideTask newHideTask = new AutoHideTask(toastView, 0);
        toastView.hideTask = newHideTask;
        toastView.handler.postDelayed(newHideTask, 3000L);
    }

    /**
     * ballX/ballY are updated even while hidden. The window layout changes only while shown with
     * ballParams set, and failures from updateViewLayout are ignored.
     */
    public final void setBallPosition(int x, int y) {
        ballX = x;
        ballY = y;
        if (shown) {
            WindowManager.LayoutParams params = ballParams;
            if (params != null) {
                params.x = x;
                params.y = y;
                try {
                    windowManager.updateViewLayout(ballView, params);
                } catch (RuntimeException runtimeException) {}
            }
        }
    }

    /**
     * Does nothing for a null bubble or one without a rect. Otherwise the layer becomes fully
     * opaque and visible, and any fading entry with the same id is dropped. The shimmer stops once
     * nothing is fading.
     */
    public final void showBubble(TranslatedBubble bubbleData, int orderIndex) {
        BubbleOverlayView bubbleOverlayView = bubbleView;
        if (bubbleData == null || bubbleData.rect == null) {
            return;
        }
        bubbleOverlayView.animate().cancel();
        bubbleOverlayView.setAlpha(1.0f);
        bubbleOverlayView.setVisibility(View.VISIBLE);
        bubbleOverlayView.overlaysVisible = true;
        LinkedHashMap fadingRects = bubbleOverlayView.fadingRects;
        int bubbleId = bubbleData.id;
        fadingRects.remove(Integer.valueOf(bubbleId));
        if (fadingRects.isEmpty()) {
            bubbleOverlayView.stopShimmer();
        }
        long startTime = SystemClock.uptimeMillis();
        // Stagger bubble appearance by 30 ms per position
        long delay = Math.max(0, orderIndex) * 30L;
        long finalStartTime = startTime + delay;
        bubbleOverlayView.bubbles.put(bubbleId, bubbleOverlayView.buildBubble(bubbleData, finalStartTime));
        bubbleOverlayView.rebuildRects();
        bubbleOverlayView.postInvalidateOnAnimation();
    }

    /**
     * The pending edge hide is always cancelled. Only when the overlay is shown and the controller
     * is still settling does the ball move from ballX to the edge on its dock side, keeping ballY,
     * through moveTo with BallPositionListener mode 2.
     */
    public final void animateBallToEdge() {
        MotionController snapController = this.snapController;
        snapController.cancelPending();
        if (shown && snapController.settling) {
            snapController.settling = false;
            int totalSize = ballView.getTotalSizePx();
            int margin = dpToPx(8);
            boolean isRight = dockedRight;
            int targetX;
            if (isRight) {
                // Right edge: screenWidth - size - 8 dp, never below 0. For 1080 px, a 144 px ball
                // and 21 px this is 915; the left edge is just the margin.
                targetX = Math.max(0, screenWidth - totalSize - margin);
            } else {
                targetX = margin;
            }
            BallPositionListener listener = new BallPositionListener(this, 2);
            snapController.moveTo(ballX, targetX, listener, ballY);
        }
    }
}
