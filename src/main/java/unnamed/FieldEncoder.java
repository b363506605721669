package unnamed;

import java.io.IOException;

/**
 * Writes the fields of value into context, an EncoderContext.
 */
public interface FieldEncoder {
    void encode(Object value, Object context) throws IOException;
}
