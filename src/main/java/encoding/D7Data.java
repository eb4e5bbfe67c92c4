package encoding;

/**
 * The logging record that D7Encoder writes; the encoder reads none of its fields.
 */
public final class D7Data {
}
