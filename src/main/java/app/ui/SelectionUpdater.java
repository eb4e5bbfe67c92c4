/*
 * Repaints one selectable row from its entry in a shared boolean array. A selected row gets the
 * container colour, primary bold text and a visible icon. An unselected row gets a transparent
 * background, regular primary-text colour and a hidden icon. DialogRunnable's second constructor
 * flips the entry and then runs this, so the row reflects the toggled value.
 */
package app.ui;

import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;

public final class SelectionUpdater implements Runnable {
    public final boolean[] selected;
    public final int position;
    public final LinearLayout container;
    public final LayoutHelper helper;
    public final TextView label;
    public final ImageView icon;

    public SelectionUpdater(boolean[] selected,
                            int position,
                            LinearLayout container,
                            LayoutHelper helper,
                            TextView label,
                            ImageView icon) {
        this.selected = selected;
        this.position = position;
        this.container = container;
        this.helper = helper;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public void run() {
        // position must be a valid index of selected. The row reads its state from the array
        // rather than keeping its own copy.
        boolean isSelected = this.selected[this.position];
        int bg = isSelected ? R.color.primary_container : R.color.transparent;

        // The background is rebuilt on every run, with the same small corner radius in both
        // states, so the ripple keeps working after each toggle.
        android.graphics.drawable.GradientDrawable base = this.helper.roundedBackground(bg, R.dimen.radius_xs);
        RippleDrawable background = this.helper.withRipple(base);
        this.container.setBackground(background);

        int textColor = isSelected ? R.color.primary : R.color.text_primary;
        this.label.setTextColor(this.helper.color(textColor));

        android.graphics.Typeface typeface = isSelected ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface;
        this.label.setTypeface(typeface);

        // INVISIBLE rather than GONE keeps the icon's layout space, so the label does not shift
        // when selection changes.
        int iconVisibility = isSelected ? View.VISIBLE : View.INVISIBLE;
        this.icon.setVisibility(iconVisibility);
    }
}
