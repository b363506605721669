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
    public final void encode(Object object, Object object2) throws IOException {
        DataCollectionStatus staticSessionData = (DataCollectionStatus) object;
        EncoderContext objectEncoderContext = (EncoderContext) object2;
        objectEncoderContext.add(PERFORMANCE_KEY,
                staticSessionData.performance);
        objectEncoderContext.add(CRASHLYTICS_KEY,
                staticSessionData.crashlytics);
        // The sampling rate is written as a scalar, while the two status objects above are written
        // with add.
        objectEncoderContext.addScalar(
                SESSION_SAMPLING_RATE_KEY,
                staticSessionData.sessionSamplingRate
        );
    }
}
