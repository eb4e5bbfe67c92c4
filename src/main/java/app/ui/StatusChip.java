package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velvevex.R;

/**
 * A small pill that shows a state and a short text: green for OK, amber for WARNING, red for
 * ERROR, primary for ACCENT (work in progress, presets) and grey for NEUTRAL. The text and an
 * optional icon take the state colour over a faint fill of the same colour.
 */
public final class StatusChip extends TextView {
    public enum ChipStatus {
        OK, WARNING, ERROR, NEUTRAL, ACCENT
    }

    public final LayoutHelper ui;
    public ChipStatus status = ChipStatus.NEUTRAL;
    public int iconRes;

    public StatusChip(Context context) {
        super(context);
        ui = new LayoutHelper(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.dimenFloat(R.dimen.text_caption));
        setTypeface(LayoutHelper.boldTypeface);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(false);
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setMinHeight(ui.dimenPx(R.dimen.chip_height));
        ui.applyPadding(this, R.dimen.space_12, R.dimen.space_xs);
        setCompoundDrawablePadding(ui.dimenPx(R.dimen.space_xs));
        paint();
    }

    public void updateStatus(ChipStatus status, CharSequence text) {
        this.status = status;
        setText(text);
        paint();
    }

    /**
     * Re-applies the look of the current state; an ERROR chip also shakes with a soft haptic, so a
     * failed check draws the eye to the message.
     */
    public void applyStyle() {
        paint();
        if (status == ChipStatus.ERROR) {
            MotionUtils.hapticSoft(this);
            MotionUtils.shakeView(this);
        }
    }

    /** Makes the chip a button running action (the press scale comes with it). */
    public void setAction(Runnable action) {
        LayoutHelper.setClickAction(this, action);
        paint();
    }

    /** An icon before the text in the state colour; 0 removes it. */
    public void setIcon(int drawableRes) {
        iconRes = drawableRes;
        paint();
    }

    public int statusColor() {
        switch (status) {
            case OK:
                return R.color.success;
            case WARNING:
                return R.color.warning;
            case ERROR:
                return R.color.error;
            case ACCENT:
                return R.color.primary;
            default:
                return R.color.text_secondary;
        }
    }

    public void paint() {
        int color = ui.color(statusColor());
        setTextColor(color);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(LayoutHelper.withAlpha(color, 0x24));
        fill.setCornerRadius(ui.dimenFloat(R.dimen.radius_pill));
        setBackground(hasOnClickListeners() ? ui.withRipple(fill) : fill);
        Drawable icon = null;
        if (iconRes != 0) {
            icon = ContextCompat.getDrawable(getContext(), iconRes);
            if (icon != null) {
                icon = icon.mutate();
                int size = ui.dimenPx(R.dimen.icon_sm);
                icon.setBounds(0, 0, size, size);
                icon.setTint(color);
            }
        }
        setCompoundDrawablesRelative(icon, null, null, null);
    }
}
