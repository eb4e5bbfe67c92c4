/*
 * Serves two roles, picked by how it is built. As a dialog action it reads the EditText in first
 * and passes its trimmed text to the Consumer in second. As a spring value listener, first is a
 * shared two-element int array holding the last X and Y. The kind selects which coordinate the
 * spring value overwrites before the full pair goes to the position listener in second.
 */
package app.overlay;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.DialogHelper;

import java.util.function.Consumer;

/**
 * 输入对话框的确定回调(回调拿到 trim 后的文本),
 * 以及位置 spring 的数值回调(kind 0 写 X,其余写 Y)。
 */
public final class DialogInputListener implements MotionController.ValueListener, DialogHelper.ActionListener {

    private final int kind;
    private final Object first;
    private final Object second;

    public DialogInputListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onAction(Dialog dialog, TextView yesButton) {
        EditText input = (EditText) first;
        Consumer<String> onOk = (Consumer<String>) second;
        // A null text yields an empty string, and surrounding spaces are stripped, so "  abc " is
        // passed on as "abc".
        String name = input.getText() != null ? input.getText().toString().trim() : "";
        if (onOk != null) onOk.accept(name);
        return true;
    }

    @Override
    public void onValueChanged(float value) {
        switch (kind) {
            case 0: {
                int[] pos = (int[]) first;
                MotionController.Target target = (MotionController.Target) second;
                // Only element 0 changes here and Y comes from the shared array, so X and Y
                // springs that share one array each report a complete pair. A value of 412.6
                // stores and sends X=413.
                int x = pos[0] = Math.round(value);
                int y = pos[1];
                ((BallPositionListener) target).onPositionChanged(x, y);
                return;
            }
            default: {
                int[] pos = (int[]) first;
                MotionController.Target target = (MotionController.Target) second;
                // This mirrors the X case: Y is rounded and stored, and X is taken from whatever
                // the other spring last wrote.
                int y = pos[1] = Math.round(value);
                int x = pos[0];
                ((BallPositionListener) target).onPositionChanged(x, y);
                return;
            }
        }
    }
}
