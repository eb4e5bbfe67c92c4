/*
 * Builds a BottomNavLayout on a bare Activity and passes hand-made Configurations to applyLayout.
 * A 720 dp landscape screen must get a side rail at tier 3, while narrower or portrait screens get
 * a bottom capsule at tier 1; in each case the items are rebuilt in the matching orientation and
 * keep their click callbacks. A second test checks that WindowSizeUtils caps the bottom sheet
 * width only when the qualifiers describe a large screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velvevex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain Application keeps the app's own start-up out of these view-only tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BottomNavLayoutTest {
    /**
     * Only the smallest width and orientation are set; all other fields keep the defaults of a new
     * Configuration.
     */
    private static Configuration screen(int smallestWidthDp, int orientation) {
        Configuration configuration = new Configuration();
        configuration.smallestScreenWidthDp = smallestWidthDp;
        configuration.orientation = orientation;
        return configuration;
    }

    @Test
    public void railOnLandscapeTabletsCapsuleElsewhere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutHelper ui = new LayoutHelper(activity);
        BottomNavLayout nav = new BottomNavLayout(activity, ui);
        // Collects each index an item reports when clicked.
        List<Integer> picked = new ArrayList<>();
        nav.populateItems(1, picked::add);

        nav.applyLayout(true, screen(720, Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(3, nav.layoutTier);
        FrameLayout.LayoutParams rail = (FrameLayout.LayoutParams) nav.navBar.getLayoutParams();
        assertEquals(ui.dimenPx(R.dimen.tablet_nav_rail_width), rail.width);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, rail.height);
        assertEquals(Gravity.START, rail.gravity);
        assertEquals(View.VISIBLE, nav.divider.getVisibility());
        // Items are rebuilt for the rail: stacked, and still reporting their own index.
        assertEquals(LinearLayout.VERTICAL, nav.itemContainer.getOrientation());
        assertEquals(2, nav.itemContainer.getChildCount());
        // performClick returns true only when a click listener is set, so this also checks that
        // the rebuilt item still has one.
        assertTrue(nav.itemContainer.getChildAt(0).performClick());
        assertEquals(List.of(0), picked);

        // A tablet in portrait and a phone in landscape get the floating capsule at the bottom.
        for (Configuration c : new Configuration[]{screen(720, Configuration.ORIENTATION_PORTRAIT), screen(411, Configuration.ORIENTATION_LANDSCAPE)}) {
            nav.applyLayout(true, c);
            FrameLayout.LayoutParams capsule = (FrameLayout.LayoutParams) nav.navBar.getLayoutParams();
            assertEquals(ui.dimenPx(R.dimen.nav_capsule_height), capsule.height);
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, capsule.gravity);
            assertEquals(View.GONE, nav.divider.getVisibility());
            assertEquals(LinearLayout.HORIZONTAL, nav.itemContainer.getOrientation());
        }
        // The last configuration applied was the 411 dp landscape phone, which sets tier 1.
        assertEquals(1, nav.layoutTier);
        assertTrue(nav.itemContainer.getChildAt(1).performClick());
        assertEquals(List.of(0, 1), picked);
    }

    @Test
    public void sheetWidthCappedOnlyOnLargeScreens() {
        Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
        // On the default phone-sized screen no cap applies, which is reported as -1.
        assertEquals(-1, WindowSizeUtils.computeMaxWidth(phone, null));

        RuntimeEnvironment.setQualifiers("sw720dp-w1280dp-h800dp-land");
        Activity tablet = Robolectric.buildActivity(Activity.class).setup().get();
        int cap = tablet.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_max_width);
        // The cap must be narrower than the available width; otherwise the equality below would
        // not show that a cap was applied.
        assertTrue(cap < WindowSizeUtils.availableWidth(tablet, null));
        assertEquals(cap, WindowSizeUtils.computeMaxWidth(tablet, null));
    }
}
