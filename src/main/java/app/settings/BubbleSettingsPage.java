/*
 * Builds the bubble overlay and floating-ball settings screen as a scrolling column of cards, with
 * a live drawn preview of the bubble style at the top. The constructor creates every control and
 * wires it to a SettingsSliderListener, SettingsScrollAction or BubbleSettingsApplier that holds
 * this page. It then calls refreshPreview, so the preview has a style before its first draw. The
 * bubble fields below are the shared state that refreshPreview turns into a new BubbleStyle for
 * PreviewView. Settings writes go through updateSettings, which runs the given action on the
 * background executor, and onReset clears active.
 */
package app.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.concurrent.AppExecutors;
import app.history.MainActivityTask;
import app.history.TaskCompletion;
import app.host.HostActivity;
import app.ui.LayoutHelper;
import app.ui.SegmentedControl;
import app.ui.ViewHost;
import text.vertical.BubbleStyle;
import text.vertical.TextLayouter;
import text.vertical.VerticalTextLayout;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.BubbleStyleMode;
import com.velvevex.data.AppSettings;
import com.velvevex.model.ModelManager;

import java.io.File;
import java.util.Objects;
import java.util.function.Consumer;

/** Settings child page: bubble overlay and floating ball. */
public final class BubbleSettingsPage implements ViewHost {
    public static final int[] BALL_SIZES_DP = {40, 48, 56};

    public final HostActivity host;
    public final boolean embedded;
    public final LayoutHelper uiBuilder;
    public final LinearLayout rootLayout;
    public final ScrollView scrollView;
    public final PreviewView previewView;
    public final SegmentedControl bubbleStyleSpinner;
    public final SeekBar fontScaleSeekBar;
    public final TextView fontScaleLabel;
    public final SeekBar opacitySeekBar;
    public final TextView opacityLabel;
    public final Switch verticalTextSwitch;
    public final Switch translateSfxSwitch;
    public final TextView fontNameLabel;
    public final LinearLayout ballGroupHeader;
    public final SegmentedControl ballSizeSpinner;
    public final TextView ballIdleAlphaLabel;
    public final SeekBar ballIdleAlphaSeekBar;
    public final Switch ballAutoHideSwitch;
    public final Switch ballAnimSwitch;

    /**
     * Starts true, and within this class only onReset clears it.
     */
    public boolean active = true;
    /**
     * These fields feed refreshPreview; changing one has no visible effect on the preview until
     * refreshPreview runs again.
     */
    public BubbleStyleMode bubbleStyle = BubbleStyleMode.COVER;
    public float bubbleScale = 1f;
    public float bubbleOpacity = 0.94f;
    public boolean verticalText = true;
    public String fontName = "system";
    public boolean restoring = false;
    /**
     * Handed to the style builder as its typeface; when the resulting style has no typeface,
     * onDraw uses sans-serif-medium instead.
     */
    public Typeface previewTypeface;

    public BubbleSettingsPage(HostActivity host, boolean embedded) {
        this.host = host;
        this.embedded = embedded;
        // A non-MainActivity host fails this cast with ClassCastException. A null host passes the
        // cast and is then rejected by requireNonNull.
        MainActivity ctx = (MainActivity) host;
        uiBuilder = new LayoutHelper(Objects.requireNonNull(ctx));
        rootLayout = uiBuilder.createRoot();

        rootLayout.addView(uiBuilder.createHeader(R.string.settings_group_display, new MainActivityTask(host, 11)));

        LinearLayout col = uiBuilder.createColumn();
        uiBuilder.applyPadding(col, R.dimen.space_md, R.dimen.space_md);

        // Real-time manga bubble preview.
        ViewGroup heroCard = uiBuilder.createCard();
        TextView previewLabel = uiBuilder.createLabel("实时漫画气泡预览");
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLp.bottomMargin = uiBuilder.dimenPx(R.dimen.space_sm);
        heroCard.addView(previewLabel, labelLp);
        // The height is fixed to illustration_size and the width fills the card; onDraw sizes the
        // bubble from whatever size the view is given.
        previewView = new PreviewView(ctx, uiBuilder);
        heroCard.addView(previewView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, uiBuilder.dimenPx(R.dimen.illustration_size)));
        uiBuilder.addBlock(col, heroCard);

        col.addView(uiBuilder.createSectionTitle(R.string.settings_group_display));

