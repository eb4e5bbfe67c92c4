package app.ui;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The vertical scroll container LayoutHelper.wrapScroll puts around page content. A page's loading
 * placeholders get the same container, so inside a shimmer (ShimmerViews.createShimmer) they sit
 * in the same frame as the content that replaces them.
 */
public final class SkeletonView extends ScrollView {
    public SkeletonView(Context context) {
        super(context);
        // Short content still fills the viewport, so pages can push views to the bottom.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
    }
}
