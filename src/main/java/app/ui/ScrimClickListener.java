package app.ui;

import android.app.Dialog;
import android.view.View;

/**
 * A tap on the scrim behind a bottom sheet closes the sheet with its exit animation.
 */
public final class ScrimClickListener implements View.OnClickListener {
    public final LayoutHelper ctx;
    public final Dialog dialog;
    public final View sheet;
    public final View scrim;

    public ScrimClickListener(LayoutHelper ctx, Dialog dialog, View sheet, View scrim) {
        this.ctx = ctx;
        this.dialog = dialog;
        this.sheet = sheet;
        this.scrim = scrim;
    }

    @Override
    public void onClick(View view) {
        SheetDialogs.dismissWithAnimation(ctx, dialog, sheet, scrim);
    }
}
