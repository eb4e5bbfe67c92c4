/*
 * Exercises TextLayouter.layout through fit, which pins the size range to 12–60 and passes the
 * scale and an outline stroke width. fits then checks each result on its own terms: it measures
 * every returned line with a paint set to the chosen size, adds the stroke, and compares the total
 * height with the box. Both checks allow half a pixel for float rounding.
 */
package text.vertical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Horizontal bubble text: wrapped lines fit the box at the largest size the scale allows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextLayouterTest {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextLayouter.TextLayout fit(String text, float w, float h, float scale, float stroke) {
        // The second test's expected sizes come straight from these two bounds: 30 (0.5 × 60), 78
        // (1.3 × 60) and 12.
        return TextLayouter.layout(text, w, h, 12f, 60f, scale, new TextLayouter.TextMeasureConfig(paint, stroke));
    }

    private boolean fits(TextLayouter.TextLayout l, float w, float h, float stroke) {
        // This is a copy, so changing its size leaves untouched the shared paint that later
        // layouts measure with.
        Paint p = new Paint(paint);
        p.setTextSize(l.textSize);
        for (String line : l.lines) if (p.measureText(line) + stroke > w + 0.5f) return false;
        return l.totalHeight <= h + 0.5f;
    }

    private void assertFits(TextLayouter.TextLayout l, float w, float h, float stroke) {
        assertTrue(l.lines.toString(), fits(l, w, h, stroke));
    }

    @Test
    public void wrapsWordsAndCjkAndPicksLargestFittingSize() {
        TextLayouter.TextLayout latin = fit("Hello there, how are you doing today?", 200, 120, 1f, 0f);
        assertFits(latin, 200, 120, 0f);
        assertTrue(latin.lines.size() > 1);
        // Words are not cut: every line starts and ends at a word boundary.
        assertEquals("Hello there, how are you doing today?", String.join(" ", latin.lines));
        // One pixel larger no longer fits.
        TextLayouter.TextLayout bigger = TextLayouter.layout("Hello there, how are you doing today?", 200, 120,
                latin.textSize + 1f, 60f, 1f, new TextLayouter.TextMeasureConfig(paint, 0f));
        // The minimum is raised to one above the chosen size, which forces this layout larger.
        // Since that layout overflows, the chosen size was the largest fitting one to within a
        // pixel.
        assertTrue(!fits(bigger, 200, 120, 0f));
        TextLayouter.TextLayout cjk = fit("こんにちは、元気ですか。今日はいい天気ですね！", 200, 120, 1f, 0f);
        assertFits(cjk, 200, 120, 0f);
        assertEquals("こんにちは、元気ですか。今日はいい天気ですね！", String.join("", cjk.lines));
        // No line may begin with these punctuation marks.
        for (String line : cjk.lines) assertTrue(line, "、。！".indexOf(line.charAt(0)) < 0);
        // The outline stroke widens every line, so the same box takes a smaller size.
        TextLayouter.TextLayout outlined = fit("Hello there, how are you doing today?", 200, 120, 1f, 30f);
        assertFits(outlined, 200, 120, 30f);
        assertTrue(outlined.textSize < latin.textSize);
    }

    @Test
    public void scaleCapsTheSizeAndTooLongTextStaysAtTheMinimum() {
        assertEquals(30f, fit("Hi", 400, 400, 0.5f, 0f).textSize, 0f);
        assertEquals(60f * 1.3f, fit("Hi", 400, 400, 1.3f, 0f).textSize, 0.01f);
        // Even at 12 this text overflows a 60×20 box, so the size stays at the minimum rather than
        // dropping below it.
        TextLayouter.TextLayout tight = fit("A very long text that cannot possibly fit in this tiny box", 60, 20, 1f, 0f);
        assertEquals(12f, tight.textSize, 0f);
        assertTrue(tight.lines.size() > 1);
        // Text that is only whitespace yields no lines at all.
        assertTrue(fit("   ", 100, 100, 1f, 0f).lines.isEmpty());
    }
}
