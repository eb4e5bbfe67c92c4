package app.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvevex.core.RectBox;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** Change detection of the auto mode on 64×64 grey thumbnails. */
public class MatcherTest {
    private static final int S = Matcher.SIDE;
    private final Matcher matcher = new Matcher();
    private final List<RectBox> none = Collections.emptyList();

    private static byte[] page(long seed) {
        byte[] t = new byte[S * S];
        new Random(seed).nextBytes(t);
        return t;
    }

    /** The content moved down by rows; the rows coming in at the top are new. */
    private static byte[] scrolled(byte[] base, int rows) {
        byte[] t = page(99);
        System.arraycopy(base, 0, t, rows * S, (S - rows) * S);
        return t;
    }

    @Test
    public void scrollIsFollowedOnlyWhileTheOverlayIsShown() {
        byte[] base = page(1);
        Matcher.Result shown = matcher.match(base, scrolled(base, 5), none, none, true);
        assertEquals(Matcher.ACTION_SCROLL, shown.action);
        assertEquals(5f / S, shown.value, 1e-6f);

        Matcher.Result idle = matcher.match(base, scrolled(base, 5), none, none, false);
        assertEquals(Matcher.ACTION_CHANGE, idle.action);
        assertTrue(idle.changed);

        Matcher.Result same = matcher.match(base, base.clone(), none, none, true);
        assertEquals(Matcher.ACTION_NONE, same.action);
        assertFalse(same.changed);
    }

    @Test
    public void theAppsOwnOverlayIsNotAChange() {
        byte[] base = page(2);
        byte[] next = base.clone();
        // A bubble drawn over 12×12 cells (3.5 % of the frame).
        for (int y = 20; y < 32; y++) {
            for (int x = 30; x < 42; x++) next[y * S + x] = (byte) (next[y * S + x] + 100);
        }
        assertEquals(Matcher.ACTION_CHANGE, matcher.match(base, next, none, none, false).action);
        List<RectBox> bubble = Collections.singletonList(new RectBox(30f / S, 20f / S, 42f / S, 32f / S));
        Matcher.Result masked = matcher.match(base, next, none, bubble, false);
        assertFalse(masked.changed);
        // Under the radial menu's scrim nothing can be told: unchanged; a new page seen in the
        // few cells the bubbles leave free is a change.
        List<RectBox> scrim = Collections.singletonList(new RectBox(0f, 0f, 1f, 1f));
        assertFalse(matcher.match(base, page(3), scrim, scrim, true).changed);
        List<RectBox> cover = Collections.singletonList(new RectBox(0f, 0f, 1f, 0.9f));
        assertEquals(Matcher.ACTION_CHANGE, matcher.match(base, page(3), cover, cover, true).action);
    }
}
