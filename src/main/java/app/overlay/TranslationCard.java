/*
 * Builds the floating card shown for one tapped bubble: a header with a title and close icon,
 * labeled original and translated text, and a right-aligned row of copy, re-translate and close
 * chips. Each button gets a CardActionListener whose kind picks its action, and those listeners
 * read this card's bubble and listener fields. The background is rebuilt whenever the blur-behind
 * flag changes, and applyBlurBehind sets or clears the blur flag on the card's window parameters.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;
import com.velvevex.core.TranslatedBubble;

import app.ui.LayoutHelper;
import app.ui.WindowHelper;
import compat.ResourceHolder;

/**
 * One tapped bubble translation. A compact floating card: original line, big
 * translation, and actions (copy / re-translate / dismiss).
 */
public final class TranslationCard extends LinearLayout {

    /**
     * No methods; CardActionListener casts the value it finds here to StateListenerAdapter to
     * reach the overlay.
     */
    public interface CardListener {
    }

    public final TextView titleText;
    public final TextView originalText;
    public final TextView translatedText;

    /**
     * Read by the copy and re-translate actions; while null, both do nothing.
     */
    public TranslatedBubble bubble;
    public CardListener listener;

    /**
     * Chooses between the blur-behind and the plain background in applyBackground.
     */
    public boolean blurBehindActive;

    public TranslationCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        setElevation(getResources().getDimension(R.dimen.elevation_floating));
        // Applied before any child is added, with the blur flag still false, so the card starts
        // with the plain background.
        applyBackground();

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleText;
        titleText = new TextView(context);
        titleText.setTextColor(
                ResourceHolder.getColor(context, R.color.overlay_radial_text));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 makes the title take all space the 32dp close icon leaves,
        // pushing the icon to the end.
        LayoutParams titleParams =
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        header.addView(titleText, titleParams);
        this.titleText = titleText;

        ImageView dismissBtn = new ImageView(context);
        dismissBtn.setImageResource(R.drawable.ic_close);
        dismissBtn.setColorFilter(ResourceHolder.getColor(context, R.color.overlay_radial_text));
        dismissBtn.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        // Kind 0 runs the dismiss action, the same one the close chip triggers through kind 3.
        dismissBtn.setOnClickListener(new CardActionListener(this, 0));
        int btnSize = dpToPx(32);
        LayoutParams btnParams = new LayoutParams(btnSize, btnSize);
        header.addView(dismissBtn, btnParams);

        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // createLabel sets its own layout params with an 8dp top margin, so addView keeps that
        // spacing.
        addView(createLabel(context, R.string.history_original_label));
        TextView origText = createBodyText(context, false);
        LayoutParams originalParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        originalParams.topMargin = dpToPx(2);
        addView(origText, originalParams);
        this.originalText = origText;

        addView(createLabel(context, R.string.history_translated_label));
        TextView transText = createBodyText(context, true);
        LayoutParams transParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        transParams.topMargin = dpToPx(2);
        addView(transText, transParams);
        this.translatedText = transText;

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        // END gravity pushes the chips to the right edge of the row.
        actions.setGravity(Gravity.END);
        LayoutParams actionsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dpToPx(12);

        TextView copyChip = createChip(context, R.drawable.ic_copy, R.string.copy, false);
        copyChip.setOnClickListener(new CardActionListener(this, 1));
        actions.addView(copyChip, chipLayoutParams(false));

        // The only primary chip, drawn filled so re-translate stands out from copy and close.
        TextView retransChip = createChip(context, R.drawable.ic_refresh, R.string.history_retranslate, true);
        retransChip.setOnClickListener(new CardActionListener(this, 2));
        actions.addView(retransChip, chipLayoutParams(false));

        TextView closeChip = createChip(context, R.drawable.ic_close, R.string.close, false);
        closeChip.setOnClickListener(new CardActionListener(this, 3));
        // Only the last chip has no right margin, so the 8dp gaps fall between chips and not after
        // the row.
        actions.addView(closeChip, chipLayoutParams(true));

