package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.velvevex.R;

/**
 * Factories for loading placeholders shown while real content is pending.
 */
public final class ShimmerViews {
    public static w0.c createShimmer(StyledViewFactory ctx, SkeletonView content) {
        w0.c shimmer = new w0.c(ctx.context);
        w0.a_2.b_2 builder = (w0.a_2.c) new w0.a_2.c().e(1100L);
        int baseColor = ctx.color(R.color.shimmer_base);
        w0.a_2 shimmerParams = builder.a;
        // color base sin tocar el canal alfa existente
        shimmerParams.e = baseColor & 0xffffff | shimmerParams.e & ~0xffffff;
        int highlightColor = ctx.color(R.color.shimmer_highlight);
        builder.a.d = highlightColor;
        w0.a_2.b_2 configured = (w0.a_2.c) ((w0.a_2.c) ((w0.a_2.c) builder.c(0.75f)).f(0.95f)).d(0.55f);
        configured.a.c = 0;
        shimmer.a(configured.a());
        shimmer.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        w0.b_2 shimmerDrawable = shimmer.b;
        ValueAnimator animator = shimmerDrawable.e;
        // Starts the animator only if it exists, has not started yet, and the drawable has a host
        // callback.
        if (animator != null && !animator.isStarted() && shimmerDrawable.getCallback() != null) {
            shimmerDrawable.e.start();
        }
        return shimmer;
    }

    /**
     * A static rounded block in the shimmer base colour with no animation of its own.
     */
    public static View createPlaceholder(StyledViewFactory ctx) {
        View view = new View(ctx.context);
        android.graphics.drawable.GradientDrawable background = ctx.roundedDrawable(R.color.shimmer_base, R.dimen.radius_card);
        view.setBackground(background);
        return view;
    }
}