        // Style segmented control.
        LinearLayout styleCard = uiBuilder.createCard();
        TextView styleLabel = uiBuilder.createLabel(R.string.settings_bubble_style);
        LinearLayout.LayoutParams styleLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleLabelLp.bottomMargin = uiBuilder.dimenPx(R.dimen.space_xs);
        styleCard.addView(styleLabel, styleLabelLp);
        bubbleStyleSpinner = new SegmentedControl(ctx);
        bubbleStyleSpinner.setItems(new int[]{
                R.string.bubble_style_cover,
                R.string.bubble_style_cream,
                R.string.bubble_style_outline
        });
        // Each control gets its own SettingsSliderListener instance holding this page, numbered 0
        // to 4 across the page; the number is the only thing that differs between the instances.
        bubbleStyleSpinner.setOnSelectionChangedListener(new SettingsSliderListener(this, 0));
        uiBuilder.addBlock(styleCard, bubbleStyleSpinner);

        // Font scale slider.
        fontScaleLabel = uiBuilder.createLabel(ctx.getString(R.string.settings_font_scale, 100));
        LayoutHelper.applyEmphasis(fontScaleLabel);
        fontScaleLabel.setTypeface(LayoutHelper.boldTypeface);
        styleCard.addView(fontScaleLabel);
        // The range is 0 to 50 and starts at 20; SeekBar progress is an int, so this bar reports
        // whole steps only.
        fontScaleSeekBar = createSeekBar(50, 20, new SettingsSliderListener(this, 1));
        uiBuilder.addBlock(styleCard, fontScaleSeekBar);

        // Opacity slider.
        opacityLabel = uiBuilder.createLabel(ctx.getString(R.string.settings_bg_opacity, 94));
        LayoutHelper.applyEmphasis(opacityLabel);
        opacityLabel.setTypeface(LayoutHelper.boldTypeface);
        styleCard.addView(opacityLabel);
        // Same 0 to 50 range as the font bar, starting at 44; the label above starts at 94, in
        // line with the 0.94 default in bubbleOpacity.
        opacitySeekBar = createSeekBar(50, 44, new SettingsSliderListener(this, 2));
        uiBuilder.addBlock(styleCard, opacitySeekBar);
        uiBuilder.addBlock(col, styleCard);

        LinearLayout displayGroup = uiBuilder.createGroup();

        // Font / vertical text / translate SFX.
        ViewGroup fontRow = uiBuilder.createActionRow(R.drawable.ic_book, R.string.settings_font,
                ctx.getString(R.string.settings_font_lxgw), ctx.getString(R.string.settings_font_system),
                new SettingsScrollAction(this, 1));
        // The value label is the second-to-last child of the choice row.
        TextView locValue = fontRow.getChildCount() >= 2
                && fontRow.getChildAt(fontRow.getChildCount() - 2) instanceof TextView
                ? (TextView) fontRow.getChildAt(fontRow.getChildCount() - 2) : null;
        // Null whenever the font row has fewer than two children or that child is not a TextView,
        // so code that writes the font name must check it first.
        fontNameLabel = locValue;
        displayGroup.addView(fontRow);
        displayGroup.addView(uiBuilder.createDivider());
        // createSwitchRow gets displayGroup as an argument and returns only the Switch; dividers
        // are added between these calls, so call order sets the row order. Every switch starts
        // checked before any stored value is applied.
        verticalTextSwitch = uiBuilder.createSwitchRow(displayGroup, R.drawable.ic_translate, R.string.settings_vertical_text,
                ctx.getString(R.string.settings_vertical_text_desc), true, new BubbleSettingsApplier(this, 1));
        displayGroup.addView(uiBuilder.createDivider());
        translateSfxSwitch = uiBuilder.createSwitchRow(displayGroup, R.drawable.ic_sparkle, R.string.settings_translate_sfx,
                ctx.getString(R.string.settings_translate_sfx_desc), true, new BubbleSettingsApplier(this, 2));
        uiBuilder.addBlock(col, displayGroup);

        ballGroupHeader = uiBuilder.createSectionTitle(R.string.settings_group_ball);
        col.addView(ballGroupHeader);

        // Ball size segmented control.
        LinearLayout ballCard = uiBuilder.createCard();
        TextView ballSizeLabel = uiBuilder.createLabel(R.string.settings_ball_size);
        LinearLayout.LayoutParams ballSizeLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ballSizeLabelLp.bottomMargin = uiBuilder.dimenPx(R.dimen.space_xs);
        ballCard.addView(ballSizeLabel, ballSizeLabelLp);
        ballSizeSpinner = new SegmentedControl(ctx);
        ballSizeSpinner.setItems(new int[]{
                R.string.settings_ball_size_sm,
                R.string.settings_ball_size_md,
                R.string.settings_ball_size_lg
        });
        ballSizeSpinner.setOnSelectionChangedListener(new SettingsSliderListener(this, 3));
        uiBuilder.addBlock(ballCard, ballSizeSpinner);

