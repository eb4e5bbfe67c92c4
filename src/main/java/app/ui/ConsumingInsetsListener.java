/*
 * Turns each window-insets dispatch into four pixel values from WindowInsetsHelper.computeInsets,
 * hands them to a callback, and returns consumed insets so child views receive none.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class ConsumingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final WindowInsetsHelper.InsetsCallback callback;

    public ConsumingInsetsListener(WindowInsetsHelper.InsetsCallback callback) {
        this.callback = callback;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int[] values = WindowInsetsHelper.computeInsets(insets);
        int left = values[0];
        int top = values[1];
        int right = values[2];
        int bottom = values[3];

        this.callback.onInsetsChanged(left, top, right, bottom);
        WindowInsets result;
        // On R and later the fully consumed constant is returned. Older versions consume the
        // system window insets and, from P, the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result = WindowInsets.CONSUMED;
        } else {
            result = insets.consumeSystemWindowInsets();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result = result.consumeDisplayCutout();
            }
        }
        return result;
    }
}
