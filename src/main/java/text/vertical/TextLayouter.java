package text.vertical;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Horizontal counterpart of {@link VerticalTextLayout#fitText}: wraps text into centred lines and
 * picks the largest text size whose lines fit the box.
 */
public final class TextLayouter {

    /** Closing punctuation that never starts a line; it stays on the line before. */
    private static final String NO_LINE_START = "，。！？、；：）》」』】…,.!?;:)]}%～";

    private TextLayouter() {}

    /** The paint text is measured with, and extra width added to every measured line. */
    public static final class TextMeasureConfig {
        public final Paint paint;
        public final float extra;

        public TextMeasureConfig(Paint paint, float extra) {
            this.paint = paint;
            this.extra = extra;
        }
    }

    /** Wrapped lines at one text size; lines are drawn lineHeight apart. */
    public static final class TextLayout {
        public final List<String> lines;
        public final float textSize;
        public final float lineHeight;
        public final float totalHeight;

        public TextLayout(List<String> lines, float textSize, float lineHeight) {
            this.lines = Collections.unmodifiableList(lines);
            this.textSize = textSize;
            this.lineHeight = lineHeight;
            this.totalHeight = lineHeight * lines.size();
        }
    }

    /**
     * Lays out text in a maxWidth × maxHeight box at the largest size in [minSize, maxSize × scale]
     * (scale clamped to 0.5..2) whose wrapped lines fit; when even minSize does not fit, the text
     * is laid out at minSize and runs past the box.
     */
    public static TextLayout layout(String text, float maxWidth, float maxHeight, float minSize,
                                    float maxSize, float scale, TextMeasureConfig cfg) {
        float minimumSize = Math.max(1f, minSize);
        float ratio = Math.max(0.5f, Math.min(2.0f, scale));
        float maximumSize = Math.max(minimumSize, maxSize * ratio);
        String content = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n').trim();
        // Measured on a copy, so the caller's paint keeps its own text size.
        Paint paint = new Paint(cfg.paint);
        float extra = Math.max(0f, cfg.extra);
        if (content.isEmpty()) {
            return new TextLayout(new ArrayList<>(), minimumSize, lineHeightAt(paint, minimumSize));
        }
        float width = Math.max(1f, maxWidth);
        TextLayout best = wrap(content, width, minimumSize, paint, extra);
        if (!fits(best, width, maxHeight, paint, extra)) return best;
        TextLayout upper = wrap(content, width, maximumSize, paint, extra);
        if (fits(upper, width, maxHeight, paint, extra)) return upper;
        float lo = minimumSize;
        float hi = maximumSize;
        // Twelve halvings narrow the range to (max - min) / 4096.
        for (int i = 0; i < 12; i++) {
            float size = (lo + hi) * 0.5f;
            TextLayout candidate = wrap(content, width, size, paint, extra);
            if (fits(candidate, width, maxHeight, paint, extra)) {
                best = candidate;
                lo = size;
            } else {
                hi = size;
            }
        }
        return best;
    }

    private static float lineHeightAt(Paint paint, float size) {
        paint.setTextSize(size);
        return paint.getFontSpacing();
    }

    /** True when the block is no taller than the box and no line is wider than it. */
    private static boolean fits(TextLayout layout, float maxWidth, float maxHeight, Paint paint,
                                float extra) {
        if (layout.totalHeight > maxHeight + 0.5f) return false;
        paint.setTextSize(layout.textSize);
        for (String line : layout.lines) {
            if (paint.measureText(line) + extra > maxWidth + 0.5f) return false;
        }
        return true;
    }

    /**
     * Greedy wrap at one size. Latin words break at spaces, CJK text between any two characters,
     * and a word wider than the box between characters.
     */
    private static TextLayout wrap(String content, float maxWidth, float size, Paint paint,
                                   float extra) {
        float lineHeight = lineHeightAt(paint, size);
        ArrayList<String> lines = new ArrayList<>();
        for (String paragraph : content.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int i = 0;
            while (i < paragraph.length()) {
                int end = unitEnd(paragraph, i);
                String unit = paragraph.substring(i, end);
                boolean closing = NO_LINE_START.indexOf(unit.charAt(0)) >= 0;
                if (line.length() > 0 && !closing
                        && paint.measureText((line + unit).trim()) + extra > maxWidth) {
                    // The unit starts the next line.
                    lines.add(line.toString().trim());
                    line.setLength(0);
                    continue;
                }
                if (line.length() == 0 && paint.measureText(unit.trim()) + extra > maxWidth) {
                    // A unit wider than a whole line is split between characters.
                    String word = unit.trim();
                    for (int k = 0; k < word.length(); k++) {
                        if (line.length() > 0
                                && paint.measureText(line + word.substring(k, k + 1)) + extra > maxWidth) {
                            lines.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(word.charAt(k));
                    }
                    if (unit.endsWith(" ")) line.append(' ');
                } else {
                    line.append(line.length() == 0 ? unit.replaceAll("^ +", "") : unit);
                }
                i = end;
            }
            lines.add(line.toString().trim());
        }
        return new TextLayout(lines, size, lineHeight);
    }

    /**
     * End of the breakable unit starting at i: a CJK character on its own, or a run of other
     * characters up to and including the spaces after it.
     */
    private static int unitEnd(String s, int i) {
        int n = s.length();
        if (isCjk(s.charAt(i))) return i + 1;
        int j = i;
        while (j < n && s.charAt(j) == ' ') j++;
        while (j < n && s.charAt(j) != ' ' && !isCjk(s.charAt(j))) j++;
        while (j < n && s.charAt(j) == ' ') j++;
        return Math.max(j, i + 1);
    }

    private static boolean isCjk(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA
                || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
