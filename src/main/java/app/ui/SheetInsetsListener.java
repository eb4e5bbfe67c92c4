package app.ui;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

/**
 * Window insets of a bottom sheet's root: the top inset and the side insets go to the holders
 * BottomSheetLayoutUpdater reads, the bottom inset is added to the content's base padding so the
 * last item clears the navigation bar. The insets are then consumed.
 */
public final class SheetInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int[] insetTop;
    public final int[] insetNav;
    public final LinearLayout scrollContent;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final Runnable updater;

    public SheetInsetsListener(int[] insetTop, int[] insetNav, LinearLayout scrollContent,
                               int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                               Runnable updater) {
        this.insetTop = insetTop;
        this.insetNav = insetNav;
        this.scrollContent = scrollContent;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.updater = updater;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int[] values = WindowInsetsHelper.computeInsets(insets);
        insetNav[0] = values[0];
        insetTop[0] = values[1];
        insetNav[1] = values[2];
        scrollContent.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + values[3]);
        updater.run();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return WindowInsets.CONSUMED;
        }
        return insets.consumeSystemWindowInsets();
    }
}
