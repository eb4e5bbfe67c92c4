package app.pipeline;

import com.velvevex.core.RectBox;

import java.util.List;

/**
 * Change detection for the auto mode: compares the grey thumbnail of a new frame with the last
 * stable one (FrameCaptureHolder.THUMB_SIZE² bytes), leaving out the cells under the app's own
 * overlay (the normalised rects of both frames) when it asks whether the screen changed. It tells a
 * vertical scroll (action 2, value = shift as a share of the frame height, positive when the
 * content moved down) from a real change of the screen (action 3).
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
    /** A shift is a scroll when it leaves at most this share of the frames' grey difference in place. */
    public static final float SCROLL_MATCH_SHARE = 0.5f;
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
        float diff = mismatch(baseThumb, newThumb, baseMask, newMask);
        // Under a wholly covered screen (the radial menu) nothing can be told, which counts as unchanged.
        if (diff < CHANGED_SHARE) {
            return new Result(ACTION_NONE, 0f, false);
        }
        if (overlayShown) {
            long still = distance(baseThumb, newThumb, 0);
            int bestShift = 0;
            long best = still;
            for (int d = 1; d <= MAX_SHIFT; d++) {
                // Smaller shifts win ties, so up and down are tried in turn.
                for (int shift : new int[] {d, -d}) {
                    long m = distance(baseThumb, newThumb, shift);
                    if (m < best) {
                        best = m;
                        bestShift = shift;
                    }
                }
            }
            if (bestShift != 0 && best <= still * SCROLL_MATCH_SHARE) {
                return new Result(ACTION_SCROLL, bestShift / (float) SIDE, true);
            }
        }
        return new Result(diff >= CHANGE_SHARE ? ACTION_CHANGE : ACTION_NONE, 0f, true);
    }

    /** Share of differing cells over the cells free in both frames; -1 when no cell is left to judge. */
    public static float mismatch(byte[] base, byte[] next, boolean[] baseMask, boolean[] newMask) {
        int valid = 0;
        int differing = 0;
        for (int i = 0; i < SIDE * SIDE; i++) {
            if (newMask[i] || baseMask[i]) continue;
            valid++;
            if (Math.abs((next[i] & 0xFF) - (base[i] & 0xFF)) > PIXEL_DELTA) differing++;
        }
        return valid == 0 ? -1f : differing / (float) valid;
    }

    /**
     * Grey difference between the frames with the content moved down by shift rows: new row y
     * against base row y - shift and base row y against new row y + shift, a row that has no
     * counterpart against its own place. Every cell of both frames counts, masked or not, so no
     * shift can win by moving the differences under a mask or out of the frame; on a page of text
     * the content that scrolled is the text under the bubbles.
     */
    public static long distance(byte[] base, byte[] next, int shift) {
        long sum = 0;
        for (int y = 0; y < SIDE; y++) {
            int by = y - shift >= 0 && y - shift < SIDE ? y - shift : y;
            int ny = y + shift >= 0 && y + shift < SIDE ? y + shift : y;
            for (int x = 0; x < SIDE; x++) {
                sum += Math.abs((next[y * SIDE + x] & 0xFF) - (base[by * SIDE + x] & 0xFF))
                        + Math.abs((base[y * SIDE + x] & 0xFF) - (next[ny * SIDE + x] & 0xFF));
            }
        }
        return sum;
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
