/*
 * Reports the insets a full-screen container must avoid as four pixel values. One value is
 * delivered at once, from the current root insets or an estimated status-bar height when none are
 * available yet; later dispatches go through ConsumingInsetsListener. computeInsets takes, on each
 * side, the largest of the visible, visibility-ignoring, cutout and navigation-bar insets, so
 * content stays clear of bars even while they are hidden.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public final class WindowInsetsHelper {
    public interface InsetsCallback {
        void onInsetsChanged(int left, int top, int right, int bottom);
    }

    public static void applyInsets(Activity activity,
                                   FrameLayout container,
                                   final InsetsCallback callback) {
        // A null container returns without ever calling the callback.
        if (container == null) return;

        // Before P the callback gets zeros once, and no listener is installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onInsetsChanged(0, 0, 0, 0);
            return;
        }

        // Decor view insets are preferred, with the container's as a fallback. Both are null while
        // nothing is attached.
        WindowInsets insets = null;
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            insets = activity.getWindow().getDecorView().getRootWindowInsets();
        }
        if (insets == null) insets = container.getRootWindowInsets();

        int[] initialInsets;
        if (insets != null) {
            initialInsets = computeInsets(insets);
        } else {
            // Estimate used when no insets are available: the top is the larger of the platform
            // status_bar_height dimension and 24 dp. At density 3, a 63 px resource value gives
            // max(63, 72) = 72.
            Context resolveCtx = activity != null ? activity : container.getContext();
            int top = 0;
            if (resolveCtx != null) {
                Resources res = resolveCtx.getResources();
                int statusId = res.getIdentifier("status_bar_height", "dimen", "android");
                int sysBarTop = statusId > 0 ? res.getDimensionPixelSize(statusId) : 0;
                int tallBarTop = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    float density = res.getDisplayMetrics().density;
                    tallBarTop = Math.round(24f * density);
                }
                top = Math.max(sysBarTop, tallBarTop);
            }
            initialInsets = new int[]{0, top, 0, 0};
        }

        // The caller gets a value right away, before the first real dispatch; the listener and
        // request below replace it once the window reports insets.
        callback.onInsetsChanged(initialInsets[0], initialInsets[1], initialInsets[2], initialInsets[3]);

        container.setOnApplyWindowInsetsListener(new ConsumingInsetsListener(callback));
        // Requesting insets again on attach covers a container that is not yet attached to a
        // window.
        container.addOnAttachStateChangeListener(new AttachInsetsListener());
        container.requestApplyInsets();
    }

    public static int[] computeInsets(WindowInsets insets) {
        // Null insets give all zeros.
        if (insets == null) return new int[]{0, 0, 0, 0};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets sys = insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
            // Insets that ignore visibility keep space reserved when the status bar is hidden. For
            // example, a visible top of 0, a stable top of 84, a cutout of 96 and a navigation top
            // of 0 give a top of 96.
            Insets sysStable = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout());
            Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
            DisplayCutout cut = insets.getDisplayCutout();

            int left = maxInset(sys.left, sysStable.left, cut != null ? cut.getSafeInsetLeft() : 0, nav.left);
            int top = maxInset(sys.top, sysStable.top, cut != null ? cut.getSafeInsetTop() : 0, nav.top);
            int right = maxInset(sys.right, sysStable.right, cut != null ? cut.getSafeInsetRight() : 0, nav.right);
            int bottom = maxInset(sys.bottom, sysStable.bottom, cut != null ? cut.getSafeInsetBottom() : 0, nav.bottom);
            return new int[]{left, top, right, bottom};
        }

        // Before R there is no separate navigation term; the system window insets already include
        // the bars, and the cutout counts only from P.
        DisplayCutout cut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? insets.getDisplayCutout() : null;
        int left = Math.max(insets.getSystemWindowInsetLeft(), Math.max(insets.getStableInsetLeft(), cut != null ? cut.getSafeInsetLeft() : 0));
        int top = Math.max(insets.getSystemWindowInsetTop(), Math.max(insets.getStableInsetTop(), cut != null ? cut.getSafeInsetTop() : 0));
        int right = Math.max(insets.getSystemWindowInsetRight(), Math.max(insets.getStableInsetRight(), cut != null ? cut.getSafeInsetRight() : 0));
        int bottom = Math.max(insets.getSystemWindowInsetBottom(), Math.max(insets.getStableInsetBottom(), cut != null ? cut.getSafeInsetBottom() : 0));
        return new int[]{left, top, right, bottom};
    }

    /**
     * Returns the largest of the four values. Negative inputs are not clamped.
     */
    public static int maxInset(int sys, int sysStable, int cutout, int navigation) {
        return Math.max(Math.max(sys, sysStable), Math.max(cutout, navigation));
    }
}
