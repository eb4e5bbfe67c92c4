/*
 * Holds a singleton encoder for VData and registers a Record schema in its static initializer. A
 * FieldSpec defines field 1, and each outer Schemas.with adds the following field number, all with
 * FieldEncoding.DEFAULT.
 */
package encoding;

import schema.Schemas;
import serialization.Encoder;
import serialization.EncoderContext;

public final class VEncoder implements Encoder {
    public static final VEncoder INSTANCE;

    static {
        // The singleton is created before registration.
        INSTANCE = new VEncoder();
        // Describes fields 1 to 3.
        Schemas.register(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, Schemas.with(Schemas.of(Record.class, new FieldSpec(1, FieldEncoding.DEFAULT)), 2, FieldEncoding.DEFAULT)), 3, FieldEncoding.DEFAULT)));
    }

    @Override // serialization.Encoder
    public final void encode(Object obj, Object obj2) {
        VData data = (VData) obj;
        EncoderContext context = (EncoderContext) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
