package encoding;

/**
 * The logging record that B9Encoder writes; the encoder reads none of its fields.
 */
public final class B9Data {
}
