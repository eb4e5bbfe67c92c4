/*
 * Feeds each ValueAnimator frame into one of two custom views, chosen by kind, and invalidates
 * that view so its next draw uses the new value.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.view.View;

import app.ui.BlurFrameLayout;

/**
 * Animator update listener that copies the animated value into the owner view
 * and redraws it.
 */
public final class AnimationUpdateListener
implements ValueAnimator.AnimatorUpdateListener
{
    public final int kind;
    public final View target;
    public AnimationUpdateListener( View target, int kind )
    { this.kind = kind; this.target = target; }
    @Override public void onAnimationUpdate( ValueAnimator a )
    {
        // Kind 0 writes a BubbleOverlayView's shimmer offset, and every other kind is treated as
        // an AuroraView. The animator must produce Float values, or the cast throws.
        switch ( kind )
        {
            case 0: // BubbleOverlayView
                ((BubbleOverlayView)target).shimmerOffset = (Float)a.getAnimatedValue();
                target.invalidate();
                break;
            default: // BlurFrameLayout.AuroraView
                ((BlurFrameLayout.AuroraView)target).phase = (Float)a.getAnimatedValue();
                target.invalidate();
                break;
        }
    }
}
