/*
 * Writes an execution record into an encoder context as five named fields: threads, exception,
 * appExitInfo, signal and binaries. The static block builds one shared instance and its field keys
 * once, when the class loads. encode casts both of its arguments, so callers must pass an
 * ExecutionData and an EncoderContext.
 */
package unnamed;

import java.io.IOException;

public final class CrashReportEncoder implements FieldEncoder {
    public static final CrashReportEncoder INSTANCE;
    public static final FieldKey THREADS_KEY;
    public static final FieldKey EXCEPTION_KEY;
    public static final FieldKey APP_EXIT_INFO_KEY;
    public static final FieldKey SIGNAL_KEY;
    public static final FieldKey BINARIES_KEY;

    static {
        INSTANCE = new CrashReportEncoder();
        THREADS_KEY = FieldKey.of("threads");
        EXCEPTION_KEY = FieldKey.of("exception");
        APP_EXIT_INFO_KEY = FieldKey.of("appExitInfo");
        SIGNAL_KEY = FieldKey.of("signal");
        BINARIES_KEY = FieldKey.of("binaries");
    }

    @Override
    public final void encode(Object value, Object context) throws IOException {
        // Both casts run before any add, so an argument of the wrong type throws
        // ClassCastException and writes no part of the record.
        ExecutionData execution = (ExecutionData) value;
        EncoderContext encoderContext = (EncoderContext) context;
        encoderContext.add(THREADS_KEY, execution.threads);
        encoderContext.add(EXCEPTION_KEY, execution.exception);
        encoderContext.add(APP_EXIT_INFO_KEY, execution.appExitInfo);
        encoderContext.add(SIGNAL_KEY, execution.signal);
        encoderContext.add(BINARIES_KEY, execution.binaries);
    }
}
