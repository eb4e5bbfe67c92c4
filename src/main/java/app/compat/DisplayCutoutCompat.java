package app.compat;

import android.view.WindowManager;

/**
 * Window attribute helper for API 28+ callers.
 */
public final class DisplayCutoutCompat {
    /** Lets the window draw into the display cutout on the short edges. */
    public static void setShortEdgesMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
