package unnamed;

import java.io.IOException;

/**
 * Receives the fields an encoder writes, in order; the encoder's caller supplies it.
 */
public interface EncoderContext {
    EncoderContext add(FieldKey key, Object value) throws IOException;

    EncoderContext addScalar(FieldKey key, double value) throws IOException;
}
