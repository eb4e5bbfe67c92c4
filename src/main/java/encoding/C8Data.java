package encoding;

/**
 * The logging record that C8Encoder writes; the encoder reads none of its fields.
 */
public final class C8Data {
}
