/*
 * Animator listener that restores a view's layer type when an animation ends and then runs an
 * optional follow-up action.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;


public final class EndActionAnimatorListener extends AnimatorListenerAdapter {
    public final View view;
    public final Runnable endAction;
    
    public EndActionAnimatorListener(final View view, final Runnable endAction) {
        this.view = view;
        this.endAction = endAction;
    }
    
    @Override
    public final void onAnimationEnd(final Animator animator) {
        // Drops the hardware layer and unhooks itself from the view's animator before running
        // endAction, which may be null.
        final View view = this.view;
        view.setLayerType(0, null);
        view.animate().setListener(null);
        if (this.endAction != null) {
            this.endAction.run();
        }
    }
}
