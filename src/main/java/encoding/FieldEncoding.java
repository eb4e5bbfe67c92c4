package encoding;

/**
 * How a schema field's integers go on the wire.
 */
public enum FieldEncoding {
    DEFAULT
}
