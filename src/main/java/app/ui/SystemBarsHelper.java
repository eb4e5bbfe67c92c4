/*
 * Thin wrappers over platform window and input calls, each forwarding one value. The edge-to-edge
 * code in MainActivity calls the two window helpers only on API 30 and above.
 */
package app.ui;

import android.view.Window;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;

public final class SystemBarsHelper {
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setLightNavigationBars(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void setInitialSurroundingText(EditorInfo info, CharSequence text) {
        // The start offset of 0 means the given text is reported as beginning at the start of the
        // surrounding text.
        info.setInitialSurroundingSubText(text, 0);
    }

    public static void setLightSystemBars(WindowInsetsController controller, int appearance) {
        int bars = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The mask passed here is the only set of appearance bits that changes, so flags outside
        // this OR stay as they are.
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | bars);
    }
}
