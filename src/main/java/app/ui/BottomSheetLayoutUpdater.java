package app.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Lays the bottom sheet out in its full-screen root: bottom-centred, as wide as
 * WindowSizeUtils.computeMaxWidth allows (full width when it gives -1), clear of the side
 * navigation insets, and never taller than the space below the top inset. The insets are the
 * holders SheetInsetsListener fills; params are only set again when something changed.
 */
public final class BottomSheetLayoutUpdater implements Runnable {
    public final Dialog dialog;
    public final LinearLayout sheet;
    // {left, right}
    public final int[] insetNav;
    public final LayoutHelper ctx;
    public final FrameLayout root;
    public final int[] insetTop;

    public BottomSheetLayoutUpdater(Dialog dialog, LinearLayout sheet, int[] insetNav, LayoutHelper ctx, FrameLayout root, int[] insetTop) {
        this.dialog = dialog;
        this.sheet = sheet;
        this.insetNav = insetNav;
        this.ctx = ctx;
        this.root = root;
        this.insetTop = insetTop;
    }

    @Override
    public void run() {
        if (!dialog.isShowing()) {
            return;
        }
        int maxWidth = WindowSizeUtils.computeMaxWidth(ctx.context, root);
        int width = maxWidth > 0 ? maxWidth : FrameLayout.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheet.getLayoutParams();
        if (params.width == width && params.topMargin == insetTop[0]
                && params.leftMargin == insetNav[0] && params.rightMargin == insetNav[1]) {
            return;
        }
        params.width = width;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.topMargin = insetTop[0];
        params.leftMargin = insetNav[0];
        params.rightMargin = insetNav[1];
        sheet.setLayoutParams(params);
    }
}
