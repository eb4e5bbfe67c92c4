package text.vertical;

/**
 * Colour sampling around a detected box: collects pixel channels and picks the dominant value per
 * channel, giving the background a bubble is drawn in.
 */
public final class BoxSampler {

    /** Background, foreground and text colour of a box. */
    public static final class Colors {
        public final int bg;
        public final int fg;
        public final int text;

        public Colors(int bg, int fg, int text) {
            this.bg = bg;
            this.fg = fg;
            this.text = text;
        }
    }

    private BoxSampler() {}

    public static Colors toColors(int bg, int fg, int text) {
        return new Colors(bg, fg, text);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    /**
     * Appends the channels of pixel (x, y) at index count and returns the next index; a pixel
     * outside the array or a full sample array leaves count as it is.
     */
    public static int samplePixel(int[] pixels, int stride, int x, int y, int[] r, int[] g, int[] b, int count) {
        int at = y * stride + x;
        if (x < 0 || y < 0 || x >= stride || at >= pixels.length || count >= r.length) return count;
        int c = pixels[at];
        r[count] = (c >>> 16) & 0xFF;
        g[count] = (c >>> 8) & 0xFF;
        b[count] = c & 0xFF;
        return count + 1;
    }

    /**
     * The most frequent value among the first count samples, counted in buckets of 8 so small
     * noise does not split a flat colour; the result is the mean of the winning bucket.
     */
    public static int dominant(int[] values, int count) {
        if (count <= 0) return 0;
        int[] buckets = new int[32];
        int[] sums = new int[32];
        for (int i = 0; i < count; i++) {
            int v = clamp(values[i], 0, 255);
            buckets[v >> 3]++;
            sums[v >> 3] += v;
        }
        int best = 0;
        for (int i = 1; i < 32; i++) {
            if (buckets[i] > buckets[best]) best = i;
        }
        return sums[best] / buckets[best];
    }
}
