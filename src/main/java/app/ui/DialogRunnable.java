/*
 * Runnable whose mode picks one of two jobs. Modes 0 and 1 dismiss the dialog in slot 0 of a
 * holder array and then report the index to an IntConsumer. Any other mode flips one entry of a
 * boolean array and runs a refresh callback. The untyped payload and callback fields hold whatever
 * the chosen constructor stored, and run casts them back according to mode.
 */
package app.ui;

import android.app.Dialog;

import java.util.function.IntConsumer;

public final class DialogRunnable implements Runnable {
    public final int mode;
    public final Object payload;
    public final Object callback;
    public final int index;

    /**
     * Callers should pass mode 0 or 1, because any other value sends this Dialog[] payload to the
     * boolean[] cast in run.
     */
    public DialogRunnable(Dialog[] dialogHolder, IntConsumer callback, int index, int mode) {
        this.mode = mode;
        this.payload = dialogHolder;
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Dialog[] holder = (Dialog[]) this.payload;
                IntConsumer cb = (IntConsumer) this.callback;
                Dialog dialog = holder[0];
                // An empty holder slot skips the dismiss, but the callback still receives the
                // index.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (cb != null) {
                    cb.accept(this.index);
                }
                return;
            }
            case 1: {
                Dialog[] holder = (Dialog[]) this.payload;
                IntConsumer cb = (IntConsumer) this.callback;
                Dialog dialog = holder[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (cb != null) {
                    cb.accept(this.index);
                }
                return;
            }
            default: {
                // The second constructor's mode 2 lands here, and index must lie within selected.
                // The flip happens before the updater runs, so a SelectionUpdater sharing this
                // array repaints the new value: for example, false becomes true and the row shows
                // as selected.
                boolean[] selected = (boolean[]) this.payload;
                Runnable updater = (Runnable) this.callback;
                boolean current = selected[this.index];
                selected[this.index] = !current;
                updater.run();
                return;
            }
        }
    }

    public DialogRunnable(boolean[] selected, int index, SelectionUpdater callback) {
        this.mode = 2;
        this.payload = selected;
        this.index = index;
        this.callback = callback;
    }
}
