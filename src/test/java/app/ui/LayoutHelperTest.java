package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutHelperTest {
    @Test
    public void themeModeReplacesOnlyTheNightBits() {
        int light = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO;
        int dark = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        assertEquals(dark, LayoutHelper.applyThemeMode(light, "dark"));
        assertEquals(light, LayoutHelper.applyThemeMode(dark, "light"));
        assertEquals(dark, LayoutHelper.applyThemeMode(dark, "dark"));
        // "system", an unknown value or none leave the device mode alone.
        assertEquals(dark, LayoutHelper.applyThemeMode(dark, "system"));
        assertEquals(light, LayoutHelper.applyThemeMode(light, "sepia"));
        assertEquals(light, LayoutHelper.applyThemeMode(light, null));
    }

    @Test
    public void builtPageDrawsAndButtonsClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutHelper ui = new LayoutHelper(activity);
        LinearLayout root = ui.createRoot();
        LinearLayout card = ui.createCard();
        TextView title = ui.createTitle("Title");
        card.addView(title);
        int[] clicks = {0};
        TextView button = ui.createPrimaryButton("Go", 0, () -> clicks[0]++);
        card.addView(button, new LinearLayout.LayoutParams(-1, -2));
        ui.addBlock(root, card);
        activity.setContentView(ui.wrapScroll(root));

        View content = activity.getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 720, 1280);
        assertTrue(button.getHeight() >= ui.dimenPx(R.dimen.touch_min));
        assertEquals(ui.dimenFloat(R.dimen.text_title), title.getTextSize(), 0.01f);

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Left of the centred label the button shows its primary fill.
        assertEquals(ui.color(R.color.primary), bitmap.getPixel(at[0] + button.getWidth() / 8, at[1] + button.getHeight() / 2));
        // The title is drawn in the primary text colour somewhere inside its bounds.
        title.getLocationInWindow(at);
        boolean inked = false;
        for (int x = at[0]; x < at[0] + title.getWidth() && !inked; x++) {
            for (int y = at[1]; y < at[1] + title.getHeight() && !inked; y++) {
                inked = bitmap.getPixel(x, y) == ui.color(R.color.text_primary);
            }
        }
        assertTrue(inked);

        assertTrue(button.performClick());
        assertEquals(1, clicks[0]);
    }
}
