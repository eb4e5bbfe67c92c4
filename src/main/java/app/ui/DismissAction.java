/*
 * Dismisses its dialog and then runs a follow-up action when one is set; both switch branches take
 * the same steps. The shown constructor leaves action null, so run only dismisses.
 */
package app.ui;

import android.app.Dialog;

public final class DismissAction implements Runnable {
    public final int mode;
    public final Dialog dialog;
    public final Runnable action;

    public DismissAction(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.action = null;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                this.dialog.dismiss();
                if (this.action != null) {
                    this.action.run();
                }
                return;
            }
            default: {
                this.dialog.dismiss();
                if (this.action != null) {
                    this.action.run();
                }
                return;
            }
        }
    }
}
