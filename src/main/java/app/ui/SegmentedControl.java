/*
 * A row of equal-width text segments with a rounded thumb drawn behind the selected one.
 * thumbPosition holds the thumb position as a float in segment units: onDraw turns it into pixels,
 * and thumbSpring animates it through INDICATOR_POSITION. A horizontal drag past touch slop is
 * taken from the child labels and scrubs the thumb under the finger. On release it snaps to the
 * nearest segment through selectIndex, which restyles the labels and notifies onSelectionChanged
 * only when the index really changes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;

import app.history.ClickHandler;

import androidx.core.content.ContextCompat;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class SegmentedControl extends LinearLayout {
    // Animatable property for the thumb position, in segment units.
    public static final FloatPropertyCompat<SegmentedControl> INDICATOR_POSITION;
    public final Paint thumbPaint;
    public final Paint strokePaint;
    public final RectF thumbRect;
    public final ArrayList<TextView> itemViews;
    public final int padding;
    public final float thumbRadius;
    public final LayoutHelper styler;
    public final SpringAnimation thumbSpring;
    public final int touchSlop;
    public int selectedIndex;
    /**
     * For example, 1.5 puts the thumb halfway between segments 1 and 2.
     */
    public float thumbPosition;
    public IntConsumer onSelectionChanged;
    /**
     * X of the last ACTION_DOWN, used to measure the drag distance against touchSlop.
     */
    public float downX;
    
    public SegmentedControl(final Context context) {
        super(context, null);
        // Flag 1 is ANTI_ALIAS_FLAG, which gives the rounded edges smooth outlines.
        this.thumbPaint = new Paint(1);
        this.strokePaint = new Paint(1);
        this.thumbRect = new RectF();
        this.itemViews = new ArrayList<TextView>();
        this.selectedIndex = 0;
        this.thumbPosition = 0.0f;
        this.styler = new LayoutHelper(context);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.setOrientation(0);
        this.setGravity(16);
        // LinearLayout skips onDraw by default; without this the thumb would never be drawn.
        this.setWillNotDraw(false);
        this.padding = this.styler.dimenPx(R.dimen.segmented_padding);
        // The thumb is inset by padding, so its radius is the track radius minus that inset, never
        // below 4 px, which keeps the two curves concentric.
        this.thumbRadius = Math.max(4.0f, this.styler.dimenFloat(R.dimen.radius_control) - this.padding);
        this.setPadding(this.padding, this.padding, this.padding, this.padding);
        this.setMinimumHeight(this.styler.dimenPx(R.dimen.segmented_height));
        this.setBackground(this.styler.outlinedBackground(R.color.segment_track, R.color.outline_soft, R.dimen.radius_control));
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setColor(ContextCompat.getColor(context, R.color.segment_thumb));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(Math.max(1.0f, this.styler.dimenFloat(R.dimen.stroke_width)));
        this.strokePaint.setColor(ContextCompat.getColor(context, R.color.glass_stroke_top));
        this.thumbSpring = new SpringAnimation(this, INDICATOR_POSITION);
        final SpringForce spring = new SpringForce(0.0f);
        spring.setStiffness(340.0f);
        spring.setDampingRatio(0.88f);
        this.thumbSpring.setSpring(spring);
        // Positions are in segment units, so 0.005 is a small fraction of one segment.
        this.thumbSpring.setMinimumVisibleChange(0.005f);
    }
    
    public final void selectIndex(final int index, final boolean animate, final boolean notify) {
        if (this.itemViews.isEmpty()) {
            return;
        }
        final int size = this.itemViews.size();
        // Computed from the clamped value before the field is overwritten. For example, requesting
        // 7 with three items while 2 is selected clamps to 2 and counts as unchanged.
        final boolean changed = Math.max(0, Math.min(index, size - 1)) != this.selectedIndex;
        this.selectedIndex = Math.max(0, Math.min(index, size - 1));
        this.updateLabelColors();
        if (animate) {
            this.thumbSpring.animateToFinalPosition((float)this.selectedIndex);
        }
        else {
            // Snapping cancels any running spring so it cannot move the thumb away afterward.
            this.thumbSpring.cancel();
            this.thumbPosition = (float)this.selectedIndex;
            this.invalidate();
        }
        // Reselecting the current segment gives no haptic and no callback.
        if (notify && changed) {
            MotionUtils.hapticSelect(this);
            if (this.onSelectionChanged != null) {
                this.onSelectionChanged.accept(this.selectedIndex);
            }
        }
    }
    
    public final void updateLabelColors() {
        final int activeColor = this.styler.color(R.color.primary);
        final int inactiveColor = this.styler.color(R.color.text_secondary);
        for (int i = 0; i < this.itemViews.size(); ++i) {
            final TextView textView = this.itemViews.get(i);
            final boolean selected = i == this.selectedIndex;
            textView.setTextColor(selected ? activeColor : inactiveColor);
            textView.setTypeface(selected ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface);
            textView.setSelected(selected);
        }
    }
    
    public int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the spring from driving invalidations after the view leaves the window.
        this.thumbSpring.cancel();
    }
    
    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int size = this.itemViews.size();
        if (size == 0) {
            return;
        }
        // Thumb geometry uses the area inside padding; before layout the size is zero and nothing
        // is drawn.
        final float trackWidth = this.getWidth() - 2.0f * this.padding;
        final float trackHeight = this.getHeight() - 2.0f * this.padding;
        if (trackWidth <= 0.0f || trackHeight <= 0.0f) {
            return;
        }
        final float segmentWidth = trackWidth / size;
        // For example, with width 300, padding 4 and three items, the track is 292, a segment is
        // about 97.3, and thumbPosition 1 gives a left edge of about 101.3.
        final float left = segmentWidth * this.thumbPosition + this.padding;
        // The radius is capped at half the track height, so a short control still gets a pill
        // shape.
        final float min = Math.min(this.thumbRadius, trackHeight * 0.5f);
        this.thumbRect.set(left, (float)this.padding, segmentWidth + left, trackHeight + this.padding);
        // Fill first, then the stroke over it, so the outline stays visible.
        canvas.drawRoundRect(this.thumbRect, min, min, this.thumbPaint);
        canvas.drawRoundRect(this.thumbRect, min, min, this.strokePaint);
    }
    
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        // With one item or none there is nothing to drag between.
        if (this.itemViews.size() <= 1) {
            return false;
        }
        switch (motionEvent.getActionMasked()) {
            case 0: {
                this.downX = motionEvent.getX();
                return false;
            }
            case 2: {
                // Only horizontal travel past touch slop takes the gesture from the child labels;
                // smaller moves stay taps on the label.
                return Math.abs(motionEvent.getX() - this.downX) > this.touchSlop;
            }
            default: {
                return false;
            }
        }
    }
    
    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        if (this.itemViews.isEmpty()) {
            return super.onTouchEvent(motionEvent);
        }
        final int size = this.itemViews.size();
        // At least 1 px, so the division below is never by zero before layout.
        final float max = Math.max(1.0f, this.getWidth() - 2.0f * this.padding);
        final float segmentWidth = max / size;
        switch (motionEvent.getActionMasked()) {
            case 0: {
                this.downX = motionEvent.getX();
                // Claims the gesture so the later move and up events reach this view.
                return true;
            }
            case 2: {
                this.thumbSpring.cancel();
                // Centres the thumb under the finger and clamps it to the track. For example,
                // padding 4, segment 100 and x 254 give 250 / 100 - 0.5 = 2.0.
                this.thumbPosition = Math.max(0.0f, Math.min(size - 1.0f, (motionEvent.getX() - this.padding) / segmentWidth - 0.5f));
                this.invalidate();
                return true;
            }
            case 1:
            case 3: {
                // Rounds to the nearest segment (for example, 1.6 selects 2), then animates the
                // rest of the way and notifies.
                this.selectIndex(Math.max(0, Math.min(size - 1, Math.round(this.thumbPosition))), true, true);
                return true;
            }
            default: {
                return super.onTouchEvent(motionEvent);
            }
        }
    }
    
    public void setItems(final int... resIds) {
        // Resolves each string resource, then delegates to the CharSequence overload.
        final CharSequence[] labels = new CharSequence[resIds.length];
        for (int i = 0; i < resIds.length; ++i) {
            labels[i] = this.getContext().getText(resIds[i]);
        }
        this.setItems(labels);
    }
    
    public void setOnSelectionChangedListener(final IntConsumer listener) {
        this.onSelectionChanged = listener;
    }
    
    public void setItems(final CharSequence... labels) {
        this.removeAllViews();
        this.itemViews.clear();
        // Null or empty labels leave no items, so selectIndex and onDraw return early afterward.
        if (labels == null || labels.length == 0) {
            return;
        }
        for (int i = 0; i < labels.length; ++i) {
            final TextView itemView = new TextView(this.getContext());
            itemView.setText(labels[i]);
            itemView.setGravity(17);
            itemView.setSingleLine(true);
            itemView.setMaxLines(1);
            itemView.setEllipsize(TextUtils.TruncateAt.END);
            itemView.setTextSize(0, this.styler.dimenFloat(R.dimen.text_caption));
            final int horizontalPadding = this.styler.dimenPx(R.dimen.space_6);
            final int verticalPadding = this.styler.dimenPx(R.dimen.space_6);
            itemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            itemView.setOnClickListener(new ClickHandler(this, i, 1));
            this.itemViews.add(itemView);
            // Equal weights give every label the same width, matching the equal segments onDraw
            // assumes.
            this.addView(itemView, new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
        // Keeps the old selection when it still fits; for example, index 3 with two new labels
        // becomes 1. The thumb snaps there without animating.
        this.selectedIndex = Math.max(0, Math.min(this.selectedIndex, this.itemViews.size() - 1));
        this.thumbPosition = (float)this.selectedIndex;
        this.updateLabelColors();
        this.invalidate();
    }
    
    static {
        INDICATOR_POSITION = new FloatPropertyCompat<SegmentedControl>("indicatorPosition") {
            @Override
            public final float getValue(final SegmentedControl o) {
                return o.thumbPosition;
            }
            
            @Override
            public final void setValue(final SegmentedControl o, final float thumbPosition) {
                final SegmentedControl segmentedControl = o;
                // Invalidating on every set lets each spring frame repaint the thumb.
                segmentedControl.thumbPosition = thumbPosition;
                segmentedControl.invalidate();
            }
        };
    }
}
