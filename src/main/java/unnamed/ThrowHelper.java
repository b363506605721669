/*
 * Collects static helpers that always throw, most of them building the message by appending their
 * arguments to a prefix. The class also implements several unrelated callback interfaces and
 * chooses its behaviour from the int type given at construction. As a task continuation it logs
 * and deletes a crash report file once the report is enqueued. As a database function it reads the
 * transport contexts that have pending events. As an extractors factory it returns Media3
 * extractors, and as a registrar factory it creates a component from a Firebase transport
 * registrar.
 */
package unnamed;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.database.DatabaseIOException;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.datatransport.TransportRegistrar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public final class ThrowHelper implements ExtractorsFactory, TaskContinuation, DatabaseFunction, OnFailureListener, ListenerSet.Event, DeferredHandler, RegistrarFactory, TransportCallback {

    /**
     * Shared instances with types 17 to 21; the type is the only thing that differs between them.
     */
    public final static ThrowHelper PSEUDO_EXTRACTOR = new ThrowHelper(17);

    public final static ThrowHelper TS_EXTRACTOR = new ThrowHelper(18);

    public final static ThrowHelper WAV_EXTRACTOR = new ThrowHelper(19);

    public final static ThrowHelper MP4_EXTRACTOR = new ThrowHelper(20);

    public final static ThrowHelper AAC_EXTRACTOR = new ThrowHelper(21);

    public final int type;

    public ThrowHelper(FactoryConfig config) {
        type = 8;
    }

    public ThrowHelper(int type) {
        this.type = type;
    }

    public static void throwIllegalArgument() {
        throw new IllegalArgumentException();
    }

    public static void throwDatabaseIOException(SQLException exception) throws DatabaseIOException {
        throw new DatabaseIOException(exception);
    }

    public static void throwIllegalArgumentFor(Object value) {
        // The exception message is the value's toString text.
        throw new IllegalArgumentException(value.toString());
    }

    public static void throwIllegalStateWithCause(Object first, Object second, Object third, Throwable cause) {
        // String concatenation joins the three values, so a null one appears as the text null.
        throw new IllegalStateException("" + first + second + third, cause);
    }

    public static void throwWithMessage(Object first, Object second, String prefix) {
        // The message is the prefix, then first, then second. Example: prefix "bad " with 1 and 2
        // gives "bad 12".
        throw new ValidationException(new StringBuilder(prefix).append(first).append(second).toString());
    }

    public static void throwIllegalArgumentWithMessage(Object value, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwIllegalStateWithMessage(String prefix, Object first, Object second, Object third) {
        // Appends all three values after the prefix in order, with no separators.
        throw new IllegalStateException(new StringBuilder(prefix).append(first).append(second).append(third).toString());
    }

    public static void throwRuntimeWithCause(String prefix, Object value, Throwable cause) {
        // Keeps the cause and builds the message from the prefix and value.
        throw new RuntimeException(new StringBuilder(prefix).append(value).toString(), cause);
    }

    public static void throwRuntime(Throwable cause) {
        throw new RuntimeException(cause);
    }

    public static void throwIllegalState() {
        throw new IllegalStateException();
    }

    public static void throwIllegalArgumentWithParts(Object first, Object second, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(first).append(second).toString());
    }

    public static void throwIOWithMessage(Object value, String prefix) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwIllegalStateFromCause(Throwable cause) {
        throw new IllegalStateException(cause);
    }

    @Override
    public Object then(PendingTask task) {
        boolean result;
        done: {
            // Returns true whenever the task succeeded, even if the report file could not be
            // deleted, and false only when enqueueing failed. The file is deleted only after a
            // successful enqueue.
            if (task.isSuccessful()) {
                QueuedReport report = (QueuedReport) task.getResult();
                CrashLogger logger = CrashLogger.DEFAULT;
                logger.debug("Crashlytics report successfully enqueued to DataTransport: " + report.reportId);
                File reportFile = report.reportFile;
                // The delete result only chooses which log line is written.
                result = reportFile.delete();
                if (result) {
                    logger.debug("Deleted report file: " + reportFile.getPath());
                    result = true;
                    break done;
                }

                logger.warn("Crashlytics could not delete report file: " + reportFile.getPath(), null);
                result = true;
            } else {
                Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.getException());
                result = false;
            }
        }

        return result;
    }

    @Override
    public Object apply(Object database) {
        // The join on context_id keeps only contexts with at least one event, and distinct lists
        // each of them once. Columns 1 to 3 are read below as backend name, priority and extras.
        Cursor cursor = ((SQLiteDatabase) database).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        Object result;
        try {
            ArrayList contexts = new ArrayList();

            while (cursor.moveToNext()) {
                TransportContext.Builder builder = TransportContext.builder();
                builder.setBackendName(cursor.getString(1));
                // Maps the stored int back to a priority value.
                builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
                String encodedExtras = cursor.getString(3);
                byte[] extras;
                // A null extras column stays null; anything else is decoded as Base64 with the
                // default alphabet.
                if (encodedExtras == null) {
                    extras = null;
                } else {
                    extras = Base64.decode(encodedExtras, Base64.DEFAULT);
                }

                builder.setExtras(extras);
                contexts.add(builder.build());
            }

            result = contexts;
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }

        return result;
    }

    @Override
    public void onFailure(Exception exception) {
    }

    @Override
    public void handle(ValueProvider provider) {
        provider.get().getClass();
        throw new ClassCastException();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map responseHeaders) {
        Extractor[] ret;
        // Type 0 gives the PS extractors, type 26 the TS extractors, and any other type the WAV
        // extractors. The URI and headers are not read.
        switch (type) {
            case 0:
                ret = PsExtractor.FACTORY.createExtractors();
                break;
            case 26:
                ret = TsExtractor.FACTORY.createExtractors();
                break;
            default:
                ret = WavExtractor.FACTORY.createExtractors();
        }

        return ret;
    }

    @Override
    public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int sampleDependenciesFlags) {
        // Experimental and subtitle settings are ignored, and this factory is returned for
        // chaining.
        return this;
    }

    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean value) {
        return this;
    }

    @Override
    public void invoke(Object listener) {
        // Casts each listener and tells it the first frame was rendered.
        Player.Listener playerListener = (Player.Listener) listener;
        playerListener.onRenderedFirstFrame();
    }

    @Override
    public Extractor[] createExtractors() {
        Extractor[] ret;
        // Chooses extractors by type the same way as the URI overload.
        switch (type) {
            case 0:
                ret = PsExtractor.FACTORY.createExtractors();
                break;
            case 26:
                ret = TsExtractor.FACTORY.createExtractors();
                break;
            default:
                ret = WavExtractor.FACTORY.createExtractors();
        }

        return ret;
    }

    /**
     * Type 23 uses the registrar's third factory and type 24 its second; any other type uses the first.
     */
    @Override
    public Object create(ComponentContainer container) {
        Object obj;
        switch (type) {
            case 23:
                // Each call creates a new registrar and uses only the factory of the indexed
                // component.
                obj = new TransportRegistrar().getComponents().get(2).getFactory().create(container);
                break;
            case 24:
                obj = new TransportRegistrar().getComponents().get(1).getFactory().create(container);
                break;
            default:
                obj = new TransportRegistrar().getComponents().get(0).getFactory().create(container);
        }

        return obj;
    }

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        return this;
    }
}
