/*
 * Builds the drop target shown while the ball is dragged. It is a vertical stack with a
 * pill-shaped hint label above a circular close icon, bottom-aligned, with extra bottom padding.
 * The view starts fully transparent, shifted down and invisible. The public shown and highlighted
 * flags carry its state for callers. setHighlighted gives the hit state through a scale animation,
 * a text swap and a haptic pulse, and getCaptureRadiusPx gives the distance used for hit tests.
 */
package app.overlay;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;
import compat.ResourceHolder;

/**
 * 拖球即消失目标。
 * 中央是 X 图标；提示文字位于目标上方。
 */
public final class DismissTargetView extends LinearLayout {
    public final FrameLayout iconContainer;
    private final TextView label;
    /**
     * The hit distance is fixed once at construction from the target dimension, so a later change
     * in that dimension is not picked up.
     */
    private final float captureRadiusPx;
    public boolean shown;
    public boolean highlighted;

    public DismissTargetView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(28));
        // Clipping is turned off so the icon can scale past its bounds when highlighted without
        // being cut at the layout edge or the padding.
        setClipChildren(false);
        setClipToPadding(false);
        int size = getResources().getDimensionPixelSize(R.dimen.dismiss_target_size);
        // The radius is wider than the circle itself, so a 40 px target captures the ball within
        // 58 px.
        captureRadiusPx = size * 1.45f;

        label = new TextView(context);
        label.setText(R.string.overlay_dismiss_hint);
        label.setTextColor(ResourceHolder.getColor(context, R.color.overlay_toast_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        label.setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5));
        GradientDrawable labelBg = new GradientDrawable();
        labelBg.setColor(ResourceHolder.getColor(context, R.color.overlay_toast_bg));
        labelBg.setCornerRadius(getResources().getDimension(R.dimen.radius_pill));
        label.setBackground(labelBg);
        LayoutParams labelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.bottomMargin = dpToPx(10);
        addView(label, labelParams);

        iconContainer = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ResourceHolder.getColor(context, R.color.overlay_dismiss_bg));
        circle.setStroke(dpToPx(1), ResourceHolder.getColor(context, R.color.overlay_dismiss_icon));
        iconContainer.setBackground(circle);
        ImageView cross = new ImageView(context);
        cross.setImageResource(R.drawable.ic_close);
        cross.setColorFilter(ResourceHolder.getColor(context, R.color.overlay_dismiss_icon));
        int iconSize = getResources().getDimensionPixelSize(R.dimen.icon_lg);
        iconContainer.addView(cross, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        addView(iconContainer, new LayoutParams(size, size));

        setAlpha(0f);
        setTranslationY(dpToPx(36));
        setVisibility(INVISIBLE);
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel at the current density, so 36 dp at density 2.75 gives 99
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * 命中后的确认态：轻微放大并更换提示文字。
     */
    public final void setHighlighted(boolean value) {
        // The early return stops a repeat call with the same value from restarting the scale
        // animation or firing another haptic pulse.
        if (highlighted == value) return;
        highlighted = value;
        float scale = value ? 1.24f : 1f;
        label.setText(value
                ? R.string.overlay_dismiss_release : R.string.overlay_dismiss_hint);
        // Canceling first lets the new scale start from wherever a running animation left the
        // icon, so quick toggles do not stack animations.
        iconContainer.animate().cancel();
        iconContainer.animate().scaleX(scale).scaleY(scale).setDuration(140).start();
        // The long-press haptic fires only when entering the highlighted state, not when leaving
        // it.
        if (value) performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * 捕获半径：目标尺寸的 1.45 倍。
     */
    public float getCaptureRadiusPx() {
        return captureRadiusPx;
    }
}
