package text.vertical;

import android.graphics.Typeface;

import com.velvevex.core.BubbleStyleMode;

/**
 * How translated bubbles are drawn: mode, colours, sizes and text fitting. Immutable; built from a
 * {@link BubbleStyleBuilder}, and {@link #toBuilder()} starts a changed copy.
 */
public final class BubbleStyle {

    /** Mutable field set a style is built from. Unset fields keep these defaults. */
    public static final class BubbleStyleBuilder {
        public BubbleStyleMode mode = BubbleStyleMode.COVER;
        /** Null means "sans-serif-medium". */
        public Typeface typeface;
        /** Multiplies the largest text size when fitting (the font scale setting, 0.8 to 1.3). */
        public float fontScale = 1.0f;
        /** Multiplies the alpha of the background colour (the bubble opacity setting). */
        public float backgroundOpacity = 0.94f;
        /** Lays out bubbles detected as vertical in columns. */
        public boolean verticalText;
        public int backgroundColor;
        public int textColor;
        public int strokeColor;
        public int outlineColor;
        public int outlineTextColor;
        public float cornerRadius;
        public float strokeWidth;
        public float outlineWidth;
        public float padding;
        public float minTextSize;
        public float maxTextSize;
    }

    public final BubbleStyleMode mode;
    public final Typeface typeface;
    public final float fontScale;
    public final float backgroundOpacity;
    public final boolean verticalText;
    public final int backgroundColor;
    public final int textColor;
    public final int strokeColor;
    public final int outlineColor;
    public final int outlineTextColor;
    public final float cornerRadius;
    public final float strokeWidth;
    public final float outlineWidth;
    public final float padding;
    public final float minTextSize;
    public final float maxTextSize;
    /**
     * Extra width added to each measured line: the outline stroke in OUTLINE_TEXT mode, where the
     * stroke widens the text, otherwise 0.
     */
    public final float measureStroke;

    public BubbleStyle(BubbleStyleBuilder b) {
        this.mode = b.mode != null ? b.mode : BubbleStyleMode.COVER;
        this.typeface = b.typeface;
        this.fontScale = b.fontScale;
        this.backgroundOpacity = b.backgroundOpacity;
        this.verticalText = b.verticalText;
        this.backgroundColor = b.backgroundColor;
        this.textColor = b.textColor;
        this.strokeColor = b.strokeColor;
        this.outlineColor = b.outlineColor;
        this.outlineTextColor = b.outlineTextColor;
        this.cornerRadius = b.cornerRadius;
        this.strokeWidth = b.strokeWidth;
        this.outlineWidth = b.outlineWidth;
        this.padding = b.padding;
        this.minTextSize = b.minTextSize;
        this.maxTextSize = b.maxTextSize;
        this.measureStroke = this.mode == BubbleStyleMode.OUTLINE_TEXT ? Math.max(0f, b.outlineWidth) : 0f;
    }

    /** A builder holding this style's values. */
    public BubbleStyleBuilder toBuilder() {
        BubbleStyleBuilder b = new BubbleStyleBuilder();
        b.mode = mode;
        b.typeface = typeface;
        b.fontScale = fontScale;
        b.backgroundOpacity = backgroundOpacity;
        b.verticalText = verticalText;
        b.backgroundColor = backgroundColor;
        b.textColor = textColor;
        b.strokeColor = strokeColor;
        b.outlineColor = outlineColor;
        b.outlineTextColor = outlineTextColor;
        b.cornerRadius = cornerRadius;
        b.strokeWidth = strokeWidth;
        b.outlineWidth = outlineWidth;
        b.padding = padding;
        b.minTextSize = minTextSize;
        b.maxTextSize = maxTextSize;
        return b;
    }

    /**
     * Multiplies the colour's own alpha by the background opacity (clamped to 0..1); the RGB bits
     * are kept. Alpha 255 at opacity 0.94 gives 240.
     */
    public int applyBackgroundOpacity(int color) {
        float opacity = Math.max(0f, Math.min(1f, backgroundOpacity));
        int alpha = Math.round(((color >>> 24) & 0xff) * opacity);
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
