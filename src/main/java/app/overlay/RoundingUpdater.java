/*
 * Turns a spring's float value into a whole-pixel X and reports it together with the fixed second
 * coordinate given at construction.
 */
package app.overlay;

/**
 * 把 spring 的浮点值取整后作为像素位置回调。
 */
public final class RoundingUpdater implements MotionController.ValueListener {

    private final MotionController.Target target;
    private final int index;

    public RoundingUpdater(BallPositionListener target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public void onValueChanged(float value) {
        // Math.round rounds halves upward, so 12.5 becomes 13 and -12.5 becomes -12.
        int rounded = Math.round(value);
        ((BallPositionListener) target).onPositionChanged(rounded, index);
    }
}
