package encoding;

/**
 * The logging record that G6Encoder writes; the encoder reads none of its fields.
 */
public final class G6Data {
}
