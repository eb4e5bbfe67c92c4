/*
 * Draws translated text boxes on a full-screen overlay view, each placed at its bubble's rectangle
 * scaled by scaleX and scaleY. setBubbles turns each TranslatedBubble into a RenderedBubble with
 * its text laid out once, either vertical or horizontal. onDraw then paints every bubble in one of
 * three styles, with a staggered fade-in. It also paints a moving gradient over the fadingRects
 * entries and, in inspect mode, borders plus a banner. Every change to the bubble maps must be
 * followed by rebuildRects, which publishes read-only snapshots through volatile fields. In
 * inspect mode, a tap picks the smallest bubble under the finger and fills and places a
 * TranslationCard panel, or ends inspect mode.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.velvevex.R;
import com.velvevex.core.BubbleStyleMode;
import com.velvevex.core.RectBox;
import com.velvevex.core.TranslatedBubble;
import compat.ResourceHolder;
import app.translate.tasks.OverlayHostHolder;
import text.vertical.BubbleStyle;
import text.vertical.TextLayouter;
import text.vertical.VerticalTextLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Draws translated bubbles over their source regions, with a shimmer over pending regions
 * and an inspect mode for picking a single bubble.
 */
public final class BubbleOverlayView extends View {

    /**
     * The touch handler casts the registered listener to InspectListenerAdapter to reach its
     * overlay manager.
     */
    public interface InspectListener {
    }

    public static final int ZERO = 0;

    /**
     * Length of each bubble's fade-in; onDraw also uses it to tell when a bubble has finished
     * animating.
     */
    private static final int FADE_IN_MS = 160;
    /**
     * A fading bubble is drawn at this scale at progress 0 and grows to 1.0 at full progress, so
     * it appears to expand slightly as it fades in.
     */
    private static final float INSET_SCALE = 0.96f;

    private static final float TEXT_SIZE_SP = 12.5f;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint toastBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint toastTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix shaderMatrix = new Matrix();
    public final RectF scratchRect = new RectF();

    public final int shimmerStartColor;
    public final int shimmerEndColor;
    public final int borderColor;
    public final int selectedBorderColor;
    public final String inspectBannerText;

    /**
     * Extra pixels that COVER fills spread beyond the bubble or mask cell on every side; the
     * constructor keeps it at no less than 2 px even on low-density screens.
     */
    public final int outlinePadding;

    public BubbleStyle bubbleStyle;

    /**
     * Rectangles painted only with the shimmer gradient; they are also included in renderedRects
     * after the bubbles.
     */
    public final LinkedHashMap<Integer, RectF> fadingRects = new LinkedHashMap<>();

    /**
     * Keyed by bubble id, so a duplicate id replaces the earlier entry. Insertion order sets the
     * draw order, the order of ties in hit-testing and the snapshot order.
     */
    public final LinkedHashMap<Integer, RenderedBubble> bubbles = new LinkedHashMap<>();

    /**
     * Immutable snapshots rebuilt by rebuildRects; replacing the whole reference means a reader
     * never sees a list that is half built.
     */
    public volatile List<RectBox> renderedRects = Collections.emptyList();
    public volatile List<TranslatedBubble> activeBubbles = Collections.emptyList();
    public volatile boolean overlaysVisible = true;

    /**
     * Multipliers applied to RectBox coordinates in scaleRect and in the panel placement test; the
     * default of 1 leaves coordinates unchanged.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    public int viewportHeight;

    /**
     * Current shimmer position from the animator, from -1 to 2, in units of the gradient width.
     */
    public float shimmerOffset;
    public ValueAnimator shimmerAnimator;

    public boolean inspectMode;
    /**
     * -1 means no bubble is selected; inspect borders compare each bubble id against it.
     */
    public int selectedBubbleId = -1;
    public InspectListener inspectListener;

