/*
 * Builds a square toggle: a compact MagicRingView behind a smaller centred core holding an icon, a
 * title and a subtitle. Clicks on the core go to the listener set with setOnToggleListener. The
 * toggle never changes its own state, so callers report progress back through setState. applyState
 * maps each State to a background, icon, strings, colours and ring mode, and animates only when
 * the state actually changed.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;

import com.velvevex.R;

/**
 * Toggle button with an animated ring, an icon and title/subtitle labels.
 */
public final class MagicToggle extends FrameLayout {

    public enum State {
        IDLE, STARTING, ACTIVE, ERROR
    }

    public final MagicRingView ringView;
    public final LinearLayout contentLayout;
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final LayoutHelper theme;

    public State state = State.IDLE;
    public Runnable toggleListener;

    /**
     * Children are added ring first, so the core draws above it. Clipping is off so children may
     * draw outside their bounds while they scale or shake.
     */
    public MagicToggle(Context context) {
        super(context, null);
        theme = new LayoutHelper(context);

        setClipChildren(false);
        setClipToPadding(false);

        int containerSize = theme.dimenPx(R.dimen.magic_toggle_size);
        int coreSize = theme.dimenPx(R.dimen.magic_toggle_inner_size);

        ringView = new MagicRingView(context);
        ringView.setId(R.id.magic_toggle_circle);
        // Compact mode gives the ring 12 ticks and no hexagram or diamonds.
        ringView.setCompactMode(true);
        addView(ringView, new FrameLayout.LayoutParams(containerSize, containerSize, Gravity.CENTER));

        contentLayout = new LinearLayout(context);
        contentLayout.setId(R.id.magic_toggle_core);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        theme.applyElevation(contentLayout, R.dimen.elevation_floating);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.ic_translate);
        int iconSize = theme.dimenPx(R.dimen.icon_lg);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.bottomMargin = theme.dimenPx(R.dimen.space_xs);
        contentLayout.addView(iconView, iconParams);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.dimenFloat(R.dimen.text_body));
        titleView.setTypeface(LayoutHelper.boldTypeface);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        contentLayout.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.dimenFloat(R.dimen.text_micro));
        subtitleView.setTypeface(LayoutHelper.regularTypeface);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setSingleLine(true);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = theme.dimenPx(R.dimen.space_xxs);
        contentLayout.addView(subtitleView, subtitleParams);

        // The ring fills the full toggle size and the core takes the smaller inner size, both
        // centred.
        addView(contentLayout, new FrameLayout.LayoutParams(coreSize, coreSize, Gravity.CENTER));

        contentLayout.setOnTouchListener(new PressScaleTouchListener());

        // toggleListener is read at click time, so a listener set after construction still works,
        // and a null listener makes the click do nothing.
        contentLayout.setOnClickListener(v -> {
            if (toggleListener != null) {
                toggleListener.run();
            }
        });

        // The initial state is applied without animation, so the first frame shows no spring.
        applyState(false);
    }

    /**
     * Applying the same state again refreshes the visuals without animation. A null state is
     * stored and then throws at the switch in applyState, because Java rejects switching on a null
     * enum.
     */
    public void setState(State newState) {
        boolean changed = (newState != state);
        state = newState;
        applyState(changed);
    }

    public State getState() {
        return state;
    }

    public void setOnToggleListener(Runnable listener) {
        this.toggleListener = listener;
    }

    public void applyState(boolean animate) {
        int iconRes;
        int titleRes;
        int subtitleRes;
        GradientDrawable bg;
        int stroke = theme.dimenPx(R.dimen.stroke_width);

        int primaryTextColor;
        MagicRingView.Mode activeRingMode;

        // IDLE, STARTING and ACTIVE share the on-primary text colours and differ in gradient,
        // icon, strings and ring mode. ERROR uses error colours and an error-coloured stroke, and
        // returns the ring to IDLE.
        switch (state) {
            case IDLE:
            default:
                bg = theme.createGradient(R.color.primary, R.color.primary_deep);
                bg.setStroke(Math.max(1, stroke), theme.color(R.color.glass_stroke_top));
                iconRes = R.drawable.ic_translate;
                titleRes = R.string.toggle_start_title;
                subtitleRes = R.string.toggle_start_sub;
                primaryTextColor = theme.color(R.color.on_primary);
                
                iconView.setColorFilter(primaryTextColor);
                titleView.setTextColor(primaryTextColor);
                subtitleView.setTextColor(LayoutHelper.withAlpha(theme.color(R.color.on_primary), 215));
                activeRingMode = MagicRingView.Mode.IDLE;
                break;

            case STARTING:
                bg = theme.createGradient(R.color.toggle_active_start, R.color.toggle_active_end);
                bg.setStroke(Math.max(1, stroke), theme.color(R.color.glass_stroke_top));
                iconRes = R.drawable.ic_translate;
                titleRes = R.string.toggle_starting_title;
                subtitleRes = R.string.toggle_starting_sub;
                primaryTextColor = theme.color(R.color.on_primary);

                iconView.setColorFilter(primaryTextColor);
                titleView.setTextColor(primaryTextColor);
                subtitleView.setTextColor(LayoutHelper.withAlpha(theme.color(R.color.on_primary), 215));
                // STARTING puts the ring into PROCESSING, so it spins and always shows its
                // progress arcs.
                activeRingMode = MagicRingView.Mode.PROCESSING;
                break;

            case ACTIVE:
                bg = theme.createGradient(R.color.toggle_active_start, R.color.toggle_active_end);
                bg.setStroke(Math.max(1, stroke), theme.color(R.color.glass_stroke_top));
                iconRes = R.drawable.ic_stop;
                titleRes = R.string.toggle_active_title;
                subtitleRes = R.string.toggle_active_sub;
                primaryTextColor = theme.color(R.color.on_primary);

                iconView.setColorFilter(primaryTextColor);
                titleView.setTextColor(primaryTextColor);
                subtitleView.setTextColor(LayoutHelper.withAlpha(theme.color(R.color.on_primary), 215));
                activeRingMode = MagicRingView.Mode.ACTIVE;
                break;

            case ERROR:
                bg = theme.createGradient(R.color.toggle_idle_start, R.color.error_container);
                bg.setStroke(Math.max(1, stroke), theme.color(R.color.error));
                iconRes = R.drawable.ic_warning;
                titleRes = R.string.toggle_error_title;
                subtitleRes = R.string.toggle_error_sub;
                primaryTextColor = theme.color(R.color.error);

                iconView.setColorFilter(primaryTextColor);
                titleView.setTextColor(primaryTextColor);
                subtitleView.setTextColor(theme.color(R.color.text_secondary));
                activeRingMode = MagicRingView.Mode.IDLE;
                break;
        }

        // A new gradient is built on every call and wrapped by LayoutHelper.withRipple before
        // being set.
        contentLayout.setBackground(theme.withRipple(bg));

        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), iconRes));

        titleView.setText(titleRes);
        subtitleView.setText(subtitleRes);

        // The content description follows the current title string.
        contentLayout.setContentDescription(getContext().getString(titleRes));

        // animate is passed on, so the ring resizes over 260 ms only when the state changed.
        ringView.setMode(activeRingMode, animate);

        // The core drops to 95% and springs back to full size on both axes. ERROR also calls
        // MotionUtils.hapticSoft and shakeView on the core.
        if (animate) {
            contentLayout.setScaleX(0.95f);
            contentLayout.setScaleY(0.95f);
            MotionUtils.createSpring(contentLayout, DynamicAnimation.SCALE_X, 1.0f).start();
            MotionUtils.createSpring(contentLayout, DynamicAnimation.SCALE_Y, 1.0f).start();

            if (state == State.ERROR) {
                MotionUtils.hapticSoft(contentLayout);
                MotionUtils.shakeView(contentLayout);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square of at least magic_toggle_size per side. With a 120 px minimum, exact
        // specs of 300 by 200 px give 200. An AT_MOST limit of 100 resolves to 100 and is then
        // raised to 120.
        int minSize = theme.dimenPx(R.dimen.magic_toggle_size);
        int width = resolveSize(minSize, widthMeasureSpec);
        int height = resolveSize(minSize, heightMeasureSpec);
        int size = Math.max(minSize, Math.min(width, height));
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
}
