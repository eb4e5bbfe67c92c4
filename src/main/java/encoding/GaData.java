package encoding;

/**
 * The logging record that GaEncoder writes; the encoder reads none of its fields.
 */
public final class GaData {
}
