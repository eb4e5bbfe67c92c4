/*
 * Holds a singleton encoder for B8Data and registers a Record schema when the class initializes.
 * The innermost FieldSpec defines field 1, and each enclosing Schemas.with call adds the next
 * field number on top of the schema built so far, all using FieldEncoding.DEFAULT.
 */
package encoding;

import schema.Schemas;
import serialization.Encoder;
import serialization.EncoderContext;

public final class B8Encoder implements Encoder {
    public static final B8Encoder INSTANCE;

    static {
        // INSTANCE is assigned before the schema is registered. If registration throws, class
        // initialization fails and this encoder class cannot be used afterwards.
        INSTANCE = new B8Encoder();
        // Describes fields 1 to 6.
        Schemas.register(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, new FieldSpec(1, FieldEncoding.DEFAULT)), 2, FieldEncoding.DEFAULT)), 3, FieldEncoding.DEFAULT)), 4, FieldEncoding.DEFAULT)), 5, FieldEncoding.DEFAULT)), 6, FieldEncoding.DEFAULT)));
    }

    @Override // serialization.Encoder
    public final void encode(Object obj, Object obj2) {
        B8Data data = (B8Data) obj;
        EncoderContext context = (EncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
