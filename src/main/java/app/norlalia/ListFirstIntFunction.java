/*
 * Reads the first Integer of a list as an int, used to order index groups.
 */
package app.norlalia;

import java.util.List;
import java.util.function.ToIntFunction;

public final class ListFirstIntFunction implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        return ((Integer) ((List) obj).get(0)).intValue();
    }
}
