package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velvevex.R;

import java.util.function.Consumer;

/**
 * Builds the views every screen is made of: pages, rows, cards, texts, buttons, inputs and their
 * backgrounds. Sizes come from dimens and colours from colors, so night mode and screen density
 * follow the resources. Everything pressable gets a ripple, the press scale and a click action.
 */
public final class LayoutHelper {
    /** Titles, labels and the selected item of a choice. */
    public static final Typeface boldTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /** Body text, captions and unselected items. */
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);

    public final Context context;

    public LayoutHelper(Context context) {
        this.context = context;
    }

    // ---- resources ----

    /** A dimen in whole pixels; 0 stands for "none" and gives 0. */
    public int dimenPx(int dimenRes) {
        return dimenRes == 0 ? 0 : context.getResources().getDimensionPixelSize(dimenRes);
    }

    public float dimenFloat(int dimenRes) {
        return dimenRes == 0 ? 0f : context.getResources().getDimension(dimenRes);
    }

    public int color(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Replaces the alpha of argb, e.g. withAlpha(0xFF112233, 0x80) gives 0x80112233. */
    public static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * The uiMode for a theme setting: "dark" and "light" replace the night bits, any other value
     * ("system", unknown, null) keeps uiMode as it is. The other uiMode bits always stay.
     */
    public static int applyThemeMode(int uiMode, String mode) {
        int nightBits;
        if ("dark".equals(mode)) {
            nightBits = Configuration.UI_MODE_NIGHT_YES;
        } else if ("light".equals(mode)) {
            nightBits = Configuration.UI_MODE_NIGHT_NO;
        } else {
            return uiMode;
        }
        return (uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | nightBits;
    }

    // ---- backgrounds ----

    public GradientDrawable roundedBackground(int colorRes, int radiusDimen) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(colorRes));
        drawable.setCornerRadius(dimenFloat(radiusDimen));
        return drawable;
    }

    /** A rounded fill with a stroke_width border, at least 1 px. */
    public GradientDrawable outlinedBackground(int fillRes, int strokeRes, int radiusDimen) {
        GradientDrawable drawable = roundedBackground(fillRes, radiusDimen);
        drawable.setStroke(Math.max(1, dimenPx(R.dimen.stroke_width)), color(strokeRes));
        return drawable;
    }

    /** A round (oval) fill that runs diagonally from startRes to endRes. */
    public GradientDrawable createGradient(int startRes, int endRes) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{color(startRes), color(endRes)});
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    public GradientDrawable gradientBackground(GradientDrawable.Orientation orientation, int[] colorRes, int radiusDimen) {
        int[] colors = new int[colorRes.length];
        for (int i = 0; i < colorRes.length; i++) {
            colors[i] = color(colorRes[i]);
        }
        GradientDrawable drawable = new GradientDrawable(orientation, colors);
        drawable.setCornerRadius(dimenFloat(radiusDimen));
        return drawable;
    }

    public GradientDrawable dotDrawable(int colorRes) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color(colorRes));
        return drawable;
    }

    /**
     * Puts a primary-tinted ripple over content. The ripple is masked by an opaque copy of a
     * GradientDrawable, so it also shows over transparent fills and keeps their corners.
     */
    public RippleDrawable withRipple(Drawable content) {
        Drawable mask = null;
        if (content instanceof GradientDrawable && content.getConstantState() != null) {
            GradientDrawable shape = (GradientDrawable) content.getConstantState().newDrawable().mutate();
            shape.setColor(Color.WHITE);
            mask = shape;
        }
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(color(R.color.primary), 0x33)), content, mask);
    }

    // ---- view decoration ----

    /** The same padding left and right (horizontalDimen) and top and bottom (verticalDimen). */
    public void applyPadding(View view, int horizontalDimen, int verticalDimen) {
        int horizontal = dimenPx(horizontalDimen);
        int vertical = dimenPx(verticalDimen);
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }

    public void applyElevation(View view, int elevationDimen) {
        view.setElevation(dimenFloat(elevationDimen));
    }

    /** Clips the view (and its shadow) to a rounded rectangle of the given radius. */
    public void applyRadius(View view, int radiusDimen) {
        view.setOutlineProvider(new RoundedOutline(dimenFloat(radiusDimen)));
        view.setClipToOutline(true);
    }

    /** Outline of a view's bounds with rounded corners. */
    static final class RoundedOutline extends ViewOutlineProvider {
        final float radius;

        RoundedOutline(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }

    // ---- containers ----

    /** A page: a vertical layout filling its parent. */
    public LinearLayout createRoot() {
        LinearLayout root = createColumn();
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    public LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** A horizontal layout whose children are centred vertically. */
    public LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** A padded card on the card colour. */
    public LinearLayout createCard() {
        return createCard(R.color.card);
    }

    public LinearLayout createCard(int colorRes) {
        LinearLayout card = createColumn();
        card.setBackground(roundedBackground(colorRes, R.dimen.radius_card));
        card.setClipToOutline(true);
        applyPadding(card, R.dimen.space_md, R.dimen.space_md);
        return card;
    }

    /**
     * A card for rows that bring their own padding (switch rows, action rows, list entries): no
     * side padding, and children are clipped to the rounded corners.
     */
    public LinearLayout createGroup() {
        LinearLayout group = createColumn();
        group.setBackground(roundedBackground(R.color.card, R.dimen.radius_card));
        group.setClipToOutline(true);
        return group;
    }

    /** Adds child across the parent's width with a space_12 gap below it. */
    public void addBlock(ViewGroup parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dimenPx(R.dimen.space_12);
        parent.addView(child, params);
    }

    /** Puts content in a vertical scroll container; see SkeletonView. */
    public SkeletonView wrapScroll(View content) {
        SkeletonView scroll = new SkeletonView(context);
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    // ---- headers and rows ----

    public View createHeader(int titleRes, Runnable onBack) {
        return createHeader(titleRes, onBack, null);
    }

    /**
     * A page header: a back button when onBack is set, the title, then the trailing view (may be
     * null) at the end.
     */
    public View createHeader(int titleRes, Runnable onBack, View trailing) {
        LinearLayout header = createRow();
        header.setMinimumHeight(dimenPx(R.dimen.row_height));
        int side = dimenPx(R.dimen.space_md);
        int vertical = dimenPx(R.dimen.space_sm);
        header.setPadding(onBack != null ? dimenPx(R.dimen.space_xs) : side, vertical, side, vertical);
        if (onBack != null) {
            ImageView back = createIconButton(R.drawable.ic_chevron_right, R.color.text_primary, R.string.back, onBack);
            // The chevron points right; turned round it points back.
            back.setRotation(180f);
            int touch = dimenPx(R.dimen.touch_min);
            header.addView(back, new LinearLayout.LayoutParams(touch, touch));
        }
        TextView title = createTitle(context.getText(titleRes));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (trailing != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dimenPx(R.dimen.space_sm);
            header.addView(trailing, params);
        }
        return header;
    }

    /**
     * A tappable row: icon (none for 0), title with an optional description, a value label, and a
     * chevron. The value label is always the second-to-last child, so callers can find and update
     * it.
     */
    public LinearLayout createActionRow(int iconRes, int titleRes, CharSequence description, CharSequence value, Runnable action) {
        LinearLayout row = createRow();
        row.setMinimumHeight(dimenPx(R.dimen.row_height));
        applyPadding(row, R.dimen.space_md, R.dimen.space_12);
        row.setBackground(withRipple(roundedBackground(R.color.transparent, R.dimen.radius_xs)));
        addRowIcon(row, iconRes);
        row.addView(rowTexts(titleRes, description), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = createCaption(value != null ? value : "");
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setMaxWidth(dimenPx(R.dimen.onboarding_art_size));
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueParams.leftMargin = dimenPx(R.dimen.space_sm);
        row.addView(valueView, valueParams);
        ImageView chevron = createIcon(R.drawable.ic_chevron_right, R.color.text_muted, R.dimen.icon_sm);
        ((LinearLayout.LayoutParams) chevron.getLayoutParams()).leftMargin = dimenPx(R.dimen.space_xs);
        row.addView(chevron);
        setClickAction(row, action);
        return row;
    }

    /**
     * Adds a row with icon, title, optional description and a switch to parent, and returns the
     * switch. The listener gets each change after the initial state is set.
     */
    public Switch createSwitchRow(ViewGroup parent, int iconRes, int titleRes, CharSequence description, boolean checked, Consumer<Boolean> listener) {
        LinearLayout row = createRow();
        row.setMinimumHeight(dimenPx(R.dimen.row_height));
        applyPadding(row, R.dimen.space_md, R.dimen.space_12);
        addRowIcon(row, iconRes);
        row.addView(rowTexts(titleRes, description), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Switch toggle = new Switch(context);
        toggle.setChecked(checked);
        int[][] states = {{android.R.attr.state_checked}, {}};
        toggle.setThumbTintList(new ColorStateList(states, new int[]{color(R.color.primary), color(R.color.card)}));
        toggle.setTrackTintList(new ColorStateList(states, new int[]{withAlpha(color(R.color.primary), 0x80), color(R.color.outline)}));
        toggle.setOnCheckedChangeListener(new CheckedListener(listener));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dimenPx(R.dimen.space_sm);
        row.addView(toggle, params);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return toggle;
    }

    private void addRowIcon(LinearLayout row, int iconRes) {
        if (iconRes == 0) {
            return;
        }
        ImageView icon = createIcon(iconRes, R.color.primary, R.dimen.icon_md);
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = dimenPx(R.dimen.space_12);
        row.addView(icon);
    }

    private LinearLayout rowTexts(int titleRes, CharSequence description) {
        LinearLayout texts = createColumn();
        texts.addView(createLabel(titleRes));
        if (description != null && description.length() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dimenPx(R.dimen.space_xxs);
            texts.addView(createCaption(description), params);
        }
        return texts;
    }

    // ---- text ----

    /** Text in a text size dimen and a colour, set in pixels so it follows the dimen exactly. */
    public TextView createText(CharSequence text, int sizeDimen, int colorRes) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenFloat(sizeDimen));
        view.setTextColor(color(colorRes));
        view.setTypeface(regularTypeface);
        return view;
    }

    public TextView createTitle(CharSequence text) {
        TextView view = createText(text, R.dimen.text_title, R.color.text_primary);
        view.setTypeface(boldTypeface);
        return view;
    }

    public TextView createLabel(int textRes) {
        return createLabel(context.getText(textRes));
    }

    /** A row or field label: body size, primary colour, medium weight. */
    public TextView createLabel(CharSequence text) {
        TextView view = createText(text, R.dimen.text_body, R.color.text_primary);
        view.setTypeface(boldTypeface);
        return view;
    }

    public TextView createBodyText(int textRes) {
        return createBodyText(context.getText(textRes));
    }

    public TextView createBodyText(CharSequence text) {
        TextView view = createText(text, R.dimen.text_body, R.color.text_primary);
        applyBodyStyle(view);
        return view;
    }

    public TextView createCaption(int textRes) {
        return createCaption(context.getText(textRes));
    }

    /** Small secondary text for descriptions, hints and values. */
    public TextView createCaption(CharSequence text) {
        return createText(text, R.dimen.text_caption, R.color.text_secondary);
    }

    public LinearLayout createSectionTitle(int textRes) {
        return createSectionTitle(context.getText(textRes));
    }

    /**
     * The title above a group of cards: a row whose first child is the title text, so the text can
     * be changed later through getChildAt(0).
     */
    public LinearLayout createSectionTitle(CharSequence text) {
        LinearLayout row = createRow();
        row.setPadding(dimenPx(R.dimen.space_xs), dimenPx(R.dimen.space_md), dimenPx(R.dimen.space_xs), dimenPx(R.dimen.space_sm));
        TextView title = createText(text, R.dimen.text_caption, R.color.text_secondary);
        title.setTypeface(boldTypeface);
        title.setLetterSpacing(0.04f);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /** Running text: regular weight with a little more line spacing. */
    public static void applyBodyStyle(TextView view) {
        view.setTypeface(regularTypeface);
        view.setLineSpacing(0f, 1.2f);
    }

    public static void applySecondaryStyle(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_secondary));
    }

    public static void applyCaptionStyle(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.text_caption));
        view.setIncludeFontPadding(false);
    }

    /** Headings and values that must stand out: medium weight in the primary text colour. */
    public static void applyEmphasis(TextView view) {
        view.setTypeface(boldTypeface);
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_primary));
    }

    // ---- buttons ----

    public TextView createPrimaryButton(int textRes, int iconRes, Runnable action) {
        return createPrimaryButton(context.getText(textRes), iconRes, action);
    }

    /** A filled primary button; iconRes 0 means no icon. */
    public TextView createPrimaryButton(CharSequence text, int iconRes, Runnable action) {
        TextView button = button(text, iconRes, R.color.on_primary);
        button.setBackground(withRipple(roundedBackground(R.color.primary, R.dimen.radius_button)));
        setClickAction(button, action);
        return button;
    }

    public TextView createSecondaryButton(int textRes, int iconRes, Runnable action) {
        return createSecondaryButton(context.getText(textRes), iconRes, action);
    }

    /** A tonal button: primary text on the primary container colour. */
    public TextView createSecondaryButton(CharSequence text, int iconRes, Runnable action) {
        TextView button = button(text, iconRes, R.color.primary);
        button.setBackground(withRipple(roundedBackground(R.color.primary_container, R.dimen.radius_button)));
        setClickAction(button, action);
        return button;
    }

    public TextView createOutlinedButton(CharSequence text, int iconRes, Runnable action) {
        TextView button = button(text, iconRes, R.color.primary);
        button.setBackground(withRipple(outlinedBackground(R.color.transparent, R.color.outline, R.dimen.radius_button)));
        setClickAction(button, action);
        return button;
    }

    public TextView createTextButton(int textRes, int iconRes, Runnable action) {
        return createTextButton(context.getText(textRes), iconRes, action);
    }

    /** A button without a fill, only the ripple. */
    public TextView createTextButton(CharSequence text, int iconRes, Runnable action) {
        TextView button = button(text, iconRes, R.color.primary);
        button.setBackground(withRipple(roundedBackground(R.color.transparent, R.dimen.radius_button)));
        setClickAction(button, action);
        return button;
    }

    /** Makes a button smaller, for buttons that sit beside an input in one row. */
    public void styleCompact(TextView button) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenFloat(R.dimen.text_caption));
        button.setMinHeight(dimenPx(R.dimen.chip_height));
        button.setMinimumHeight(dimenPx(R.dimen.chip_height));
        applyPadding(button, R.dimen.space_12, R.dimen.space_6);
    }

    private TextView button(CharSequence text, int iconRes, int textColorRes) {
        TextView button = createText(text, R.dimen.text_body, textColorRes);
        button.setTypeface(boldTypeface);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinHeight(dimenPx(R.dimen.touch_min));
        button.setMinimumHeight(dimenPx(R.dimen.touch_min));
        applyPadding(button, R.dimen.space_md, R.dimen.space_sm);
        if (iconRes != 0) {
            Drawable icon = ContextCompat.getDrawable(context, iconRes);
            if (icon != null) {
                icon = icon.mutate();
                int size = dimenPx(R.dimen.icon_sm);
                icon.setBounds(0, 0, size, size);
                icon.setTint(color(textColorRes));
                button.setCompoundDrawablesRelative(icon, null, null, null);
                button.setCompoundDrawablePadding(dimenPx(R.dimen.space_xs));
            }
        }
        return button;
    }

    /**
     * A round icon-only button. descRes (0 for none) is read out by screen readers; a null action
     * leaves the click to be set later.
     */
    public ImageView createIconButton(int iconRes, int tintRes, int descRes, Runnable action) {
        ImageView button = new ImageView(context);
        button.setImageResource(iconRes);
        button.setColorFilter(color(tintRes));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dimenPx(R.dimen.space_sm);
        button.setPadding(padding, padding, padding, padding);
        button.setBackground(withRipple(roundedBackground(R.color.transparent, R.dimen.radius_pill)));
        if (descRes != 0) {
            button.setContentDescription(context.getText(descRes));
        }
        if (action != null) {
            setClickAction(button, action);
        }
        return button;
    }

    /** A tinted icon that is sizeDimen square in a LinearLayout (the size travels with the view). */
    public ImageView createIcon(int iconRes, int tintRes, int sizeDimen) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(color(tintRes));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = dimenPx(sizeDimen);
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return icon;
    }

    // ---- inputs, dividers, spacers, progress ----

    public EditText createInput(int hintRes, String text) {
        return createInput(context.getText(hintRes), text);
    }

    /** A single-line text field on a rounded, outlined background. */
    public EditText createInput(CharSequence hint, String text) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setText(text);
        input.setSingleLine(true);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenFloat(R.dimen.text_body));
        input.setTextColor(color(R.color.text_primary));
        input.setHintTextColor(color(R.color.text_muted));
        input.setMinHeight(dimenPx(R.dimen.touch_min));
        input.setBackground(outlinedBackground(R.color.surface_subtle, R.color.outline_soft, R.dimen.radius_control));
        applyPadding(input, R.dimen.space_12, R.dimen.space_10);
        return input;
    }

    /** A hairline (at least 1 px) across the parent's width. */
    public View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(color(R.color.outline_soft));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dimenPx(R.dimen.hairline_height))));
        return divider;
    }

    public View createSpacer(int heightDimen) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimenPx(heightDimen)));
        return spacer;
    }

    /**
     * A pill-shaped bar filled to done / total (clamped to 0..1; a total of 0 or less shows an
     * empty bar). The fill is a weighted child, so it needs no measured width.
     */
    public View createProgressBar(long done, long total) {
        LinearLayout track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setBackground(roundedBackground(R.color.outline_soft, R.dimen.radius_pill));
        track.setWeightSum(1f);
        float fraction = total > 0 ? Math.max(0f, Math.min(1f, (float) done / total)) : 0f;
        View fill = new View(context);
        fill.setBackground(roundedBackground(R.color.primary, R.dimen.radius_pill));
        track.addView(fill, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, fraction));
        track.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Math.max(4, dimenPx(R.dimen.progress_height))));
        return track;
    }

    // ---- clicks ----

    /** Runs action on click and gives the view the press scale and its haptic. */
    public static void setClickAction(View view, Runnable action) {
        view.setOnClickListener(action != null ? v -> action.run() : null);
        view.setOnTouchListener(new PressScaleTouchListener());
    }
}