    public BubbleOverlayView(Context context) {
        super(context);

        shimmerStartColor = ResourceHolder.getColor(context, R.color.overlay_shimmer_start);
        shimmerEndColor = ResourceHolder.getColor(context, R.color.overlay_shimmer_end);
        borderColor = ResourceHolder.getColor(context, R.color.overlay_inspect_border);
        selectedBorderColor = ResourceHolder.getColor(context, R.color.overlay_inspect_selected);
        inspectBannerText = context.getString(R.string.overlay_inspect_banner);

        // dpToPx rounds, so 2 dp at density 0.75 gives 2 px (1.5 rounded), and the max keeps the
        // floor at 2.
        outlinePadding = Math.max(2, dpToPx(2));
        bubbleStyle = buildDefaultStyle(context);

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setTextAlign(Paint.Align.CENTER);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dpToPx(2));

        toastBackgroundPaint.setStyle(Paint.Style.FILL);
        toastBackgroundPaint.setColor(ResourceHolder.getColor(context, R.color.overlay_toast_bg));
        toastTextPaint.setStyle(Paint.Style.FILL);
        toastTextPaint.setColor(ResourceHolder.getColor(context, R.color.overlay_toast_text));
        toastTextPaint.setTextAlign(Paint.Align.CENTER);
        // Toast text is 12.5 sp; with scaledDensity 3 that is 37.5 px.
        toastTextPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);

        // The style's typeface wins; otherwise a medium sans-serif is used. Both text paints get
        // the same face so the outline lines up with the fill.
        Typeface typeface = bubbleStyle.typeface != null
                ? bubbleStyle.typeface
                : Typeface.create("sans-serif-medium", Typeface.NORMAL);
        textPaint.setTypeface(typeface);
        outlinePaint.setTypeface(typeface);
    }

    /**
     * Holds one bubble's layout, worked out once in buildBubble and reused on every frame. Exactly
     * one of textLayout or verticalLayout is set, and which one depends on vertical. startTime is
     * the uptime at which its fade begins.
     */
    public static final class RenderedBubble {
        public TranslatedBubble bubble;
        public final RectF bounds;
        public final boolean vertical;
        public final TextLayouter.TextLayout textLayout;
        public final VerticalTextLayout.LayoutResult verticalLayout;
        public final long startTime;
        public float offsetY;

        public RenderedBubble(TranslatedBubble bubble,
                              RectF bounds,
                              boolean vertical,
                              TextLayouter.TextLayout textLayout,
                              VerticalTextLayout.LayoutResult verticalLayout,
                              long startTime) {
            this.bubble = bubble;
            this.bounds = bounds;
            this.vertical = vertical;
            this.textLayout = textLayout;
            this.verticalLayout = verticalLayout;
            this.startTime = startTime;
            this.offsetY = ZERO;
        }
    }

    public void setViewportHeight(int viewportHeight) {
        // Negative heights are clamped to 0.
        this.viewportHeight = Math.max(0, viewportHeight);
    }

    public void setBubbleStyle(BubbleStyle style) {
        // A null style is ignored and the current style kept.
        if (style == null) {
            return;
        }
        bubbleStyle = style;

        Typeface typeface = bubbleStyle.typeface != null
                ? bubbleStyle.typeface
                : Typeface.create("sans-serif-medium", Typeface.NORMAL);
        // The typeface must be set before buildBubble below, because horizontal layout measures
        // text with textPaint.
        textPaint.setTypeface(typeface);
        outlinePaint.setTypeface(typeface);
        // Every bubble is laid out again because padding, text sizes, vertical mode and font all
        // come from the style. The current bubbles are copied out before the map is cleared.
        LinkedHashMap<Integer, RenderedBubble> visibleRects = bubbles;
        ArrayList<TranslatedBubble> visibleBubbles = new ArrayList<>(visibleRects.size());
        for (RenderedBubble r : visibleRects.values()) {
            visibleBubbles.add(r.bubble);
        }
        visibleRects.clear();
        // Rebuilt bubbles start fully faded in
        long stableStartTime = SystemClock.uptimeMillis() - FADE_IN_MS;
        for (int i = ZERO; i < visibleBubbles.size(); i++) {
            TranslatedBubble bubble = visibleBubbles.get(i);
            visibleRects.put(bubble.id, buildBubble(bubble, stableStartTime));
        }
        rebuildRects();
        invalidate();
    }

    public void setInspectMode(boolean inspectMode) {
        this.inspectMode = inspectMode;
        // Leaving inspect mode also drops the selection, so re-entering starts with no highlight.
        if (!inspectMode) {
            selectedBubbleId = -1;
        }
        invalidate();
    }

    public void setInspectListener(InspectListener listener) {
        this.inspectListener = listener;
    }

    public void setSelectedBubbleId(int bubbleId) {
        this.selectedBubbleId = bubbleId;
        invalidate();
    }

    public void setOverlaysVisible(boolean visible) {
        // A running fade is cancelled first. A cancelled ViewPropertyAnimator skips its end
        // action, so a pending hide cannot set INVISIBLE after a later show.
        animate().cancel();
        if (visible) {
            overlaysVisible = true;
            setVisibility(VISIBLE);
            animate().alpha(1f).setDuration(140).start();
        } else {
            // The flag drops at once rather than at the end of the fade, so getRenderedBubbleRects
            // already returns empty while the view is still fading out.
            overlaysVisible = false;
            animate()
                    .alpha(0f)
                    .setDuration(120)
                    .withEndAction(() -> {
                        setVisibility(INVISIBLE);
                    })
                    .start();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps overlaysVisible in step with every visibility change, including ones made from
        // outside this class; INVISIBLE and GONE both count as hidden.
        overlaysVisible = visibility == View.VISIBLE;
    }

    public List<TranslatedBubble> getActiveBubbles() {
        return activeBubbles;
    }

    public List<RectBox> getRenderedBubbleRects() {
        // Hidden overlays report no rectangles, even though the bubble maps still hold them.
        if (!overlaysVisible) {
            return Collections.emptyList();
        }
        return renderedRects;
    }

    /**
     * Scales the bubble's rect into view pixels and removes the style padding on each side. For
     * example, a 100×60 px box with 10 px padding leaves 80×40 px for text, and the space never
     * drops below 8 px. Vertical layout is used only when both the bubble and the style allow it;
     * it places text at the padded top-left corner.
     */
    public final RenderedBubble buildBubble(TranslatedBubble bubble, long startTime) {
        RectF bounds = scaleRect(bubble.rect);
        float padding = bubbleStyle.padding;
        float maxWidth = Math.max(8f, bounds.width() - padding * 2f);
        float maxHeight = Math.max(8f, bounds.height() - padding * 2f);
        boolean useVertical = bubble.vertical && bubbleStyle.verticalText;
        if (useVertical) {
            VerticalTextLayout.LayoutResult verticalLayout = VerticalTextLayout.fitText(
                    bubble.translatedText,
                    bounds.left + padding,
                    bounds.top + padding,
                    maxWidth,
                    maxHeight,
                    bubbleStyle.minTextSize,
                    bubbleStyle.maxTextSize,
                    bubbleStyle.fontScale
            );
            return new RenderedBubble(bubble, bounds, true, null, verticalLayout, startTime);
        }
        // Horizontal layout measures with textPaint and the style's measureStroke, then picks a
        // text size between minTextSize and maxTextSize that fits.
        TextLayouter.TextMeasureConfig textConfig =
                new TextLayouter.TextMeasureConfig(textPaint, bubbleStyle.measureStroke);
        TextLayouter.TextLayout textLayout = TextLayouter.layout(
                bubble.translatedText,
                maxWidth,
                maxHeight,
                bubbleStyle.minTextSize,
                bubbleStyle.maxTextSize,
                bubbleStyle.fontScale,
                textConfig
        );
        return new RenderedBubble(bubble, bounds, false, textLayout, null, startTime);
    }

    public void setBubbles(List<TranslatedBubble> bubbles) {
        // Clears any fade-out and hidden state so new bubbles show at once, and drops shimmer
        // regions and selection from earlier content.
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        overlaysVisible = true;
        fadingRects.clear();
        stopShimmer();

        this.bubbles.clear();
        this.selectedBubbleId = -1;

        if (bubbles != null) {
            long now = SystemClock.uptimeMillis();
            for (int i = ZERO; i < bubbles.size(); i++) {
                final TranslatedBubble bubble = bubbles.get(i);
                // Entries without a rect are skipped because buildBubble needs one to scale.
                if (bubble == null || bubble.rect == null) {
                    continue;
                }
                // Each bubble starts 30 ms after the one before. The index counts skipped entries
                // too, so the bubble at index 3 begins fading at now+90 whether or not earlier
                // entries were skipped.
                this.bubbles.put(bubble.id, buildBubble(bubble, now + (i * 30L)));
            }
        }
        rebuildRects();
        invalidate();
    }

    public final void startShimmer() {
        // Calling this again while the animator runs does nothing, so repeated calls never stack
        // animators.
        if (shimmerAnimator != null && shimmerAnimator.isRunning()) {
            return;
        }
        // Sweeps -1 to 2 linearly every 1100 ms, forever. Each update stores the value and
        // redraws, and onDraw turns it into a shift of the gradient.
        shimmerAnimator = ValueAnimator.ofFloat(-1f, 2f);
        shimmerAnimator.setDuration(1100);
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.setInterpolator(new LinearInterpolator());
        shimmerAnimator.addUpdateListener(animation -> {
            shimmerOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        shimmerAnimator.start();
    }

    public final void stopShimmer() {
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            // Dropping the reference makes the next startShimmer build a fresh animator.
            shimmerAnimator = null;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Outside inspect mode, or with no listener set, touches are not consumed and go to
        // whatever lies beneath.
        if (!inspectMode || inspectListener == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            TranslatedBubble hit = null;
            float smallestArea = Float.MAX_VALUE;
            // When several bubbles contain the point, the one with the smallest area wins, so a
            // box nested inside a larger one can still be picked. On equal areas the first in map
            // order wins because the test is strict.
            for (RenderedBubble r : bubbles.values()) {
                if (r.bounds.contains(x, y)) {
                    float area = r.bounds.width() * r.bounds.height();
                    if (area < smallestArea) {
                        smallestArea = area;
                        hit = r.bubble;
                    }
                }
            }
            if (hit != null) {
                selectedBubbleId = hit.id;
                invalidate();
                // Requires the listener to be an InspectListenerAdapter; any other
                // implementation throws ClassCastException here.
                OverlayManager controller = ((InspectListenerAdapter) inspectListener).overlay;
                // The panel is filled and placed only while the controller reports it is shown;
                // otherwise only the highlight changes.
                if (controller.shown) {
                    TranslationCard panel = controller.indicatorView;
                    panel.bubble = hit;
                    panel.titleText.setText("#" + hit.id + " \u00b7 " + hit.sourceLang.code.toUpperCase());
                    panel.originalText.setText(hit.sourceText);
                    panel.translatedText.setText(hit.translatedText);
                    // Bubbles in the lower part of the screen get the panel at the top
                    RectBox rect = hit.rect;
                    // For example, with screenHeight 2400 the threshold is 1320; a rect centred at
                    // 700 with scaleY 2 lands at 1400, so the panel goes to the top, 80 dp from
                    // the edge.
                    boolean panelAtTop = rect != null && rect.centerY() * scaleY > controller.screenHeight * 0.55f;
                    int gravity = (panelAtTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
                    WindowManager windowManager = controller.windowManager;
                    // The first display creates and stores layout params and adds the panel. Later
                    // taps only move the panel by changing gravity and y on the stored params,
                    // then updating the view layout.
                    if (!controller.indicatorAttached) {
                        // The panel is 24 dp narrower than the screen but no wider than 420 dp. At
                        // 1080 px and density 3 that is min(1008, 1260) = 1008 px.
                        int width = Math.min(controller.screenWidth - controller.dpToPx(24), controller.dpToPx(420));
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                width,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                PixelFormat.TRANSLUCENT);
                        params.gravity = gravity;
                        params.y = panelAtTop ? controller.dpToPx(80) : controller.dpToPx(28);
                        OverlayManager.applyLayoutFlags(params);
                        controller.indicatorParams = params;
                        panel.setBlurBehindActive(TranslationCard.applyBlurBehind(windowManager, params));
                        controller.addViewSafely(panel, controller.indicatorParams);
                        controller.indicatorAttached = true;
                    } else {
                        WindowManager.LayoutParams params = controller.indicatorParams;
                        params.gravity = gravity;
                        params.y = panelAtTop ? controller.dpToPx(80) : controller.dpToPx(28);
                        panel.setBlurBehindActive(TranslationCard.applyBlurBehind(windowManager, controller.indicatorParams));
                        // A failure to update the layout is swallowed, so the tap still counts as
                        // handled.
                        try {
                            windowManager.updateViewLayout(panel, controller.indicatorParams);
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            } else {
                // A tap on empty space clears the selection, hides the panel and ends inspect
                // mode.
                selectedBubbleId = -1;
                invalidate();
                OverlayManager controller = ((InspectListenerAdapter) inspectListener).overlay;
                controller.clearSelection();
                OverlayManager.DockCallback listener = controller.callback;
                if (listener != null) {
                    ((OverlayHostHolder) listener).service.pipeline.finishInspect();
                }
            }
            return true;
        }
        // DOWN must be consumed so the view receives the rest of the gesture, including the UP
        // that does the hit-test; other actions are passed on.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With nothing to draw, the frame ends early and no further frame is requested.
        if (fadingRects.isEmpty() && bubbles.isEmpty() && !inspectMode) {
            return;
        }

        if (!fadingRects.isEmpty()) {
            // The gradient is at least 160 dp wide, or 45% of the view width if that is wider. At
            // width 1080 px and density 2.75 it is max(440, 486) = 486 px.
            float shimmerWidth = Math.max(dpToPx(160), getWidth() * 0.45f);
            Shader shimmerShader = shaderPaint.getShader();
            // The gradient is built on the first frame that has fading rects and is kept on
            // shaderPaint; later frames only move it through its local matrix.
            if (shimmerShader == null) {
                shimmerShader = new LinearGradient(
                        0, 0, shimmerWidth, 0,
                        new int[]{shimmerStartColor, shimmerEndColor, shimmerStartColor},
                        new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP
                );
                shaderPaint.setShader(shimmerShader);
            }
            // An offset of -1 puts the gradient one width to the left of the view edge, and 2 puts
            // it two widths to the right, so each sweep passes fully across.
            shaderMatrix.setTranslate(shimmerOffset * shimmerWidth, 0f);
            shimmerShader.setLocalMatrix(shaderMatrix);

            float r = bubbleStyle.cornerRadius;
            for (RectF rect : fadingRects.values()) {
                canvas.drawRoundRect(rect, r, r, shaderPaint);
            }
        }

        long now = SystemClock.uptimeMillis();
        boolean animating = false;

        for (RenderedBubble r : bubbles.values()) {
            float progress;
            // Staggered bubbles whose start lies in the future stay invisible but still count as
            // animating, so frames keep coming until they begin.
            if (now < r.startTime) {
                progress = 0f;
            } else {
                long elapsed = now - r.startTime;
                if (elapsed >= FADE_IN_MS) {
                    progress = 1f;
                } else {
                    // Ease-out fade-in
                    float t = 1f - (elapsed / (float) FADE_IN_MS);
                    progress = 1f - (t * t);
                }
            }
            if (progress < 1f) {
                animating = true;
            }
            if (progress <= 0f) {
                continue;
            }
            float scale = 0.04f * progress + INSET_SCALE;
            int alpha = Math.round(progress * 255f);

            canvas.save();
            RectF b = r.bounds;
            // Scale reaches exactly 1 at full progress, so the transform is applied only mid-fade.
            if (progress < 1f) {
                canvas.scale(scale, scale, b.centerX(), b.centerY());
            }

            BubbleStyle style = bubbleStyle;
            if (style.mode == BubbleStyleMode.COVER) {
                // A per-bubble colour of 0 means no colour was given. Fully transparent black is
                // also 0, so it too falls back to the style colour.
                int bg = r.bubble.bgColor != ZERO ? r.bubble.bgColor : style.backgroundColor;
                fillPaint.setColor(applyAlpha(style.applyBackgroundOpacity(bg), alpha));
                if (r.bubble.hasMask()) {
                    int maskWidth = r.bubble.maskWidth;
                    int maskHeight = r.bubble.maskHeight;
                    byte[] mask = r.bubble.textMask;
                    // The mask grid is stretched over the bounds. Math.max guards against dividing
                    // by a zero dimension.
                    float cellW = b.width() / Math.max(1, maskWidth);
                    float cellH = b.height() / Math.max(1, maskHeight);
                    boolean drewRun = false;
                    // Cover each horizontal run of masked cells, padded on every side
                    for (int row = 0; row < maskHeight; row++) {
                        int rowBase = row * maskWidth;
                        int runStart = -1;
                        // col runs one past the last cell so a run reaching the right edge is
                        // closed. For example, a row of 0,1,1,0 draws one rect from cell 1 to cell
                        // 3, widened by outlinePadding on each side.
                        for (int col = 0; col <= maskWidth; col++) {
                            boolean covered = col < maskWidth && mask[rowBase + col] != 0;
                            if (covered && runStart < 0) {
                                runStart = col;
                            } else if (!covered && runStart >= 0) {
                                canvas.drawRect(
                                        b.left + runStart * cellW - outlinePadding,
                                        b.top + row * cellH - outlinePadding,
                                        b.left + col * cellW + outlinePadding,
                                        b.top + (row + 1) * cellH + outlinePadding,
                                        fillPaint
                                );
                                runStart = -1;
                                drewRun = true;
                            }
                        }
                    }
                    // If no cell in the mask is set, the whole padded bounds are covered instead,
                    // so the source text is still hidden.
                    if (!drewRun) {
                        scratchRect.set(b.left - outlinePadding, b.top - outlinePadding, b.right + outlinePadding, b.bottom + outlinePadding);
                        float br = bubbleStyle.cornerRadius;
                        canvas.drawRoundRect(scratchRect, br, br, fillPaint);
                    }
                } else {
                    scratchRect.set(b.left - outlinePadding, b.top - outlinePadding, b.right + outlinePadding, b.bottom + outlinePadding);
                    float br = bubbleStyle.cornerRadius;
                    canvas.drawRoundRect(scratchRect, br, br, fillPaint);
                }
                int fg = r.bubble.fgColor != ZERO ? r.bubble.fgColor : style.textColor;
                textPaint.setColor(applyAlpha(fg, alpha));
                drawBubbleText(canvas, r, textPaint, null);
            } else if (style.mode == BubbleStyleMode.CREAM_CARD) {
                fillPaint.setColor(applyAlpha(style.applyBackgroundOpacity(style.backgroundColor), alpha));
                strokePaint.setColor(applyAlpha(bubbleStyle.strokeColor, alpha));
                strokePaint.setStrokeWidth(bubbleStyle.strokeWidth);
                float rr = bubbleStyle.cornerRadius;
                canvas.drawRoundRect(b, rr, rr, fillPaint);
                float br = bubbleStyle.cornerRadius;
                canvas.drawRoundRect(b, br, br, strokePaint);
                textPaint.setColor(applyAlpha(bubbleStyle.textColor, alpha));
                drawBubbleText(canvas, r, textPaint, null);
            } else {
                // In the remaining mode no background is drawn. Text is drawn with a stroked
                // outline under the fill, both faded by the same alpha.
                outlinePaint.setColor(applyAlpha(style.outlineColor, alpha));
                outlinePaint.setStrokeWidth(bubbleStyle.outlineWidth);
                textPaint.setColor(applyAlpha(bubbleStyle.outlineTextColor, alpha));
                drawBubbleText(canvas, r, textPaint, outlinePaint);
            }
            canvas.restore();
        }

        // Borders are drawn after all bubble content and are not faded. The selected bubble gets
        // the selected colour and a 3 dp stroke instead of 1.5 dp.
        if (inspectMode) {
            for (RenderedBubble r : bubbles.values()) {
                boolean selected = r.bubble.id == selectedBubbleId;
                borderPaint.setColor(selected ? selectedBorderColor : borderColor);
                borderPaint.setStrokeWidth(dpToPx(selected ? 3 : 1.5f));
                float br = bubbleStyle.cornerRadius;
                canvas.drawRoundRect(r.bounds, br, br, borderPaint);
            }

            float bannerPadding = dpToPx(16);
            float bannerHeight = dpToPx(34);
            // The banner is as wide as its text plus 16 dp on each side, but never more than 92%
            // of the view width. Its corner radius is half its height, which gives it pill ends.
            float bannerHalfWidth = Math.min(
                    getWidth() * 0.46f,
                    toastTextPaint.measureText(inspectBannerText) * 0.5f + bannerPadding
            );
            float bannerTop = dpToPx(40);
            float bannerCenterX = getWidth() * 0.5f;
            scratchRect.set(bannerCenterX - bannerHalfWidth, bannerTop, bannerHalfWidth + bannerCenterX, bannerTop + bannerHeight);
            canvas.drawRoundRect(scratchRect, bannerHeight * 0.5f, bannerHeight * 0.5f, toastBackgroundPaint);
            Paint.FontMetrics metrics = toastTextPaint.getFontMetrics();
            // Moving the baseline by half of ascent+descent centres the glyphs vertically on the
            // banner's middle.
            float textY = scratchRect.centerY() - (metrics.ascent + metrics.descent) * 0.5f;
            canvas.drawText(inspectBannerText, getWidth() * 0.5f, textY, toastTextPaint);
        }

        if (animating) {
            // Frames are requested only while some bubble is still fading in; the shimmer animator
            // schedules its own redraws.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Clears every overlay and the shimmer, but unlike setBubbles it leaves the visibility and
     * inspect mode as they are.
     */
    public final void reset() {
        animate().cancel();
        stopShimmer();
        fadingRects.clear();
        bubbles.clear();
        selectedBubbleId = -1;
        setAlpha(1f);
        rebuildRects();
        invalidate();
    }

    /**
     * Must follow any change to bubbles or fadingRects. Bubble rects come first in renderedRects,
     * then shimmer rects; activeBubbles holds only real bubbles, in map order.
     */
    public final void rebuildRects() {
        if (bubbles.isEmpty() && fadingRects.isEmpty()) {
            renderedRects = Collections.emptyList();
            activeBubbles = Collections.emptyList();
            return;
        }
        ArrayList<RectBox> rects = new ArrayList<>(bubbles.size() + fadingRects.size());
        ArrayList<TranslatedBubble> bubbleList = new ArrayList<>(bubbles.size());
        for (RenderedBubble r : bubbles.values()) {
            rects.add(toRectBox(r.bounds));
            bubbleList.add(r.bubble);
        }
        for (RectF rect : fadingRects.values()) {
            rects.add(toRectBox(rect));
        }
        renderedRects = Collections.unmodifiableList(rects);
        activeBubbles = Collections.unmodifiableList(bubbleList);
    }

    public final boolean overlapsBubble(RectBox noise) {
        // An empty candidate or no bubbles means no overlap. Otherwise it is true once noise.iou
        // against any bubble's bounds in view pixels reaches 0.35.
        if (noise.isEmpty() || bubbles.isEmpty()) {
            return false;
        }
        for (RenderedBubble r : bubbles.values()) {
            if (noise.iou(toRectBox(r.bounds)) >= 0.35f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new RectF each call, so callers may keep or change it freely.
     */
    public final RectF scaleRect(RectBox norm) {
        return new RectF(
                norm.left * scaleX,
                norm.top * scaleY,
                norm.right * scaleX,
                norm.bottom * scaleY
        );
    }

    public static RectBox toRectBox(RectF rect) {
        return new RectBox(rect.left, rect.top, rect.right, rect.bottom);
    }

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel. For example, 1.5 dp at density 2.75 is 4.125, which gives 4
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static BubbleStyle buildDefaultStyle(Context ctx) {
        float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
        float density = ctx.getResources().getDisplayMetrics().density;
        BubbleStyle.BubbleStyleBuilder builder = new BubbleStyle.BubbleStyleBuilder();
        builder.mode = BubbleStyleMode.COVER;
        builder.fontScale = 1.0f;
        builder.backgroundOpacity = 0.94f;
        builder.verticalText = true;
        builder.backgroundColor = ResourceHolder.getColor(ctx, R.color.overlay_bubble_bg);
        builder.textColor = ResourceHolder.getColor(ctx, R.color.overlay_bubble_text);
        builder.strokeColor = ResourceHolder.getColor(ctx, R.color.overlay_bubble_stroke);
        builder.outlineTextColor = ResourceHolder.getColor(ctx, R.color.overlay_outline_text);
        builder.outlineColor = ResourceHolder.getColor(ctx, R.color.overlay_outline_stroke);
        builder.cornerRadius = ctx.getResources().getDimension(R.dimen.radius_bubble);
        builder.strokeWidth = ctx.getResources().getDimension(R.dimen.stroke_width);
        builder.outlineWidth = 3.5f * density;
        builder.padding = density * 5f;
        // The minimum text size is 9 sp, using a scale of at least 1, and the maximum is 26 sp. At
        // scaledDensity 3 that is 27 to 78 px.
        builder.minTextSize = Math.max(1f, scaledDensity) * 9f;
        builder.maxTextSize = scaledDensity * 26f;
        return new BubbleStyle(builder);
    }

    /**
     * Scales only the existing alpha channel and leaves RGB alone, with alpha clamped to 0..255.
     * For example, 0x80FFFFFF with alpha 191 gives 128*191/255 = 95 by integer division, so
     * 0x5FFFFFFF.
     */
    public static int applyAlpha(int color, int alpha) {
        alpha = Math.max(ZERO, Math.min(255, alpha));
        int base = (color >>> 24) & 0xff;
        int combined = base * alpha / 255;
        return (color & 0x00ffffff) | (combined << 24);
    }

    public static void drawBubbleText(Canvas canvas, RenderedBubble rendered,
                                      Paint fill, Paint outline) {
        // Vertical layouts carry their own positions and are drawn as they are, moved down by
        // offsetY when it is non-zero.
        if (rendered.vertical && rendered.verticalLayout != null) {
            if (rendered.offsetY != ZERO) {
                canvas.save();
                canvas.translate(ZERO, rendered.offsetY);
                VerticalTextLayout.draw(canvas, rendered.verticalLayout, fill, outline);
                canvas.restore();
            } else {
                VerticalTextLayout.draw(canvas, rendered.verticalLayout, fill, outline);
            }
            return;
        }

        // A horizontal bubble with no layout or no lines draws nothing.
        if (rendered.textLayout == null || rendered.textLayout.lines.isEmpty()) {
            return;
        }
        TextLayouter.TextLayout layout = rendered.textLayout;
        List<String> lines = layout.lines;

        float fontSize = layout.textSize;
        fill.setTextSize(fontSize);
        fill.setTextAlign(Paint.Align.CENTER);
        if (outline != null) {
            outline.setTextSize(fontSize);
            outline.setTextAlign(Paint.Align.CENTER);
        }
        Paint.FontMetrics metrics = fill.getFontMetrics();
        // Adding this to each line's centre puts the glyphs' visual middle on that centre.
        float baselineOffset = -(metrics.ascent + metrics.descent) * 0.5f;

        RectF bounds = rendered.bounds;
        float centerX = bounds.centerX();
        // The text block is centred vertically. When it is taller than the bounds the offset is
        // clamped to 0 and text starts at the top edge; with height 100 and totalHeight 60, topY
        // is top+20.
        float topY = bounds.top + Math.max(ZERO, (bounds.height() - layout.totalHeight) * 0.5f);

        for (int i = ZERO; i < lines.size(); i++) {
            String line = lines.get(i);
            float y = topY + ((i + 0.5f) * layout.lineHeight) + baselineOffset;
            // The outline is drawn first so the fill paints over its inner half.
            if (outline != null) {
                canvas.drawText(line, centerX, y, outline);
            }
            canvas.drawText(line, centerX, y, fill);
        }
    }
}
