package encoding;

/**
 * The logging record that B8Encoder writes; the encoder reads none of its fields.
 */
public final class B8Data {
}
