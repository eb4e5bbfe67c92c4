/*
 * Builds a navigation shell in one root FrameLayout: a full-size blurred backdrop, a content
 * frame, and a two-item nav bar stacked on top. applyLayout picks a tier from the configuration.
 * It shapes the bar as a floating bottom capsule, or on landscape tablets as a full-height side
 * rail with a divider. populateItems builds the items and stores the selection and listener, so
 * applyLayout can rebuild them when the tier changes. populateItems reads labelIds and iconIds by
 * index for exactly two items.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;

import java.util.function.IntConsumer;

public final class BottomNavLayout {
    /**
     * Index i in labelIds and iconIds describes the same item.
     */
    public static final int[] labelIds = {R.string.nav_home, R.string.nav_settings};
    public static final int[] iconIds = {R.drawable.ic_nav_home, R.drawable.ic_nav_settings};
    public final LayoutHelper factory;
    public final FrameLayout root;
    public final FrameLayout content;
    public final LinearLayout navBar;
    public final LinearLayout itemContainer;
    public final View divider;
    // 1 = phone, 2 = tablet portrait, 3 = tablet landscape (side rail)
    public int layoutTier;
    /**
     * Kept in 0..1 by populateItems and reused when applyLayout rebuilds the items.
     */
    public int selectedIndex;
    public IntConsumer onItemSelected;
    
    public BottomNavLayout(Activity activity, LayoutHelper factory) {
        this.layoutTier = 1;
        this.selectedIndex = 0;
        this.factory = factory;
        final Context context = factory.context;
        (this.root = new FrameLayout(context)).setId(R.id.nav_root);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        // FrameLayout draws children in add order, so the blur layer sits at the back, the content
        // above it, and the nav bar added last floats on top.
        this.root.addView(new BlurFrameLayout(context), layoutParams);
        (this.content = new FrameLayout(context)).setId(R.id.nav_content);
        final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-1, -1);
        this.root.addView(this.content, layoutParams2);
        (this.navBar = this.factory.createColumn()).setId(R.id.nav_bar);
        this.itemContainer = this.factory.createRow();
        (this.divider = this.factory.createDivider()).setVisibility(8);
        this.navBar.addView(this.itemContainer);
        this.navBar.addView(this.divider);
        this.root.addView(this.navBar);
        // onItemSelected is still null here, so this call only shapes the bar; no items exist
        // until populateItems runs.
        this.applyLayout(true, activity.getResources().getConfiguration());
    }
    
    public final void applyLayout(final boolean visible, final Configuration configuration) {
        // A tablet is a screen whose smallestScreenWidthDp is at least 600; orientation 2 is
        // landscape. For example, sw 720 in landscape gives 3, sw 720 in portrait gives 2, and sw
        // 411 gives 1 in either orientation.
        final int layoutTier = (configuration.smallestScreenWidthDp >= 600) ? ((configuration.orientation == 2) ? 3 : 2) : 1;
        // Compared before the field is overwritten, so a rotation that crosses tiers triggers a
        // rebuild at the end.
        final boolean tierChanged = layoutTier != this.layoutTier;
        this.layoutTier = layoutTier;
        // Keeps the divider at least one pixel thick even if the dimension rounds to zero.
        final int max = Math.max(1, this.factory.dimenPx(R.dimen.hairline_height));
        if (layoutTier == 3) {
            final int railWidth = this.factory.dimenPx(R.dimen.tablet_nav_rail_width);
            final LinearLayout navBar = this.navBar;
            // Full-height rail pinned to the start edge (8388611 is Gravity.START).
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(railWidth, -1, 8388611);
            navBar.setLayoutParams(layoutParams);
            // Horizontal, so the item column and the divider sit side by side with the divider on
            // the rail's trailing edge.
            this.navBar.setOrientation(0);
            this.navBar.setMinimumWidth(railWidth);
            this.navBar.setMinimumHeight(0);
            this.navBar.setBackgroundColor(this.factory.color(R.color.glass_nav_bg));
            // The rail drops the capsule's outline clipping and shadow.
            this.navBar.setClipToOutline(false);
            this.navBar.setElevation(0.0f);
            this.divider.setVisibility(0);
            this.divider.setLayoutParams(new LinearLayout.LayoutParams(max, -1));
            this.itemContainer.setOrientation(1);
            this.itemContainer.setGravity(17);
            this.itemContainer.setPadding(this.factory.dimenPx(R.dimen.space_xs), 0, this.factory.dimenPx(R.dimen.space_xs), 0);
            // Zero width with weight 1 lets the item column take all the rail width left after the
            // divider.
            this.itemContainer.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
        else {
            final int capsuleHeight = this.factory.dimenPx(R.dimen.nav_capsule_height);
            // Wrap-content width at capsule height, centred at the bottom (81 is BOTTOM |
            // CENTER_HORIZONTAL).
            final FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, capsuleHeight, 81);
            layoutParams2.bottomMargin = this.factory.dimenPx(R.dimen.nav_capsule_bottom_margin);
            this.navBar.setLayoutParams(layoutParams2);
            this.navBar.setOrientation(0);
            this.navBar.setMinimumWidth(this.factory.dimenPx(R.dimen.nav_capsule_min_width));
            this.navBar.setMinimumHeight(capsuleHeight);
            this.navBar.setBackground(this.factory.roundedBackground(R.color.glass_nav_bg, R.dimen.radius_pill));
            // Outline radius and elevation match the pill background, so the shadow follows the
            // rounded shape.
            this.factory.applyRadius(this.navBar, R.dimen.radius_pill);
            this.factory.applyElevation(this.navBar, R.dimen.elevation_floating);
            this.divider.setVisibility(8);
            final int padding = this.factory.dimenPx(R.dimen.space_6);
            this.itemContainer.setOrientation(0);
            this.itemContainer.setGravity(17);
            this.itemContainer.setPadding(padding, padding, padding, padding);
            this.itemContainer.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
        }
        // GONE removes the bar from layout but keeps its items.
        this.navBar.setVisibility(visible ? 0 : 8);
        // Rebuilds only when a listener is known and either the tier changed, since rail and
        // capsule items differ in shape, or no items exist yet. Otherwise the existing items are
        // left as they are.
        if (this.onItemSelected != null && (tierChanged || this.itemContainer.getChildCount() == 0)) {
            this.populateItems(this.selectedIndex, this.onItemSelected);
        }
    }
    
    public final void populateItems(final int index, final IntConsumer listener) {
        // Clamped to the two items; for example, 5 becomes 1 and -3 becomes 0.
        this.selectedIndex = Math.max(0, Math.min(1, index));
        // Stored so applyLayout can rebuild the items with the same listener after a tier change.
        this.onItemSelected = listener;
        // Clears the old items first, so repeated calls never stack duplicates.
        this.itemContainer.removeAllViews();
        // Tiers 1 and 2 share the capsule item style; only tier 3 builds rail items.
        final boolean rail = this.layoutTier == 3;
        final int iconSize = this.factory.dimenPx(R.dimen.nav_icon_size);
        final int pillHeight = this.factory.dimenPx(R.dimen.nav_pill_height);
        for (int i = 0; i < 2; ++i) {
            final boolean selected = i == this.selectedIndex;
            final LayoutHelper factory = this.factory;
            final Context context = factory.context;
            if (rail) {
                // Rail items stack the icon over a caption-sized label and fill the rail width.
                final LinearLayout item = factory.createColumn();
                item.setGravity(17);
                this.factory.applyPadding(item, R.dimen.space_xs, R.dimen.space_sm);
                int pillColor;
                if (selected) {
                    pillColor = R.color.nav_active_pill;
                }
                else {
                    pillColor = R.color.transparent;
                }
                // Unselected items get a transparent rounded background, so the ripple still has a
                // rounded shape.
                item.setBackground(this.factory.withRipple(this.factory.roundedBackground(pillColor, R.dimen.radius_control)));
                int iconColor;
                if (selected) {
                    iconColor = R.color.primary;
                }
                else {
                    iconColor = R.color.text_secondary;
                }
                item.addView(this.factory.createIcon(BottomNavLayout.iconIds[i], iconColor, R.dimen.nav_icon_size), new LinearLayout.LayoutParams(iconSize, iconSize));
                final TextView label = this.factory.createText(context.getString(BottomNavLayout.labelIds[i]), R.dimen.text_caption, selected ? R.color.primary : R.color.text_secondary);
                label.setTypeface(selected ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface);
                label.setSingleLine(true);
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.topMargin = this.factory.dimenPx(R.dimen.space_xs);
                item.addView(label, layoutParams);
                // Each item passes its own index i and the listener to IntConsumerRunnable.
                LayoutHelper.setClickAction(item, new IntConsumerRunnable(i, 0, listener));
                final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams2.topMargin = this.factory.dimenPx(R.dimen.space_xs);
                layoutParams2.bottomMargin = this.factory.dimenPx(R.dimen.space_xs);
                this.itemContainer.addView(item, layoutParams2);
            }
            else {
                // Capsule items put the icon and label side by side in a pill at least
                // nav_pill_width wide.
                final LinearLayout pill = factory.createRow();
                pill.setGravity(17);
                pill.setMinimumWidth(this.factory.dimenPx(R.dimen.nav_pill_width));
                pill.setMinimumHeight(pillHeight);
                this.factory.applyPadding(pill, R.dimen.space_md, R.dimen.space_6);
                int pillColor;
                if (selected) {
                    pillColor = R.color.nav_active_pill;
                }
                else {
                    pillColor = R.color.transparent;
                }
                pill.setBackground(this.factory.withRipple(this.factory.roundedBackground(pillColor, R.dimen.radius_pill)));
                int iconColor;
                if (selected) {
                    iconColor = R.color.primary;
                }
                else {
                    iconColor = R.color.text_secondary;
                }
                final ImageView icon = this.factory.createIcon(BottomNavLayout.iconIds[i], iconColor, R.dimen.nav_icon_size);
                final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(iconSize, iconSize);
                layoutParams3.rightMargin = this.factory.dimenPx(R.dimen.space_6);
                pill.addView(icon, layoutParams3);
                final TextView label2 = this.factory.createText(context.getString(BottomNavLayout.labelIds[i]), R.dimen.text_body, selected ? R.color.primary : R.color.text_secondary);
                label2.setTypeface(selected ? LayoutHelper.boldTypeface : LayoutHelper.regularTypeface);
                label2.setSingleLine(true);
                label2.setMaxLines(1);
                // Long labels end in an ellipsis, so the pill stays on one line.
                label2.setEllipsize(TextUtils.TruncateAt.END);
                pill.addView(label2, new LinearLayout.LayoutParams(-2, -2));
                LayoutHelper.setClickAction(pill, new IntConsumerRunnable(i, 1, listener));
                final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, pillHeight);
                // The gap goes only between pills, never before the first one.
                if (i > 0) {
                    layoutParams4.leftMargin = this.factory.dimenPx(R.dimen.space_xs);
                }
                this.itemContainer.addView(pill, layoutParams4);
            }
        }
    }
}
