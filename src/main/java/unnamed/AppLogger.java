package unnamed;

import android.util.Log;

/**
 * The app's error logger: prefix and message are joined into one line, logged under tag with the
 * throwable's stack trace.
 */
public final class AppLogger {
    private AppLogger() {
    }

    public static void logError(String prefix, String message, String tag, Throwable throwable) {
        Log.e(tag, prefix + message, throwable);
    }
}
