/*
 * Runs a stored task each time the observed view is detached from its window; attaching does
 * nothing.
 */
package app.ui;

import android.view.View;

public final class DetachRunnable implements View.OnAttachStateChangeListener {
    public final Runnable action;

    public DetachRunnable(Runnable task) {
        this.action = task;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        this.action.run();
    }
}
