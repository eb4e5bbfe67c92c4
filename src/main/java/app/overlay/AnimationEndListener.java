/*
 * Adapts a spring's end event into a call on a CompletionRunnable, and runs it only when the
 * spring came to rest by itself rather than being canceled.
 */
package app.overlay;

import androidx.dynamicanimation.animation.DynamicAnimation;

/**
 * 把 spring 的 end action 适配成 DynamicAnimation.OnAnimationEndListener(被取消时不执行)。
 */
public final class AnimationEndListener implements DynamicAnimation.OnAnimationEndListener {

    private final Runnable action;

    public AnimationEndListener(CompletionRunnable action) {
        this.action = action;
    }

    @Override
    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        // SpringAnimation.cancel() reports canceled as true, so a move cut short by
        // MotionController.cancelAnimations never fires the completion.
        if (!canceled) action.run();
    }
}
