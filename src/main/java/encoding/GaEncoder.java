/*
 * Holds a singleton encoder for GaData and registers a Record schema once, at class
 * initialization. The innermost FieldSpec is field 1, and every Schemas.with around it adds the
 * next field number with FieldEncoding.DEFAULT.
 */
package encoding;

import schema.Schemas;
import serialization.Encoder;
import serialization.EncoderContext;

public final class GaEncoder implements Encoder {
    public static final GaEncoder INSTANCE;

    static {
        // INSTANCE is set first, then the schema is registered.
        INSTANCE = new GaEncoder();
        // Describes fields 1 to 3.
        Schemas.register(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, new FieldSpec(1, FieldEncoding.DEFAULT)), 2, FieldEncoding.DEFAULT)), 3, FieldEncoding.DEFAULT)));
    }

    @Override // serialization.Encoder
    public final void encode(Object obj, Object obj2) {
        GaData data = (GaData) obj;
        EncoderContext context = (EncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
