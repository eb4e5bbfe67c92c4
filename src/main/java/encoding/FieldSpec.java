package encoding;

/**
 * One field of an encoder's schema: its protobuf tag and how its integers are encoded.
 */
public final class FieldSpec {
    public final int fieldNumber;
    public final FieldEncoding encoding;

    public FieldSpec(int fieldNumber, FieldEncoding encoding) {
        this.fieldNumber = fieldNumber;
        this.encoding = encoding;
    }
}
