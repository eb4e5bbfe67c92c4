package encoding;

/**
 * The logging record that C9Encoder writes; the encoder reads none of its fields.
 */
public final class C9Data {
}
