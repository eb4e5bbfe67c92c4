package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogHelperTest {
    private static TextView button(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = button(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void positiveButtonClosesOnlyWhenTheActionAccepts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutHelper ui = new LayoutHelper(activity);
        boolean[] accept = {false};
        int[] calls = {0};
        Dialog dialog = DialogHelper.showDialog(ui, "Mirror", ui.createInput("hint", ""), R.string.cancel, R.string.save, false,
                (d, b) -> { calls[0]++; return accept[0]; });
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        TextView save = button(content, activity.getText(R.string.save));
        save.performClick();
        assertTrue(dialog.isShowing());
        accept[0] = true;
        save.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, calls[0]);
    }

    @Test
    public void confirmRunsOnlyOnConfirm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutHelper ui = new LayoutHelper(activity);
        int[] deleted = {0};
        Dialog first = DialogHelper.confirm(ui, "Remove page", "Sure?", R.string.delete, () -> deleted[0]++);
        button(first.getWindow().getDecorView(), activity.getText(R.string.cancel)).performClick();
        assertFalse(first.isShowing());
        Dialog second = DialogHelper.confirm(ui, "Remove page", "Sure?", R.string.delete, () -> deleted[0]++);
        button(second.getWindow().getDecorView(), activity.getText(R.string.delete)).performClick();
        assertFalse(second.isShowing());
        assertEquals(1, deleted[0]);
    }
}
