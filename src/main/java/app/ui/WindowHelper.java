/*
 * Thin wrappers over API 31 window calls, kept apart so callers guard them with one SDK check.
 */
package app.ui;

import android.view.WindowManager;

public final class WindowHelper {
    /** Blur radius, in pixels, of what lies behind a blurred overlay window. */
    public static final int BLUR_BEHIND_RADIUS = 48;

    /**
     * Sets the blur radius behind the window. The caller sets FLAG_BLUR_BEHIND on the same params
     * and checks for API 31 and cross-window blur first.
     */
    public static void setBlurBehind(WindowManager.LayoutParams params) {
        params.setBlurBehindRadius(BLUR_BEHIND_RADIUS);
    }
}
