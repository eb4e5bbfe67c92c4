package app.ui;

import android.app.Dialog;
import android.widget.TextView;

/**
 * A dialog button action chosen by kind: 0 only closes the dialog, any other kind runs the action
 * (when set) and then closes it.
 */
public final class DialogActionListener implements DialogHelper.ActionListener {
    public final int kind;
    public final Runnable action;

    public DialogActionListener(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public boolean onAction(Dialog dialog, TextView button) {
        switch (kind) {
            case 0:
                return true;
            default:
                if (action != null) {
                    action.run();
                }
                return true;
        }
    }
}
