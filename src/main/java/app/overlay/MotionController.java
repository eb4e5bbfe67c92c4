/*
 * Holds the snap-motion state of the floating ball: X and Y springs, plus a delayed settle task
 * posted on a main-thread Handler. The static helpers compute a docking placement and clamp a
 * vertical offset. startSpring builds a pixel-rounded spring whose values go to a ValueListener.
 * moveTo always cancels the existing springs before starting a new X spring, and cancelPending
 * removes a queued SettleRunnable. SettleRunnable clears pendingRunnable and sets settling when it
 * runs.
 */
package app.overlay;

import android.os.Handler;
import android.os.Looper;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;

/**
 * 浮球基础运动控制器:把"启动/取消 spring"与"延迟回弹任务"两块样板收拢到一处。
 */
public final class MotionController {

    /** spring 数值变化监听。 */
    public interface ValueListener { void onValueChanged(float value); }

    /** 延迟回弹所用的位置回调标记。 */
    public interface Cancelable {}

    /** 位置回调目标标记。 */
    public interface Target { void onPositionChanged(int x, int y); }

    /** 主线程 Handler(取不到主 Looper 时为 null),延迟回弹任务挂在上面。 */
    public final Handler handler;
    /**
     * The settle task currently queued on handler. cancelPending removes it and nulls it, and
     * SettleRunnable nulls it itself when it runs.
     */
    public SettleRunnable pendingRunnable;
    /** 回弹已开始。 */
    public boolean settling;

    /** X/Y 移动 spring:moveTo 启动前 cancelAnimations。 */
    public SpringAnimation xAnimation;
    public SpringAnimation yAnimation;

    public MotionController() {
        // Any failure while looking up the main Looper leaves handler null, and cancelPending then
        // skips removing callbacks.
        Handler created;
        try {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                created = new Handler(mainLooper);
            } else {
                created = null;
            }
        } catch (Throwable t) {
            created = null;
        }
        handler = created;
    }

    /**
     * 悬停吸附落点(停靠位 / 纵向位 / 侧)。
     * 停靠侧由"球中心是否越过屏宽中线"决定。
     *
     * @param ballX        球当前左边缘 X。
     * @param ballY        球当前上边缘 Y。
     * @param ballWidth    球宽。
     * @param ballHeight   球高。
     * @param screenWidth  可用区域宽。
     * @param screenHeight 可用区域高。
     * @param edgeMarginPx 停泊后与边缘的间距。
     * @param castSafeTop  Y 上方留位。
     * @param castSafeBot  Y 下方留位。
     */
    public static Placement createPlacement(int ballX, int ballY, int ballWidth, int ballHeight,
                                            int screenWidth, int screenHeight, int edgeMarginPx,
                                            int castSafeTop, int castSafeBot) {
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        int sizeX = Math.max(1, ballWidth);
        int sizeY = Math.max(1, ballHeight);
        int margin = Math.max(0, edgeMarginPx);

        // The side is chosen by the ball's centre. With width 1080 and a 100 px ball at x 500, the
        // centre is 550, which is at least 540, so it docks right.
        boolean nearRight = sizeX * 0.5f + ballX >= width * 0.5f;
        int rightX = Math.max(0, width - sizeX - margin);
        // On a screen narrower than ball plus margin, rightX floors at 0 and leftX is capped to
        // it, so both sides give x 0. For 1080, 100 and 16, right is 964 and left is 16.
        int leftX = Math.min(margin, rightX);
        int targetX = !nearRight ? leftX : rightX;
        int targetY = MotionController.clampOffset(ballY, sizeY, height, castSafeTop, castSafeBot);

        return new MotionController.Placement(targetX, targetY, nearRight);
    }

    /** 悬停吸附落点:停靠位,纵向,侧。 */
    public static final class Placement {
        public final int visibleX;
        public final int targetY;
        public final boolean nearRight;

        public Placement(int visibleX, int targetY, boolean nearRight) {
            this.visibleX = visibleX;
            this.targetY = targetY;
            this.nearRight = nearRight;
        }
    }

    /**
     * 把 pos 夹到 [lo, hi]:lo 为上方留位,hi 为 span 减去尺寸与下方留位(不小于 lo)。
     */
    public static int clampOffset(int pos, int size, int span,
                                  int min, int margin) {
        int lo = Math.max(0, min);
        // With pos 2000, size 100, span 1920, min 50 and margin 80, lo is 50 and hi is 1740, so
        // the result is 1740. If the bottom reserve squeezes hi below lo, every pos clamps to lo.
        int hi = Math.max(lo, span - Math.max(1, size) - Math.max(0, margin));
        return Math.max(lo, Math.min(hi, pos));
    }

    /**
     * 构建 spring(不启动)并装载数值回调。
     *
     * @param endAction 非空时在收敛(被取消时不触发)后执行。
     */
    public static SpringAnimation startSpring(float initial, float finalPosition, float stiffness,
                                             float dampingRatio, ValueListener onUpdate,
                                             CompletionRunnable endAction) {
        FloatValueHolder holder = new FloatValueHolder(initial);
        SpringAnimation anim = new SpringAnimation(holder);
        SpringForce spring = new SpringForce(finalPosition);
        spring.setStiffness(stiffness);
        spring.setDampingRatio(dampingRatio);
        anim.setSpring(spring);
        // Values are pixel positions, so a change smaller than one pixel is not worth reporting.
        // This also sets the threshold the spring uses to decide it has come to rest.
        anim.setMinimumVisibleChange(1.0f);
        // The listener is called on every frame with the raw float. Rounding to pixels is left to
        // the ValueListener.
        DynamicAnimation.OnAnimationUpdateListener updateListener = (animation, value, velocity) -> onUpdate.onValueChanged(value);
        anim.addUpdateListener(updateListener);
        // Without an endAction, no end listener is attached and nothing runs when the spring
        // stops.
        if (endAction != null) {
            AnimationEndListener endListener = new AnimationEndListener(endAction);
            anim.addEndListener(endListener);
        }
        return anim;
    }

    /** 移除待执行的回弹任务。 */
    public final void cancelPending() {
        // The reference is cleared even when handler is null, so pendingRunnable never points at a
        // task that can no longer be removed.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = null;
    }

    /**
     * X spring 移动:先撤掉已有 spring;起止相同时直接回调目标位置。
     */
    public final void moveTo(int fromX, int toX, BallPositionListener target, int fromY) {
        // Canceling first keeps an older X or Y spring from fighting the new one. Canceled springs
        // skip their completion through AnimationEndListener.
        cancelAnimations();
        if (fromX == toX) {
            // When the start and end positions are equal, no spring is created and the target gets
            // one final position right away.
            target.onPositionChanged(toX, fromY);
            return;
        }
        // A damping ratio below 1 lets the ball overshoot its stop slightly before it settles. The
        // fixed fromY goes to every update as the Y coordinate.
        xAnimation = startSpring(fromX, toX, 300.0f, 0.85f, new RoundingUpdater(target, fromY), null);
        // The androidx SpringAnimation must be started on the main thread, so moveTo has to be
        // called from the main thread.
        xAnimation.start();
    }

    /** 撤掉所有移动 spring。 */
    public final void cancelAnimations() {
        // Each spring is read into a local, canceled, then nulled, so a later call finds nothing
        // left to cancel.
        SpringAnimation x = xAnimation;
        if (x != null) {
            x.cancel();
            xAnimation = null;
        }
        SpringAnimation y = yAnimation;
        if (y != null) {
            y.cancel();
            yAnimation = null;
        }
    }
}
