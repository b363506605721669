/*
 * Writes a data collection status into an encoder context as a performance part, a crashlytics
 * part and a session sampling rate. It uses one shared instance and three field keys that are
 * built when the class loads. Both arguments are cast, so callers must pass a DataCollectionStatus
 * and an EncoderContext.
 */
package unnamed;

import java.io.IOException;

/**
 * Encoder for the performance, crashlytics and session sampling rate fields.
 */
public final class PerformanceEncoder implements FieldEncoder {

    public static final PerformanceEncoder INSTANCE = new PerformanceEncoder();

    public static final FieldKey PERFORMANCE_KEY = FieldKey.of("performance");
    public static final FieldKey CRASHLYTICS_KEY = FieldKey.of("crashlytics");
    public static final FieldKey SESSION_SAMPLING_RATE_KEY = FieldKey.of("sessionSamplingRate");

    @Override
    public final void encode(Object value, Object context) throws IOException {
        DataCollectionStatus status = (DataCollectionStatus) value;
        EncoderContext encoderContext = (EncoderContext) context;
        encoderContext.add(PERFORMANCE_KEY,
                status.performance);
        encoderContext.add(CRASHLYTICS_KEY,
                status.crashlytics);
        // The sampling rate is written through addScalar, while the two parts above go through
        // add.
        encoderContext.addScalar(
                SESSION_SAMPLING_RATE_KEY,
                status.sessionSamplingRate
        );
    }
}