        // Ball idle alpha slider.
        ballIdleAlphaLabel = uiBuilder.createLabel(ctx.getString(R.string.settings_ball_idle_alpha, 70));
        LayoutHelper.applyEmphasis(ballIdleAlphaLabel);
        ballIdleAlphaLabel.setTypeface(LayoutHelper.boldTypeface);
        ballCard.addView(ballIdleAlphaLabel);
        // Range 0 to 70, starting at 40; this bar goes in with addView, while the other two bars
        // go in with addBlock.
        ballIdleAlphaSeekBar = createSeekBar(70, 40, new SettingsSliderListener(this, 4));
        ballCard.addView(ballIdleAlphaSeekBar);
        uiBuilder.addBlock(col, ballCard);

        LinearLayout ballGroup = uiBuilder.createGroup();
        ballAutoHideSwitch = uiBuilder.createSwitchRow(ballGroup, R.drawable.ic_pause, R.string.settings_ball_auto_hide,
                ctx.getString(R.string.settings_ball_auto_hide_desc), true, new BubbleSettingsApplier(this, 3));
        ballGroup.addView(uiBuilder.createDivider());
        ballAnimSwitch = uiBuilder.createSwitchRow(ballGroup, R.drawable.ic_magic_spark, R.string.settings_ball_anim,
                null, true, new BubbleSettingsApplier(this, 0));
        uiBuilder.addBlock(col, ballGroup);

