/*
 * Feeds a ValueAnimator's current value into one of two drawing fields of the ball, picked by
 * kind, and requests a redraw each frame. Kind 0 drives the spin angle and any other kind drives
 * the butterfly progress. The animator must produce Float values, because the value is cast
 * directly.
 */
package app.overlay;

import android.animation.ValueAnimator;

/** onAnimationUpdate dispatch by kind. */
public final class PositionUpdater implements ValueAnimator.AnimatorUpdateListener {

    private final int kind;
    private final FloatingBallView view;

    public PositionUpdater(FloatingBallView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
            case 0: {
                view.spinAngle = (Float) animator.getAnimatedValue();
                // Without invalidate the new value would only be seen at the next redraw triggered
                // by something else.
                view.invalidate();
                break;
            }
            default: {
                view.butterflyProgress = (Float) animator.getAnimatedValue();
                view.invalidate();
                break;
            }
        }
    }
}
