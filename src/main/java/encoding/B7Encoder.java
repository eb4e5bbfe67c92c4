/*
 * Holds a singleton encoder for B7Data. When the class initializes, it registers a Record schema
 * made of a single FieldSpec that uses FieldEncoding.DEFAULT.
 */
package encoding;

import schema.Schemas;
import serialization.Encoder;
import serialization.EncoderContext;

public final class B7Encoder implements Encoder {
    public static final B7Encoder INSTANCE;

    static {
        // INSTANCE is assigned before registration runs, so it is already set while
        // Schemas.register executes.
        INSTANCE = new B7Encoder();
        // Describes field 1.
        Schemas.register(Schemas.of(Record.class, new FieldSpec(1, FieldEncoding.DEFAULT)));
    }

    @Override // serialization.Encoder
    public final void encode(Object obj, Object obj2) {
        B7Data data = (B7Data) obj;
        EncoderContext context = (EncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
