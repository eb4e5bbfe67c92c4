package encoding;

/**
 * The logging record that B7Encoder writes; the encoder reads none of its fields.
 */
public final class B7Data {
}
