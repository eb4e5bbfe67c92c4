package encoding;

/**
 * The logging record that VEncoder writes; the encoder reads none of its fields.
 */
public final class VData {
}
