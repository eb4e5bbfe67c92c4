package app.overlay;

import spring.AnimatedProperty;

/**
 * 把 spring 的 end action 适配成 AnimatedProperty.EndListener(被取消时不执行)。
 */
public final class AnimationEndListener implements AnimatedProperty.EndListener {

    private final Runnable action;

    public AnimationEndListener(CompletionRunnable action) {
        this.action = action;
    }

    @Override
    public void onEnd(boolean canceled) {
        // Canceled springs, such as those stopped by cancelAnimations, never run the action.
        if (!canceled) action.run();
    }
}
