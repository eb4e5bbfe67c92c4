/*
 * Adapts a compound button's checked-state callback to a Consumer, passing the new state as a
 * boxed Boolean; a null consumer makes the callback do nothing.
 */
package app.ui;

import android.widget.CompoundButton;

import java.util.function.Consumer;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Consumer listener;

    public CheckedListener(Consumer listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        if (this.listener != null) {
            this.listener.accept(checked);
        }
    }
}
