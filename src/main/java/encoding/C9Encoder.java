/*
 * Holds a singleton encoder for C9Data and registers a Record schema once, in its static
 * initializer. Field 1 comes from the innermost FieldSpec, and each outer Schemas.with call
 * appends the next field number with FieldEncoding.DEFAULT.
 */
package encoding;

import schema.Schemas;
import serialization.Encoder;
import serialization.EncoderContext;

public final class C9Encoder implements Encoder {
    public static final C9Encoder INSTANCE;

    static {
        // The singleton is assigned before registration runs.
        INSTANCE = new C9Encoder();
        // Describes fields 1 to 3.
        Schemas.register(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, new FieldSpec(1, FieldEncoding.DEFAULT)), 2, FieldEncoding.DEFAULT)), 3, FieldEncoding.DEFAULT)));
    }

    @Override // serialization.Encoder
    public final void encode(Object obj, Object obj2) {
        C9Data data = (C9Data) obj;
        EncoderContext context = (EncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
