package res;

/**
 * Styleable attribute arrays for the app's own layout params, read with obtainStyledAttributes.
 */
public final class LayoutAttrs {
    /** GravityLayouts.GravityLayoutParams: index 0 is the child's gravity. */
    public static final int[] gravityLayout = {android.R.attr.layout_gravity};

    private LayoutAttrs() {}
}
