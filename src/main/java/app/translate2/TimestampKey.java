package app.translate2;

import java.util.function.ToLongFunction;

public final class TimestampKey implements ToLongFunction {

    @Override
    public final long applyAsLong(Object obj) {
        // obj must be a HashedBox; anything else throws ClassCastException.
        return ((TranslationPipeline.HashedBox) obj).phash;
    }
}
