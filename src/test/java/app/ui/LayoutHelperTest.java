/*
 * Checks that applyThemeMode with "dark" swaps the night bits from UI_MODE_NIGHT_NO to
 * UI_MODE_NIGHT_YES.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The theme rule MainActivity applies (MainActivityTest runs light and system through the app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutHelperTest {
    @Test
    public void darkModeReplacesOnlyTheNightBits() {
        int light = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO;
        int dark = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        // The type bits stay in the expected value, so a result that changed UI_MODE_TYPE_NORMAL
        // would not match.
        assertEquals(dark, LayoutHelper.applyThemeMode(light, "dark"));
    }
}
