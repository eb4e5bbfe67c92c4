package app.pipeline;

import com.velvevex.core.RectBox;

import java.util.List;

/**
 * Change detection for the auto mode: compares the grey thumbnail of a new frame with the last
 * stable one (FrameCaptureHolder.THUMB_SIZE² bytes), leaving out the cells under the app's own
 * overlay (the normalised rects of both frames). It tells a vertical scroll (action 2, value =
 * shift as a share of the frame height, positive when the content moved down) from a real change
 * of the screen (action 3).
 */
public final class Matcher {
    public static final int SIDE = 64;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SCROLL = 2;
    public static final int ACTION_CHANGE = 3;
    /** A cell differs when its grey value moves by more than this. */
    public static final int PIXEL_DELTA = 20;
    /** Share of differing cells from which the frame counts as changed at all. */
    public static final float CHANGED_SHARE = 0.005f;
    /** Share of differing cells from which a change that is no scroll ends what is shown. */
    public static final float CHANGE_SHARE = 0.02f;
    /** A shift is a scroll when it leaves at most this share of cells differing. */
    public static final float SCROLL_MATCH_SHARE = 0.02f;
    /** Largest shift searched, in thumbnail rows. */
    public static final int MAX_SHIFT = 32;

    public static final class Result {
        public final int action;
        public final float value;
        public final boolean changed;

        public Result(int action, float value, boolean changed) {
            this.action = action;
            this.value = value;
            this.changed = changed;
        }
    }

    /**
     * Scrolls are searched only while the overlay is shown (its bubbles then follow them);
     * otherwise any clear change is reported as a change.
     */
    public Result match(byte[] baseThumb, byte[] newThumb, List<RectBox> baseBoxes, List<RectBox> newBoxes,
                        boolean overlayShown) {
        boolean[] baseMask = mask(baseBoxes);
        boolean[] newMask = mask(newBoxes);
        float diff = mismatch(baseThumb, newThumb, baseMask, newMask, 0);
        // Under a mostly covered screen nothing can be told, which counts as unchanged.
        if (diff < CHANGED_SHARE) {
            return new Result(ACTION_NONE, 0f, false);
        }
        if (overlayShown) {
            int bestShift = 0;
            float best = diff;
            for (int d = 1; d <= MAX_SHIFT; d++) {
                // Smaller shifts win ties, so up and down are tried in turn.
                for (int shift : new int[] {d, -d}) {
                    float m = mismatch(baseThumb, newThumb, baseMask, newMask, shift);
                    if (m >= 0f && m < best) {
                        best = m;
                        bestShift = shift;
                    }
                }
            }
            if (bestShift != 0 && best <= SCROLL_MATCH_SHARE && best <= diff * 0.3f) {
                return new Result(ACTION_SCROLL, bestShift / (float) SIDE, true);
            }
        }
        return new Result(diff >= CHANGE_SHARE ? ACTION_CHANGE : ACTION_NONE, 0f, true);
    }

    /**
     * Share of differing cells between new row y and base row y - shift, over the cells free in
     * both; -1 when fewer than a quarter of the cells are left to judge.
     */
    public static float mismatch(byte[] base, byte[] next, boolean[] baseMask, boolean[] newMask, int shift) {
        int valid = 0;
        int differing = 0;
        for (int y = Math.max(0, shift); y < Math.min(SIDE, SIDE + shift); y++) {
            int by = y - shift;
            for (int x = 0; x < SIDE; x++) {
                int n = y * SIDE + x;
                int b = by * SIDE + x;
                if (newMask[n] || baseMask[b]) continue;
                valid++;
                if (Math.abs((next[n] & 0xFF) - (base[b] & 0xFF)) > PIXEL_DELTA) differing++;
            }
        }
        return valid < SIDE * SIDE / 4 ? -1f : differing / (float) valid;
    }

    /** Cells under any of the normalised rects, grown by one cell. */
    public static boolean[] mask(List<RectBox> boxes) {
        boolean[] out = new boolean[SIDE * SIDE];
        if (boxes == null) return out;
        for (RectBox r : boxes) {
            if (r == null) continue;
            int x0 = Math.max(0, (int) Math.floor(r.left * SIDE) - 1);
            int y0 = Math.max(0, (int) Math.floor(r.top * SIDE) - 1);
            int x1 = Math.min(SIDE - 1, (int) Math.ceil(r.right * SIDE));
            int y1 = Math.min(SIDE - 1, (int) Math.ceil(r.bottom * SIDE));
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    out[y * SIDE + x] = true;
                }
            }
        }
        return out;
    }
}
