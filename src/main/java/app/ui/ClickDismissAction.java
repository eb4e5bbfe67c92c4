package app.ui;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Confirm handler that closes the dialog only when the owner accepts the input.
 */
public final class ClickDismissAction implements Runnable {
    public final int mode;
    public final DialogHelper.ActionListener owner;
    public final Dialog dialog;
    public final TextView[] views;

    public ClickDismissAction(DialogHelper.ActionListener owner, Dialog dialog, TextView[] views, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
        this.views = views;
    }

    @Override
    public void run() {
        // Both modes pass views[0] to onAction, so views needs at least one entry. When onAction
        // returns false, the dialog stays open.
        switch (this.mode) {
            case 0: {
                if (this.owner.onAction(this.dialog, this.views[0])) {
                    this.dialog.dismiss();
                }
                return;
            }
            default: {
                if (this.owner.onAction(this.dialog, this.views[0])) {
                    this.dialog.dismiss();
                }
                return;
            }
        }
    }
}