        col.addView(uiBuilder.createSpacer(R.dimen.space_lg));
        scrollView = uiBuilder.wrapScroll(col);
        // Height 0 with weight 1 makes the scroll view take all the height the action row leaves
        // in the root.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Called last so PreviewView holds a non-null style; before this, onDraw returns without
        // drawing.
        refreshPreview();
    }

    /**
     * Returns a typeface only when fontName equals the single key it checks, the manager is
     * non-null, and getFontFile names an existing regular file. Typeface.createFromFile must also
     * be able to read that file. Every other case returns null, including a RuntimeException from
     * a file it cannot read, and the caller then falls back to a default font.
     */
    public static Typeface createFontTypeface(ModelManager modelManager, String fontName) {
        if ("lxgw_wenkai".equals(fontName) && modelManager != null) {
            File fontFile = modelManager.getFontFile();
            if (fontFile != null && fontFile.isFile()) {
                try { return Typeface.createFromFile(fontFile); }
                catch (RuntimeException ignored) { return null; }
            }
        }
        return null;
    }

    @Override
    public final View getHostView() { return rootLayout; }

    @Override
    public final void onEnter() {
        // With no App.instance, entering the page registers nothing.
        App app = App.instance;
        if (app != null) {
            // The TaskCompletion, numbered 6, runs only once app.initFuture completes, so work
            // that depends on app start-up follows it rather than the constructor.
            app.initFuture.whenComplete(new TaskCompletion(this, app, 6));
        }
        // Queued with post so the scroll runs on a later turn of the main loop rather than inside
        // onEnter.
        if (embedded) {
            scrollView.post(new SettingsScrollAction(this, 0));
        }
    }

    @Override
    public final void onReset() { active = false; }

    /**
     * Returns before the action runs. The consumer is applied later on the background executor,
     * and only if App.instance is set now and app.settings is non-null when the task runs. No
     * result comes back, so the page is not told whether or when the write happened.
     */
    public final void updateSettings(Consumer<AppSettings> action) {
        App app = App.instance;
        if (app == null) return;
        AppExecutors.io.execute(new SettingsDispatch(app, action, 1));
    }

    /**
     * Progress and thumb are tinted with the primary color. The listener is wrapped in a
     * ProgressSeekListener so it can serve as the bar's change listener.
     */
    public final SeekBar createSeekBar(int max, int defaultValue, SettingsSliderListener listener) {
        LayoutHelper helper = uiBuilder;
        SeekBar bar = new SeekBar(helper.context);
        bar.setMax(max);
        bar.setProgress(defaultValue);
        bar.setProgressTintList(ColorStateList.valueOf(helper.color(R.color.primary)));
        bar.setThumbTintList(ColorStateList.valueOf(helper.color(R.color.primary)));
        bar.setOnSeekBarChangeListener(new ProgressSeekListener(listener));
        return bar;
    }

    /**
     * Builds a new BubbleStyle on every call from the page fields plus theme colors and
     * dimensions, swaps it into the preview and invalidates it. It touches a View, so it belongs
     * on the main thread.
     */
    public final void refreshPreview() {
        BubbleStyle.BubbleStyleBuilder builder = new BubbleStyle.BubbleStyleBuilder();
        builder.mode = bubbleStyle;
        builder.fontScale = bubbleScale;
        builder.backgroundOpacity = bubbleOpacity;
        builder.verticalText = verticalText;
        builder.typeface = previewTypeface;
        builder.backgroundColor = uiBuilder.color(R.color.overlay_bubble_bg);
        builder.textColor = uiBuilder.color(R.color.overlay_bubble_text);
        builder.strokeColor = uiBuilder.color(R.color.overlay_bubble_stroke);
        builder.outlineTextColor = uiBuilder.color(R.color.overlay_outline_text);
        builder.outlineColor = uiBuilder.color(R.color.overlay_outline_stroke);
        builder.cornerRadius = uiBuilder.dimenFloat(R.dimen.radius_bubble);
        builder.strokeWidth = uiBuilder.dimenFloat(R.dimen.stroke_width);
        builder.outlineWidth = uiBuilder.dimenFloat(R.dimen.space_xs);
        builder.padding = uiBuilder.dimenFloat(R.dimen.space_sm);
        builder.minTextSize = uiBuilder.dimenFloat(R.dimen.text_bubble_min);
        builder.maxTextSize = uiBuilder.dimenFloat(R.dimen.text_title);
        BubbleStyle style = new BubbleStyle(builder);
        previewView.style = style;
        previewView.invalidate();
    }

    /** Custom preview view. */
    public static final class PreviewView extends View {
        public BubbleStyle style;
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint hatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint sampleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF tmpRectF = new RectF();
        public final RectF textRectF = new RectF();
        /**
         * Colors and dimensions are read from this helper during each onDraw, not cached at
         * construction.
         */
        public final LayoutHelper themeStrings;
        public final String sampleSrc;
        public final String sampleDst;

        public PreviewView(Context context, LayoutHelper theme) {
            super(context);
            themeStrings = theme;
            sampleSrc = context.getString(R.string.settings_preview_sample_src);
            sampleDst = context.getString(R.string.settings_preview_sample_dst);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(theme.color(R.color.parchment_soft));
            hatchPaint.setStyle(Paint.Style.STROKE);
            hatchPaint.setStrokeWidth(Math.max(1f, theme.dimenFloat(R.dimen.stroke_width)));
            hatchPaint.setColor(theme.color(R.color.outline));
            strokePaint.setStyle(Paint.Style.STROKE);
            sampleTextPaint.setColor(theme.color(R.color.text_muted));
            sampleTextPaint.setTextSize(theme.dimenFloat(R.dimen.text_caption));
            sampleTextPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStyle(Paint.Style.FILL);
            textStrokePaint.setStyle(Paint.Style.STROKE);
            textStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until a style is set and the view has a non-zero size.
            if (style == null || getWidth() <= 0 || getHeight() <= 0) return;
            float width = getWidth(); float height = getHeight();
            float radius = themeStrings.dimenFloat(R.dimen.radius_button);
            // Inset by one pixel on each side so the rounded border is not cut off at the view
            // edges.
            tmpRectF.set(1f, 1f, width - 1f, height - 1f);
            canvas.drawRoundRect(tmpRectF, radius, radius, fillPaint);
            int save = canvas.save();
            canvas.clipRect(tmpRectF);
            float step = themeStrings.dimenFloat(R.dimen.space_12);
            // Each line runs from (x, height) up to (x + height/2, 0). Starting at -height lets
            // lines whose bottom end lies left of the view still cross it, and the clip keeps them
            // inside the inset rectangle. A space_12 of zero would never advance x.
            for (float x = -height; x < width; x += step) { canvas.drawLine(x, height, x + height * 0.5f, 0, hatchPaint); }
            canvas.restoreToCount(save);
            // Drawn after restoreToCount so the border is not clipped.
            canvas.drawRoundRect(tmpRectF, radius, radius, hatchPaint);

            // With smart visibility the box is narrow and tall. For a 400 by 200 view it is
            // min(176, 156) = 156 wide and 160 high; without smart visibility it is min(296, 400 -
            // space_xl) wide and 124 high.
            float bw = Math.min(style.verticalText ? width * 0.44f : width * 0.74f, style.verticalText ? height * 0.78f : width - themeStrings.dimenFloat(R.dimen.space_xl));
            float bh = style.verticalText ? height * 0.8f : height * 0.62f;
            // Centers the box; in the 400 by 200 smart case left = 122 and top = 20.
            float bl = (width - bw) * 0.5f; float bt = (height - bh) * 0.5f;
            textRectF.set(bl, bt, bl + bw, bt + bh);

            // The source sample is drawn first, so COVER and CREAM_CARD paint over it.
            // OUTLINE_TEXT draws no shape, which leaves the sample visible under the outlined
            // text. drawText treats centerY as the baseline.
            canvas.drawText(sampleSrc, textRectF.centerX(), textRectF.centerY(), sampleTextPaint);
            if (style.mode == BubbleStyleMode.COVER) {
                // COVER fills with the theme card color plus the style's opacity, not
                // style.backgroundColor, and outlines the oval in the theme outline color.
                shapePaint.setStyle(Paint.Style.FILL); shapePaint.setColor(style.applyBackgroundOpacity(themeStrings.color(R.color.card)));
                canvas.drawOval(textRectF, shapePaint); strokePaint.setColor(themeStrings.color(R.color.outline));
                strokePaint.setStrokeWidth(style.strokeWidth); canvas.drawOval(textRectF, strokePaint);
            } else if (style.mode == BubbleStyleMode.CREAM_CARD) {
                shapePaint.setStyle(Paint.Style.FILL); shapePaint.setColor(style.applyBackgroundOpacity(style.backgroundColor));
                canvas.drawRoundRect(textRectF, style.cornerRadius, style.cornerRadius, shapePaint);
                // The cream card border is at least 2 pixels wide even when strokeWidth is
                // smaller.
                strokePaint.setColor(style.strokeColor); strokePaint.setStrokeWidth(Math.max(2f, style.strokeWidth));
                canvas.drawRoundRect(textRectF, style.cornerRadius, style.cornerRadius, strokePaint);
            }

            Typeface tf = style.typeface != null ? style.typeface : Typeface.create("sans-serif-medium", Typeface.NORMAL);
            textPaint.setTypeface(tf); textStrokePaint.setTypeface(tf);
            // Stays null except in OUTLINE_TEXT. A non-null value is passed to
            // VerticalTextLayout.draw, and in the horizontal path it adds a stroke pass before
            // each fill so the fill sits on top.
            Paint measuredStroke = null;
            if (style.mode == BubbleStyleMode.OUTLINE_TEXT) { textPaint.setColor(style.outlineTextColor); textStrokePaint.setColor(style.outlineColor); textStrokePaint.setStrokeWidth(style.outlineWidth); measuredStroke = textStrokePaint; }
            else { textPaint.setColor(style.textColor); }

            // The text area is inset 1.4 times padding on the left and right and 1.2 times padding
            // on the top and bottom. With padding 10, a box 156 wide leaves 128. Neither size
            // drops below 12.
            float textLeft = textRectF.left + (style.padding * 1.4f), textTop = textRectF.top + (style.padding * 1.2f);
            float renderWidth = Math.max(12f, textRectF.width() - (style.padding * 2.8f)), renderHeight = Math.max(12f, textRectF.height() - (style.padding * 2.4f));

            if (style.verticalText) { VerticalTextLayout.draw(canvas, VerticalTextLayout.fitText(sampleDst, textLeft, textTop, renderWidth, renderHeight, style.minTextSize, style.maxTextSize, style.fontScale), textPaint, measuredStroke); }
            else {
                // Fitting measures with textPaint and style.measureStroke; the font size it picks
                // is then set on the paints below.
                TextLayouter.TextLayout layout = TextLayouter.layout(sampleDst, renderWidth, renderHeight, style.minTextSize, style.maxTextSize, style.fontScale, new TextLayouter.TextMeasureConfig(textPaint, style.measureStroke));
                textPaint.setTextSize(layout.textSize); textPaint.setTextAlign(Paint.Align.CENTER);
                if (measuredStroke != null) { textStrokePaint.setTextSize(layout.textSize); textStrokePaint.setTextAlign(Paint.Align.CENTER); }
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Centers the block vertically, then moves to a baseline by subtracting ascent,
                // which is negative. With renderHeight 120, totalHeight 80 and ascent -20, the
                // first baseline is at top + 20 + 20. Text taller than the area clamps the offset
                // to 0 and starts at the top.
                float first = textTop + Math.max(0f, (renderHeight - layout.totalHeight) * 0.5f) - fm.ascent;
                for (int i = 0; i < layout.lines.size(); i++) {
                    float y = first + (i * layout.lineHeight);
                    if (measuredStroke != null) canvas.drawText(layout.lines.get(i), textRectF.centerX(), y, textStrokePaint);
                    canvas.drawText(layout.lines.get(i), textRectF.centerX(), y, textPaint);
                }
            }
        }
    }
}
