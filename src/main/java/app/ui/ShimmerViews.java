/*
 * Builds loading skeleton views. One method wraps a skeleton in a left-to-right shimmer and starts
 * it; the other makes a plain rounded block in the shimmer base colour.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

import com.velvevex.R;

public final class ShimmerViews {
    public static ShimmerFrameLayout createShimmer(LayoutHelper ctx, SkeletonView content) {
        ShimmerFrameLayout shimmer = new ShimmerFrameLayout(ctx.context);
        Shimmer.ColorHighlightBuilder builder = new Shimmer.ColorHighlightBuilder().setDuration(1100L);
        int baseColor = ctx.color(R.color.shimmer_base);
        // color base sin tocar el canal alfa existente
        builder.setBaseColor(baseColor);
        int highlightColor = ctx.color(R.color.shimmer_highlight);
        builder.setHighlightColor(highlightColor);
        // Base alpha 0.75, highlight alpha 0.95 and dropoff 0.55 set how strong and how wide the
        // highlight band is over an 1100 ms sweep.
        Shimmer.ColorHighlightBuilder configured = builder.setBaseAlpha(0.75f).setHighlightAlpha(0.95f).setDropoff(0.55f);
        configured.setDirection(Shimmer.Direction.LEFT_TO_RIGHT);
        shimmer.setShimmer(configured.build());
        shimmer.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // Starts the animation only if it has not started yet and the layout draws the shimmer.
        shimmer.startShimmer();
        return shimmer;
    }

    /**
     * No size is set here, so the caller's layout params decide the placeholder's dimensions.
     */
    public static View createPlaceholder(LayoutHelper ctx) {
        View view = new View(ctx.context);
        android.graphics.drawable.GradientDrawable background = ctx.roundedBackground(R.color.shimmer_base, R.dimen.radius_card);
        view.setBackground(background);
        return view;
    }
}