        addView(actions, actionsParams);
    }

    public TranslatedBubble getCurrentBubble() {
        return bubble;
    }

    public void setBlurBehindActive(boolean active) {
        blurBehindActive = active;
        applyBackground();
    }

    public final void applyBackground() {
        Context context = getContext();
        // A new drawable is built on every call, so switching modes never leaves the old stroke or
        // color behind.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(getResources().getDimension(R.dimen.radius_card));
        if (blurBehindActive) {
            int blurGlassColor = ResourceHolder.getColor(context, R.color.overlay_glass_bg);
            // With blur behind, the fill is the glass color passed through withAlpha with 208 and
            // outlined with the glass stroke. Without blur, the plain glass color is outlined with
            // the radial stroke.
            bg.setColor(LayoutHelper.withAlpha(blurGlassColor, 208));
            bg.setStroke(dpToPx(1),
                    ResourceHolder.getColor(context, R.color.overlay_glass_stroke));
        } else {
            bg.setColor(ResourceHolder.getColor(context, R.color.overlay_glass_bg));
            bg.setStroke(dpToPx(1),
                    ResourceHolder.getColor(context, R.color.overlay_radial_stroke));
        }
        setBackground(bg);
    }

    /**
     * Apply blur-behind to a card window when cross-window blur is enabled
     * (API 31+); otherwise clear the blur flag. Returns whether blur is applied.
     */
    public static boolean applyBlurBehind(WindowManager windowManager, WindowManager.LayoutParams cardParams) {
        // Null parameters are left untouched and report no blur.
        if (cardParams == null) return false;
        boolean blurEnabled = false;
        if (windowManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // A RuntimeException from the query counts as blur being off, so the flag is
                // cleared instead of the error reaching the caller.
                blurEnabled = windowManager.isCrossWindowBlurEnabled();
            } catch (RuntimeException ignored) {
                blurEnabled = false;
            }
        }
        // The version is checked again because blurEnabled is true only on API 31+. Any other
        // outcome, including a null window manager, clears the blur flag.
        if (blurEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cardParams.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            WindowHelper.setBlurBehind(cardParams);
        } else {
            cardParams.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        }
        return blurEnabled;
    }

    public final int dpToPx(int dp) {
        // Same rounding as the ball's conversion, but for whole dp values only.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public static TextView createBodyText(Context context, boolean primary) {
        TextView tv = new TextView(context);
        tv.setTextColor(ResourceHolder.getColor(context, R.color.overlay_radial_text));
        // Primary text is 15sp bold and secondary 13.5sp; both stop at four lines so long bubbles
        // cannot grow the card without bound.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, primary ? 15f : 13.5f);
        if (primary) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setMaxLines(4);
        return tv;
    }

    public final LayoutParams chipLayoutParams(boolean last) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An 8dp right margin on every chip but the last gives even gaps between chips.
        if (!last) params.rightMargin = dpToPx(8);
        return params;
    }

    public final TextView createChip(Context context, int iconRes, int textRes, boolean primary) {
        TextView chip = new TextView(context);
        chip.setText(textRes);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(dpToPx(12), dpToPx(7), dpToPx(12), dpToPx(7));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(getResources().getDimension(R.dimen.radius_chip));
        // A primary chip is filled with the active color and uses the dismiss-icon color for text
        // and icon. Others use the bubble background with a 1dp stroke and the normal text color.
        if (primary) {
            bg.setColor(ResourceHolder.getColor(context, R.color.overlay_radial_active));
            chip.setTextColor(ResourceHolder.getColor(context, R.color.overlay_dismiss_icon));
        } else {
            bg.setColor(ResourceHolder.getColor(context, R.color.overlay_bubble_bg));
            bg.setStroke(dpToPx(1),
                    ResourceHolder.getColor(context, R.color.overlay_radial_stroke));
            chip.setTextColor(ResourceHolder.getColor(context, R.color.overlay_radial_text));
        }
        chip.setBackground(bg);

        // An iconRes of 0 or a missing drawable gives a text-only chip.
        if (iconRes != 0) {
            Drawable icon = ResourceHolder.getDrawable(context, iconRes);
            if (icon != null) {
                // mutate() keeps the tint from changing other users of the same drawable resource.
                icon = icon.mutate();
                int iconSize = dpToPx(14);
                // setCompoundDrawables uses the bounds already on the drawable, so they must be
                // set to 14dp here or the icon will not appear at that size.
                icon.setBounds(0, 0, iconSize, iconSize);
                icon.setTint(primary
                        ? ResourceHolder.getColor(context, R.color.overlay_dismiss_icon)
                        : ResourceHolder.getColor(context, R.color.overlay_radial_text));
                chip.setCompoundDrawables(icon, null, null, null);
                chip.setCompoundDrawablePadding(dpToPx(4));
            }
        }
        return chip;
    }

    public final TextView createLabel(Context context, int textRes) {
        TextView label = new TextView(context);
        label.setText(textRes);
        // Labels use the active color at 11sp bold to set them apart from the body text under
        // them.
        label.setTextColor(ResourceHolder.getColor(context, R.color.overlay_radial_active));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(8);
        label.setLayoutParams(params);
        return label;
    }

    public void setListener(CardListener listener) {
        // Until a listener is set, the dismiss and close actions and the copy confirmation do
        // nothing, and re-translate cannot reach the service.
        this.listener = listener;
    }
}
