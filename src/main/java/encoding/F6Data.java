package encoding;

/**
 * The logging record that F6Encoder writes; the encoder reads none of its fields.
 */
public final class F6Data {
}
