/*
 * Returns a DetectedBox's rect top when axis is 0 and its rect left for any other axis, as a
 * double key; non-DetectedBox input throws ClassCastException.
 */
package app.translate2;

import com.velvevex.core.DetectedBox;

import java.util.function.ToDoubleFunction;

public final class AxisExtractor implements ToDoubleFunction {
    public final int axis;

    public AxisExtractor(int i) {
        this.axis = i;
    }

    @Override
    public final double applyAsDouble(Object obj) {
        switch (this.axis) {
            case 0:
                return ((DetectedBox) obj).rect.top;
            default:
                return ((DetectedBox) obj).rect.left;
        }
    }
}
