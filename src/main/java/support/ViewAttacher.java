package support;

import android.widget.FrameLayout;

import app.ui.WindowInsetsHelper;

/**
 * Keeps a container clear of the system bars by padding it with the window insets. Kind 0 is the
 * launch skeleton's container, kind 1 the onboarding container; both pad the same way.
 */
public final class ViewAttacher implements WindowInsetsHelper.InsetsCallback {
    public final FrameLayout container;

    public ViewAttacher(FrameLayout container, int kind) {
        this.container = container;
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        container.setPadding(left, top, right, bottom);
    }
}
