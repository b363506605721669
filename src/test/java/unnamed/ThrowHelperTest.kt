/*
 * Checks a class whose constructor takes an integer that picks the role an instance plays:
 * extractor factory, task continuation, database reader, player-event callback or component
 * factory. It also checks static helpers that throw with built messages. Each test builds fresh
 * instances, and the database test creates and fills its own in-memory SQLite tables.
 */
package unnamed

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.media3.common.Player
import androidx.media3.extractor.ts.PsExtractor
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.extractor.wav.WavExtractor
import com.google.android.datatransport.Priority
import com.google.android.datatransport.TransportFactory
import com.google.android.datatransport.runtime.TransportContext
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.Qualified
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThrowHelperTest {
    @Test
    fun throwHelpersBuildTheirMessages() {
        // The message is the prefix followed by both numbers: "bad " + 1 + 2 gives "bad 12".
        assertEquals("bad 12", assertThrows(ValidationException::class.java) { ThrowHelper.throwWithMessage(1, 2, "bad ") }.message)
        // The leading null shows up as the text "null" while the trailing null adds nothing,
        // giving "nullab".
        assertEquals("nullab", assertThrows(IllegalStateException::class.java) { ThrowHelper.throwIllegalStateWithCause(null, "a", "b", null) }.message)
    }

    @Test
    fun extractorsChosenByType() {
        // Selector 0 gives a single PS extractor, 26 a single TS extractor even with a URI and
        // header map, and the WAV constant a single WAV extractor.
        assertTrue(ThrowHelper(0).createExtractors().single() is PsExtractor)
        assertTrue(ThrowHelper(26).createExtractors(android.net.Uri.EMPTY, emptyMap<String, List<String>>()).single() is TsExtractor)
        assertTrue(ThrowHelper.WAV_EXTRACTOR.createExtractors().single() is WavExtractor)
    }

    /**
     * A finished task that either succeeded with a result or failed with an exception.
     */
    private fun task(success: Boolean, result: Any?) = object : PendingTask {
        override fun isSuccessful() = success
        override fun getResult() = result
        override fun getException() = if (success) null else Exception("not enqueued")
    }

    @Test
    fun enqueueContinuationDeletesTheReportOnSuccess() {
        val file = File.createTempFile("report", ".json")
        // On success with a queued report, the continuation returns true and deletes the report's
        // file.
        assertEquals(true, ThrowHelper(1).then(task(true, QueuedReport("r1", file))))
        assertFalse(file.exists())
        // Running again after the file is gone still returns true; a failed task returns false.
        assertEquals(true, ThrowHelper(1).then(task(true, QueuedReport("r2", file))))
        assertEquals(false, ThrowHelper(1).then(task(false, null)))
    }

    @Test
    fun transportContextsWithEventsFromARealDatabase() {
        // A null path gives an in-memory database.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER)")
        // Extras are stored as Base64 text and come back as the bytes 1, 2, 3.
        val extras = Base64.encodeToString(byteArrayOf(1, 2, 3), 0)
        listOf(Triple(1L, "cct", extras), Triple(2L, "idle", null)).forEach { (id, name, extra) ->
            db.insert("transport_contexts", null, ContentValues().apply { put("_id", id); put("backend_name", name); put("priority", 2); put("extras", extra) })
        }
        // Both events belong to context 1 and context 2 has none, so only the "cct" context comes
        // back.
        repeat(2) { db.insert("events", null, ContentValues().apply { put("context_id", 1) }) }
        val contexts = ThrowHelper(1).apply(db) as List<*>
        val context = contexts.single() as TransportContext
        assertEquals("cct", context.backendName)
        // The stored priority 2 reads back as Priority.HIGHEST.
        assertEquals(Priority.HIGHEST, context.priority)
        assertArrayEquals(byteArrayOf(1, 2, 3), context.extras)
    }

    @Test
    fun firstFrameEventReachesTheListener() {
        var frames = 0
        // Selector 3 sends onRenderedFirstFrame to the listener exactly once.
        ThrowHelper(3).invoke(object : Player.Listener { override fun onRenderedFirstFrame() { frames++ } })
        assertEquals(1, frames)
    }

    @Test
    fun registrarFactoryMakesATransportFactory() {
        // getProvider gives the application for any type and the other lookups throw, so a passing
        // run shows that create for 23, 24 and 25 needs only providers.
        val container = object : ComponentContainer {
            @Suppress("UNCHECKED_CAST")
            override fun <T> getProvider(qualified: Qualified<T>) = Provider { RuntimeEnvironment.getApplication() as T }
            override fun <T> getDeferred(qualified: Qualified<T>): Deferred<T> = throw UnsupportedOperationException()
            override fun <T> setOfProvider(qualified: Qualified<T>): Provider<Set<T>> = throw UnsupportedOperationException()
        }
        listOf(23, 24, 25).forEach { assertTrue(ThrowHelper(it).create(container) is TransportFactory) }
    }
}
