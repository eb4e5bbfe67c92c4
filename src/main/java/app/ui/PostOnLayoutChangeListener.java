package app.ui;

import android.view.View;

/**
 * Posts the action to the view's queue whenever the view's bounds change, so layout-dependent
 * work (sheet width, dialog width) runs after the layout pass instead of inside it.
 */
public final class PostOnLayoutChangeListener implements View.OnLayoutChangeListener {
    public final Runnable action;

    /** kind names the call site; every kind posts the action. */
    public PostOnLayoutChangeListener(int kind, Runnable action) {
        this.action = action;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            view.post(action);
        }
    }
}
