package encoding;

/**
 * The logging record that UEncoder writes; the encoder reads none of its fields.
 */
public final class UData {
}
