/*
 * Draws the floating ball and turns raw touch streams into tap, double-tap, long-press and drag
 * gestures for the overlay. onDraw layers a shadow, the background disc, an expression image
 * clipped to a circle, the outer ring, an optional spinning progress arc, an auto-mode dot and a
 * rising butterfly. onTouchEvent keeps the gesture state in the down/last coordinates, the
 * dragging and consumed flags, and two delayed tasks on mainHandler. While dragging, it moves the
 * ball through the overlay manager, shows the dismiss target and highlights it when the ball
 * center is inside its capture radius. It assumes the gesture listener is a BallGestureHandler.
 */
package app.overlay;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.velvevex.R;
import com.velvevex.core.PipelineState;

import app.translate.tasks.OverlayHostHolder;
import app.translate.tasks.OverlayVisibilityTask;
import app.translate.tasks.ServiceHolder;
import app.translate2.CapturePipeline;
import compat.ResourceHolder;
import app.concurrent.AppExecutors;

/**
 * The draggable floating ball: draws itself and runs its own gesture state machine.
 */
public final class FloatingBallView extends View {

    /** Visual expression drawn inside the ball. */
    public enum Expression {
        IDLE, THINKING, HAPPY, ERROR
    }

    /** Receiver of the ball's gestures. */
    public interface GestureListener {
    }

    /**
     * Scales the bubble radius to place the auto-mode dot's center right of and above the ball
     * center; it does not set the dot's size.
     */
    private static final float DOT_SIZE_RATIO = 0.68f;

    /**
     * Downward shift of the shadow circle, so the shadow shows mostly below the disc.
     */
    private static final float BUBBLE_LIFT_DP = 1.5f;

    /**
     * Extra shadow radius beyond the disc, leaving a thin shadow rim on every side.
     */
    private static final float SHADOW_PAD_DP = 1.0f;

    /**
     * Shrinks the expression clip circle so the image stays just inside the disc edge.
     */
    private static final float CONTENT_INSET_DP = 1.0f;

    /**
     * Long-press and tap tasks are posted and removed on this one handler; removeCallbacks only
     * finds tasks posted through the same handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---- Painters ----
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint autoDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint autoDotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ovalRect = new RectF();
    public final Path clipPath = new Path();

    /**
     * Diameter of the disc alone; the ring margin is added on both sides to get the measured size.
     */
    public int ballSizePx;
    /**
     * Space per side for the outer ring, 5dp; at density 2 that is 10px, so a 100px ball measures
     * 120px.
     */
    public final int ringMarginPx;
    public final int touchSlopPx;
    /**
     * The system long-press timeout clamped to 360..500 ms: 300 becomes 360, 400 stays 400, 600
     * becomes 500.
     */
    public final long longPressTimeoutMs;

    /**
     * Alpha used while the ball is not being touched; setIdleAlpha keeps it within 0.3..1.
     */
    public float idleAlpha = 0.7f;

    public boolean autoModeActive = true;
    /**
     * When false, startSpin returns at once, so the progress ring stays still.
     */
    public boolean expressionAnimEnabled = true;

    /**
     * A null listener sends touches to default View handling; otherwise it is cast to
     * BallGestureHandler on every gesture step.
     */
    public GestureListener gestureListener;

    /**
     * Only read here, through isBusy, to decide whether to spin or to apply the idle alpha at
     * once.
     */
    public PipelineState state = PipelineState.IDLE;
    /**
     * Picks the image drawn inside the disc; a missing drawable for THINKING, HAPPY or ERROR falls
     * back to the idle image.
     */
    public Expression expression = Expression.IDLE;

    public final Drawable idleDrawable;
    public final Drawable thinkingDrawable;
    public final Drawable happyDrawable;
    public final Drawable errorDrawable;
    public final Drawable butterflyDrawable;

    /**
     * Progress ring sweep in degrees; 0 hides it.
     */
    public float sweepAngle;
    /**
     * Degrees the progress arc and tick marks are rotated by; stopSpin resets it to 0.
     */
    public float spinAngle;
    /**
     * Null whenever no spin is running, which startSpin and stopSpin both depend on.
     */
    public ValueAnimator spinAnimator;
    public ValueAnimator pulseAnimator;
    public ObjectAnimator scaleAnimator;
    public OverlayTask dragPressTask;
    /**
     * The butterfly is drawn only while this lies strictly between 0 and 1, so 0 and 1 both hide
     * it.
     */
    public float butterflyProgress;

    // ---- Gesture state ----
    public boolean consumed;

