/*
 * Holds a singleton encoder for D7Data and registers a Record schema when the class initializes.
 * The nested calls start from a FieldSpec for field 1, and each Schemas.with layer adds one more
 * field number with FieldEncoding.DEFAULT.
 */
package encoding;

import schema.Schemas;
import serialization.Encoder;
import serialization.EncoderContext;

public final class D7Encoder implements Encoder {
    public static final D7Encoder INSTANCE;

    static {
        // INSTANCE exists before registration, so a failure in Schemas.register still stops class
        // initialization.
        INSTANCE = new D7Encoder();
        // Describes fields 1 to 4.
        Schemas.register(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, new FieldSpec(1, FieldEncoding.DEFAULT)), 2, FieldEncoding.DEFAULT)), 3, FieldEncoding.DEFAULT)), 4, FieldEncoding.DEFAULT)));
    }

    @Override // serialization.Encoder
    public final void encode(Object obj, Object obj2) {
        D7Data data = (D7Data) obj;
        EncoderContext context = (EncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
