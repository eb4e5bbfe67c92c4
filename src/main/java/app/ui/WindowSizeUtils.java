/*
 * Sizing helpers that find the hosting Activity and measure the space a view has. They prefer the
 * view's laid-out size, then the current window bounds on API 30 and later, then the display
 * metrics. computeMaxWidth uses them to cap a sheet's width on large or multi-window screens.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velvevex.R;

public final class WindowSizeUtils {
    // Returns the width to cap a sheet at on large or multi-window screens, or -1 if no cap applies.
    public static int computeMaxWidth(final Context context, final FrameLayout view) {
        boolean largeScreen = false;
        if (context != null) {
            final int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
            final Activity activity = findActivity(context);
            boolean multiWindow;
            // Picture-in-picture counts as not multi-window, so a PiP window alone never makes the
            // screen large here.
            if (activity == null || activity.isInPictureInPictureMode()) {
                multiWindow = false;
            }
            else {
                multiWindow = activity.isInMultiWindowMode();
            }
            // Large means a smallest width of at least 600 dp, or any multi-window mode.
            largeScreen = smallestScreenWidthDp >= 600 || multiWindow;
        }
        if (!largeScreen) {
            return -1;
        }
        // context is non-null from here on, since largeScreen can only be true inside the null
        // check.
        final int availableWidth = availableWidth(context, view);
        final int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_max_width);
        int max;
        if (availableWidth <= 0) {
            max = Math.max(0, dimensionPixelSize);
        }
        else if (dimensionPixelSize <= 0) {
            max = availableWidth;
        }
        else {
            max = Math.min(availableWidth, dimensionPixelSize);
        }
        int min;
        // A cap is returned only when it is narrower than the space. For example, 1200 px
        // available with a 640 px maximum gives 640, while 500 px available gives 500, which is
        // not below 500, so the result is -1.
        if (max < availableWidth) {
            min = max;
        }
        else {
            min = -1;
        }
        return min;
    }
    
    public static Activity findActivity(Context baseContext) {
        // Walks the ContextWrapper chain until it reaches an Activity or a context that is not a
        // wrapper.
        while (baseContext instanceof ContextWrapper && !(baseContext instanceof Activity)) {
            baseContext = ((ContextWrapper)baseContext).getBaseContext();
        }
        Activity activity;
        if (baseContext instanceof Activity) {
            activity = (Activity)baseContext;
        }
        else {
            activity = null;
        }
        return activity;
    }
    
    public static int availableHeight(final Context context, final LinearLayout linearLayout) {
        // A laid-out height wins; a zero height means layout has not happened yet.
        if (linearLayout != null && linearLayout.getHeight() > 0) {
            return linearLayout.getHeight();
        }
        final Activity activity = findActivity(context);
        if (activity != null && Build.VERSION.SDK_INT >= 30 && activity.getWindowManager() != null) {
            final Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            if (bounds.height() > 0) {
                return bounds.height();
            }
        }
        // Display metrics are the last resort, floored at 1 px.
        return Math.max(1, context.getResources().getDisplayMetrics().heightPixels);
    }
    
    public static int availableWidth(final Context context, final View view) {
        if (view != null && view.getWidth() > 0) {
            return view.getWidth();
        }
        final Activity activity = findActivity(context);
        if (activity != null && Build.VERSION.SDK_INT >= 30 && activity.getWindowManager() != null) {
            final Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            if (bounds.width() > 0) {
                return bounds.width();
            }
        }
        // The fallbacks run in the same order as in availableHeight, so the result is never below
        // 1 px.
        return Math.max(1, context.getResources().getDisplayMetrics().widthPixels);
    }
}