    public FloatingBallView(Context context) {
        super(context);

        // Movement must exceed this distance from the down point before a press becomes a drag.
        touchSlopPx = ViewConfiguration.get(context).getScaledTouchSlop();
        longPressTimeoutMs = Math.min(500L,
                Math.max(360L, ViewConfiguration.getLongPressTimeout()));

        // Starting diameter; setBallSizeDp may replace it later.
        ballSizePx = getResources().getDimensionPixelSize(R.dimen.ball_size_md);
        ringMarginPx = dpToPx(5f);

        idleDrawable = ResourceHolder.getDrawable(context, R.drawable.ball_idle);
        thinkingDrawable = ResourceHolder.getDrawable(context, R.drawable.ball_thinking);
        happyDrawable = ResourceHolder.getDrawable(context, R.drawable.ball_happy);
        errorDrawable = ResourceHolder.getDrawable(context, R.drawable.ball_error);
        butterflyDrawable = ResourceHolder.getDrawable(context, R.drawable.ic_butterfly);
        // The butterfly takes the ring color; every use of it checks for null because the resource
        // may be absent.
        if (butterflyDrawable != null) {
            butterflyDrawable.setTint(ResourceHolder.getColor(context, R.color.overlay_ball_ring));
        }

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(ResourceHolder.getColor(context, R.color.overlay_ball_shadow));

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ResourceHolder.getColor(context, R.color.overlay_radial_bg));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(2f));
        strokePaint.setColor(ResourceHolder.getColor(context, R.color.overlay_radial_stroke));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(dpToPx(3));
        arcPaint.setColor(ResourceHolder.getColor(context, R.color.overlay_ball_ring));

        autoDotPaint.setStyle(Paint.Style.FILL);
        autoDotPaint.setColor(ResourceHolder.getColor(context, R.color.overlay_ball_auto_dot));

        autoDotStrokePaint.setStyle(Paint.Style.STROKE);
        autoDotStrokePaint.setStrokeWidth(dpToPx(1.5f));
        // Outlining the dot in the background color separates it from the ring it overlaps.
        autoDotStrokePaint.setColor(ResourceHolder.getColor(context, R.color.overlay_radial_bg));

        // The ball starts dimmed; ACTION_DOWN brightens it through setAwakeVisual(true).
        setAlpha(idleAlpha);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height specs are ignored: the view is always a square of the disc plus both
        // ring margins.
        int total = getTotalSizePx();
        setMeasuredDimension(total, total);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before the view has a size.
        if (w <= 0 || h <= 0) return;

        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float bubbleRadius = ballSizePx * 0.5f;

        canvas.drawCircle(cx, cy + dpToPx(BUBBLE_LIFT_DP),
                bubbleRadius + dpToPx(SHADOW_PAD_DP), shadowPaint);

        canvas.drawCircle(cx, cy, bubbleRadius, backgroundPaint);

        Drawable expressionDrawable = idleDrawable;
        switch (expression) {
            case THINKING:
                if (thinkingDrawable != null) expressionDrawable = thinkingDrawable;
                break;
            case HAPPY:
                if (happyDrawable != null) expressionDrawable = happyDrawable;
                break;
            case ERROR:
                if (errorDrawable != null) expressionDrawable = errorDrawable;
                break;
            case IDLE:
            default:
                break;
        }
        if (expressionDrawable != null) {
            canvas.save();
            clipPath.reset();
            // The image gets the disc's full square as bounds but is clipped to a circle 1dp
            // inside it, so its square corners never show.
            clipPath.addCircle(cx, cy, bubbleRadius - dpToPx(CONTENT_INSET_DP), Path.Direction.CW);
            canvas.clipPath(clipPath);
            expressionDrawable.setBounds(
                    Math.round(cx - bubbleRadius), Math.round(cy - bubbleRadius),
                    Math.round(cx + bubbleRadius), Math.round(cy + bubbleRadius));
            expressionDrawable.draw(canvas);
            canvas.restore();
        }

        // The ring runs through the middle of the margin band: with a 120px view and a 10px
        // margin, the oval spans 5..115.
        float ringInset = ringMarginPx * 0.5f;
        ovalRect.set(ringInset, ringInset, w - ringInset, h - ringInset);
        canvas.drawOval(ovalRect, strokePaint);

        // The arc starts at 12 o'clock (-90°) and sweeps clockwise by sweepAngle; the whole
        // drawing is rotated by spinAngle around the center.
        if (sweepAngle > 0f) {
            canvas.save();
            canvas.rotate(spinAngle, cx, cy);

            float displaySweep = sweepAngle;
            Paint paint = arcPaint;
            canvas.drawArc(ovalRect, -90f, displaySweep, false, paint);

            // Six short tick marks around the ring
            for (int i = 0; i < 6; i++) {
                // Each tick is 4° wide and centered on a multiple of 60°, i*60-2 to i*60+2, and
                // turns with the arc.
                canvas.drawArc(ovalRect, i * 60f - 2f, 4f, false, paint);
            }
            canvas.restore();
        }

        if (autoModeActive) {
            // With a 50px bubble radius the dot's center sits 34px right of and 34px above the
            // ball center; its radius is half the dimension value.
            float dotRadius = getResources().getDimension(R.dimen.ball_auto_dot_size) * 0.5f;
            float dotOffset = bubbleRadius * DOT_SIZE_RATIO;
            float dotCx = cx + dotOffset;
            float dotCy = cy - dotOffset;
            canvas.drawCircle(dotCx, dotCy, dotRadius, autoDotPaint);
            canvas.drawCircle(dotCx, dotCy, dotRadius, autoDotStrokePaint);
        }

        // As t rises, the butterfly grows from 0.7x to 1.2x, rises diagonally from 6dp to 18dp,
        // and fades. At t=0.5: scale 0.95, rise 12dp, drift 4.8dp on each axis, alpha 128.
        if (butterflyProgress > 0f && butterflyProgress < 1f && butterflyDrawable != null) {
            float iconSize = dpToPx(16f);
            float scale = 0.7f + butterflyProgress * 0.5f;
            int size = Math.round(iconSize * scale);

            float riseDistance = dpToPx(12f);
            float startOffset = dpToPx(6);
            float t = butterflyProgress;
            float rise = startOffset + riseDistance * t;
            float driftX = rise * 0.4f;
            float driftY = rise * 0.4f;

            int bufCx = Math.round(cx + bubbleRadius * 0.45f + driftX);
            int indicatorCy = Math.round(cy - bubbleRadius * 0.55f - driftY);
            butterflyDrawable.setAlpha(Math.round(255 * (1f - t)));

            int half = size / 2;
            butterflyDrawable.setBounds(bufCx - half, indicatorCy - half,
                    bufCx + half, indicatorCy + half);
            butterflyDrawable.draw(canvas);
            // Alpha is restored after drawing so other draws of this drawable do not keep the
            // fade.
            butterflyDrawable.setAlpha(255);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (gestureListener == null) return super.onTouchEvent(event);

        int action = event.getActionMasked();
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new press resets both flags, brightens the ball, shrinks it to 0.94, and arms
                // the long-press timer. The timer is removed first so a stale post cannot fire
                // early.
                lastX = downX = rawX;
                lastY = downY = rawY;
                dragging = false;
                consumed = false;
                setAwakeVisual(true);
                animate().scaleX(0.94f).scaleY(0.94f)
                        .setDuration(90).start();
                ((BallGestureHandler) gestureListener).overlay.animateBallToEdge();
                mainHandler.removeCallbacks(longPressTask);
                mainHandler.postDelayed(longPressTask, longPressTimeoutMs);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Once a press is marked consumed, later moves are swallowed and never start a
                // drag.
                if (consumed) return true;
                float dx = rawX - downX;
                float dy = rawY - downY;
                if (!dragging) {
                    // Squared distances avoid a square root. With a 24px slop the limit is 576; a
                    // move of (20,16) gives 656 and starts a drag.
                    if (dx * dx + dy * dy > (float) touchSlopPx * touchSlopPx) {
                        dragging = true;
                        // Starting a drag cancels both the long press and any pending single tap,
                        // so a drag never also counts as a press.
                        mainHandler.removeCallbacks(longPressTask);
                        cancelPendingTap();
                        animate().scaleX(1.04f)
                                .scaleY(1.04f).setDuration(90).start();
                        BallGestureHandler handler = (BallGestureHandler) gestureListener;
                        // Stops any snap animation or pending snap so it does not fight the
                        // finger.
                        handler.overlay.snapController.cancelAnimations();
                        handler.overlay.snapController.cancelPending();
                        handler.overlay.snapController.settling = false;
                        // The dismiss target is shown only while the overlay is shown.
                        if (handler.overlay.shown) {
                            DismissTargetView status = handler.overlay.statusView;
                            // Attach the dismiss target window on first drag
                            if (!handler.overlay.ballAttached) {
                                // The dismiss target window is added only once, guarded by
                                // ballAttached. It is not touchable and not focusable, so it
                                // never takes touches or focus from the ball.
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                        PixelFormat.TRANSLUCENT);
                                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                OverlayManager.applyLayoutFlags(params);
                                handler.overlay.addViewSafely(status, params);
                                handler.overlay.ballAttached = true;
                            }
                            // The fade-in runs only on the change from hidden to shown, so
                            // repeated drag starts do not restart it.
                            if (!status.shown) {
                                status.shown = true;
                                status.setHighlighted(false);
                                status.setVisibility(View.VISIBLE);
                                status.animate().cancel();
                                status.animate().alpha(1f).translationY(0f).setDuration(180)
                                        .setInterpolator(new DecelerateInterpolator())
                                        .withEndAction(null).start();
                            }
                        }
                    }
                }
                if (dragging) {
                    // The ball moves by the change since the previous event, not since the down
                    // point. The distance covered inside the slop is never replayed, so the ball
                    // does not jump when dragging starts.
                    float deltaX = rawX - lastX;
                    float deltaY = rawY - lastY;
                    ((BallGestureHandler) gestureListener).overlay.setBallPosition(
                            Math.round(((BallGestureHandler) gestureListener).overlay.ballX + deltaX),
                            Math.round(((BallGestureHandler) gestureListener).overlay.ballY + deltaY));

                    DismissTargetView status = ((BallGestureHandler) gestureListener).overlay.statusView;
                    int[] buffer = new int[2];
                    View icon = status.iconContainer;
                    boolean hasCenter;
                    // While the dismiss icon has no width it has not been laid out, so there is no
                    // center to test and the highlight is left as it is.
                    if (icon.getWidth() <= 0) {
                        hasCenter = false;
                    } else {
                        int[] location = new int[2];
                        icon.getLocationOnScreen(location);
                        buffer[0] = icon.getWidth() / 2 + location[0];
                        buffer[1] = icon.getHeight() / 2 + location[1];
                        hasCenter = true;
                    }
                    if (hasCenter) {
                        // The ball center is its position plus half the total size. Example: ballX
                        // 100 and size 120 give capX 160. It is captured when the squared distance
                        // to the icon center is at most radius²; a radius of 0 or less never
                        // captures.
                        int sizePx = ((BallGestureHandler) gestureListener).overlay.ballView.getTotalSizePx();
                        float capX = ((BallGestureHandler) gestureListener).overlay.ballX + sizePx * 0.5f;
                        float capY = ((BallGestureHandler) gestureListener).overlay.ballY + sizePx * 0.5f;
                        float captureRadius = status.getCaptureRadiusPx();
                        boolean captured = false;
                        if (!(captureRadius <= 0f)) {
                            float offX = capX - buffer[0];
                            float offY = capY - buffer[1];
                            if (offY * offY + offX * offX <= captureRadius * captureRadius) {
                                captured = true;
                            }
                        }
                        status.setHighlighted(captured);
                    }
                }
                // Updated on every move, dragging or not, so the next delta is measured from this
                // event.
                lastX = rawX;
                lastY = rawY;
                return true;

            case MotionEvent.ACTION_UP:
                // Release always cancels the long press and undoes the press scale, whichever
                // gesture ends.
                mainHandler.removeCallbacks(longPressTask);
                animate().scaleX(1f).scaleY(1f).setDuration(120).start();

                if (dragging) {
                    // A drag ends by letting the handler snap the ball into place.
                    dragging = false;
                    ((BallGestureHandler) gestureListener).snapBallAfterDrag();
                } else if (consumed) {
                    // A press already used by a long press ends here without counting as a tap.
                    consumed = false;
                } else {
                    long now = System.currentTimeMillis();
                    // A second release within 260 ms of the first, while that tap's task is still
                    // pending, is a double tap. Example: a first release at 1000 posts its task
                    // for 1260; a second at 1200 gives 200 ≤ 260, so the single tap is cancelled.
                    if (pendingTap != null && now - lastTapTime <= 260L) {
                        cancelPendingTap();
                        // Clearing the time makes a third quick tap start a new single tap instead
                        // of chaining.
                        lastTapTime = 0L;
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                        if (gestureListener != null) {
                            BallGestureHandler handler = (BallGestureHandler) gestureListener;
                            handler.overlay.animateBallToEdge();
                            OverlayManager.DockCallback callback = handler.overlay.callback;
                            if (callback != null) {
                                CapturePipeline pipeline = ((ServiceHolder) callback).service.pipeline;
                                // The state check and the change to it are made under the pipeline
                                // lock, so no other thread locking the pipeline changes state
                                // between them.
                                synchronized (pipeline) {
                                    if (pipeline.state == PipelineState.SHOWING
                                            || pipeline.state == PipelineState.FOLLOWING) {

                                        // Showing or following switches to inspect mode, and the
                                        // overlay visibility change is posted to the main thread.
                                        // A double tap while already inspecting ends inspect mode
                                        // instead.
                                        pipeline.followSince = -1;
                                        pipeline.setState(PipelineState.INSPECT, null);

                                        OverlayHostHolder host =
                                                (OverlayHostHolder) pipeline.host;
                                        AppExecutors.runOnMain(
                                                new OverlayVisibilityTask(host, true, 1));
                                    } else if (pipeline.state == PipelineState.INSPECT) {

                                        pipeline.finishInspect();
                                    }
                                }
                            }
                        }
                    } else {
                        // A first tap is only recorded and deferred 260 ms, leaving room for a
                        // second tap to cancel it.
                        lastTapTime = now;
                        pendingTap = new OverlayTask(this, 1);
                        mainHandler.postDelayed(pendingTap, 260L);
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Cancel tidies up like release but never produces a tap; a drag in progress still
                // snaps.
                mainHandler.removeCallbacks(longPressTask);
                animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                if (dragging) {
                    dragging = false;
                    ((BallGestureHandler) gestureListener).snapBallAfterDrag();
                }
                consumed = false;
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    // ---- Visual state API ----

    /**
     * @param visible true = fully opaque, false = dimmed to the idle alpha.
     */
    public void setAwakeVisual(boolean visible) {
        // cancel() stops any animation running on the view's shared animator, including a press
        // scale, before fading to full or idle alpha.
        animate().cancel();
        animate().alpha(visible ? 1f : idleAlpha).setDuration(160).start();
    }

    public void setExpressionAnimEnabled(boolean enabled) {
        // Turning animation off stops the spin at once; turning it on resumes spinning only if the
        // pipeline state is busy.
        expressionAnimEnabled = enabled;
        if (!enabled) {
            stopSpin();
        } else if (state.isBusy()) {
            startSpin();
        }
    }

    public void setAutoModeActive(boolean active) {
        // Redraws only when the value actually changes.
        if (autoModeActive == active) return;
        autoModeActive = active;
        invalidate();
    }

    public Expression getExpression() {
        return expression;
    }

    public int getTotalSizePx() {
        return ballSizePx + ringMarginPx * 2;
    }

    public void setBallSizeDp(int sizeDp) {
        // The size is clamped to 40..56 dp before conversion: 60 becomes 56, which is 112px at
        // density 2. A new size triggers layout because the measured size depends on it.
        int clamped = Math.max(40, Math.min(56, sizeDp));
        int px = dpToPx(clamped);
        if (px != ballSizePx) {
            ballSizePx = px;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Posted on each press and removed on drag, release or cancel, so it fires only for a still
     * press held for longPressTimeoutMs.
     */
    public final OverlayTask longPressTask = new OverlayTask(this, 0);

    /**
     * Time of the last single-tap release, in wall-clock milliseconds; 0 means no tap is waiting
     * for a second one.
     */
    public long lastTapTime = 0L;

    /**
     * Non-null only while a single tap waits out the 260 ms double-tap window.
     */
    public OverlayTask pendingTap;

    public float downX;
    public float downY;
    public float lastX;
    public float lastY;

    public boolean dragging;

    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    public void setIdleAlpha(float alpha) {
        // Clamped to 0.3..1, so 0.1 becomes 0.3. It is applied at once only when idle and not
        // dragging; otherwise it is used the next time setAwakeVisual(false) runs.
        idleAlpha = Math.max(0.3f, Math.min(1f, alpha));
        if (!state.isBusy() && !dragging) {
            setAlpha(idleAlpha);
        }
    }

    public final void startSpin() {
        // Does nothing while animation is disabled or a spin is already running, so repeated calls
        // never stack animators.
        if (!expressionAnimEnabled) return;
        if (spinAnimator != null && spinAnimator.isRunning()) return;
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        // One full turn every 1400 ms, linear and repeating until stopSpin cancels it.
        spinAnimator.setDuration(1400L);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new PositionUpdater(this, 0));
        spinAnimator.start();
    }

    public final void stopSpin() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        // Resetting the angle leaves the arc at its unrotated position once spinning stops.
        spinAngle = 0f;
    }

    public final void cancelPendingTap() {
        // Removes the deferred single tap and clears the reference, which the double-tap check
        // reads as "no tap waiting".
        if (pendingTap != null) {
            mainHandler.removeCallbacks(pendingTap);
            pendingTap = null;
        }
    }

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel: 1.5dp at density 2.75 is 4.125, giving 4px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
