/*
 * Sends debug and warning messages to Log.d and Log.w under one fixed tag; DEFAULT is a shared
 * instance for callers that need no other tag.
 */
package unnamed;

import android.util.Log;

/**
 * Logs crash-report steps under one tag.
 */
public final class CrashLogger {
    public static final CrashLogger DEFAULT = new CrashLogger("FirebaseCrashlytics");

    public final String tag;

    public CrashLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void warn(String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
