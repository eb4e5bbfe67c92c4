/*
 * Animator listener that hides a view when its exit animation ends and resets its offset and
 * opacity.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class HideAfterAnimationListener extends AnimatorListenerAdapter {
    public final View view;
    
    public HideAfterAnimationListener(final View view) {
        this.view = view;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        // Resetting translation and alpha after GONE leaves the view at rest, ready to be shown
        // again.
        final View view = this.view;
        view.setLayerType(0, null);
        view.setVisibility(8);
        view.setTranslationX(0.0f);
        view.setAlpha(1.0f);
        view.animate().setListener(null);
    }
}
