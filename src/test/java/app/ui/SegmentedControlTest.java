/*
 * Selects segments on a SegmentedControl with three items and checks the chosen index, the
 * listener calls and the thumb position. A spring moves the thumb across main-looper frames when
 * the change is animated, and the thumb is set at once when it is not.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SegmentedControlTest {
    @Test
    public void selectionSpringsTheThumbAndNotifiesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SegmentedControl control = new SegmentedControl(activity);
        control.setItems("Auto", "JA", "KO");
        activity.setContentView(control);
        List<Integer> selected = new ArrayList<>();
        control.setOnSelectionChangedListener(selected::add);

        // Index 7 is past the three items and lands on 2, the last.
        control.selectIndex(7, true, true);
        assertEquals(2, control.getSelectedIndex());
        assertEquals(List.of(2), selected);
        // The thumb is moved by the spring (INDICATOR_POSITION), frame by frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper frames let the spring come to rest at position 2.
        assertEquals(2f, control.thumbPosition, 0.01f);

        // Selecting the same segment again is not a change; without animation the thumb jumps.
        control.selectIndex(2, true, true);
        control.selectIndex(0, false, false);
        assertEquals(0f, control.thumbPosition, 0f);
        // Neither the repeat of 2 nor the jump to 0 added to the listener's list.
        assertEquals(List.of(2), selected);
    }
}
