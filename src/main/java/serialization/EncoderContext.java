package serialization;

/**
 * Where an Encoder writes the fields of the value it encodes.
 */
public interface EncoderContext {
}
