/*
 * Checks several data helpers: two encoders writing fields into a recording context, equality,
 * hashing and builder copies for event and process records, a tag updater that keeps a bounded,
 * de-duplicated tag history in preferences, and motion specs read from an animator resource or
 * built from animators. Robolectric supplies the Android context, resources and View that the
 * motion spec test needs. Each test builds its own store, preferences and objects.
 */
package unnamed

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import kotlinx.serialization.MissingFieldException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /** The encoders' caller: keeps each field as it is written. */
    class Fields : EncoderContext {
        val written = mutableListOf<Pair<String, Any?>>()
        /**
         * apply returns this context, so an encoder can chain further calls on it.
         */
        override fun add(key: FieldKey, value: Any?): EncoderContext = apply { written.add(key.name to value) }
        /**
         * Entries from addScalar get a "scalar " prefix so the asserts can tell the two calls
         * apart.
         */
        override fun addScalar(key: FieldKey, value: Double): EncoderContext = apply { written.add("scalar ${key.name}" to value) }
    }

    @Test
    fun encodersWriteTheirFieldsInOrder() {
        val crash = Fields()
        CrashReportEncoder.INSTANCE.encode(ExecutionData(listOf("main"), "npe", "exit", "SIGSEGV", listOf("libc.so")), crash)
        // Fields arrive in constructor order: threads, exception, appExitInfo, signal, binaries.
        assertEquals(listOf("threads" to listOf("main"), "exception" to "npe", "appExitInfo" to "exit", "signal" to "SIGSEGV", "binaries" to listOf("libc.so")), crash.written)
        val performance = Fields()
        PerformanceEncoder.INSTANCE.encode(DataCollectionStatus("ENABLED", "DISABLED", 0.25), performance)
        // Only the sampling rate goes through addScalar, as the Double 0.25; both status strings
        // go through add.
        assertEquals(listOf("performance" to "ENABLED", "crashlytics" to "DISABLED", "scalar sessionSamplingRate" to 0.25), performance.written)
    }

    class App(val id: String) : EventApp() {
        /**
         * Value equality on id, and on model below, lets EventData be compared across separately
         * built instances.
         */
        override fun equals(other: Any?) = other is App && other.id == id
        override fun hashCode() = id.hashCode()
    }

    class Device(val model: String) : EventDevice() {
        override fun equals(other: Any?) = other is Device && other.model == model
        override fun hashCode() = model.hashCode()
    }

    @Test
    fun eventAndProcessDataEqualityAndMissingFields() {
        // 1L shl 32 or 2 is 4294967298, a timestamp with bits set in both 32-bit halves.
        val event = EventData(1L shl 32 or 2, "crash", App("a"), Device("d"), null, null)
        val same = EventData(1L shl 32 or 2, "crash", App("a"), Device("d"), null, null)
        assertEquals(event, same)
        assertEquals(event.hashCode(), same.hashCode())
        // Changing only the device, or giving a log where there was null on the next line, breaks
        // equality.
        assertNotEquals(event, EventData(1L shl 32 or 2, "crash", App("a"), Device("other"), null, null))
        assertNotEquals(event, EventData(1L shl 32 or 2, "crash", App("a"), Device("d"), object : EventLog() {}, null))
        val builder = event.toBuilder()
        // toBuilder copies each field across, and its setMask reads as 1.
        assertEquals(listOf<Any?>(event.timestamp, "crash", event.app, event.device, null, null, 1.toByte()),
            listOf(builder.timestamp, builder.type, builder.app, builder.device, builder.log, builder.rollouts, builder.setMask))

        // ProcessData(7, 2, "u") equals the two-argument ProcessData(2, "u"), so the leading 7 has
        // no part in equality.
        assertEquals(ProcessData(7, 2, "u"), ProcessData(2, "u"))
        assertNotEquals(ProcessData(2, "u"), ProcessData(2, "v"))
        // The hash is 31 times the number plus the string's hash: 2 * 31 = 62, plus
        // "u".hashCode().
        assertEquals(2 * 31 + "u".hashCode(), ProcessData(2, "u").hashCode())
        // With 1 instead of 7 as the first argument, construction fails and names uuid as the
        // missing field.
        val missing = assertThrows(MissingFieldException::class.java) { ProcessData(1, 2, "u") }
        assertEquals(listOf("uuid"), missing.missingFields)
    }

    @Test
    fun tagUpdaterMovesAddsAndPrunes() {
        val store = TagStore()
        val prefs = MutablePrefs()
        val first = PrefKey("agent-1")
        val second = PrefKey("agent-2")
        TagUpdater(store, "2026-11-01", "agent-1", first).invoke(prefs)
        assertEquals(setOf("2026-11-01"), prefs.get(first))
        // The first tag lands under the first key and sets the count to 1.
        assertEquals(1L, prefs.get(TagStore.countKey))
        // the same tag again under another key moves there, and counts once
        TagUpdater(store, "2026-11-01", "agent-2", second).invoke(prefs)
        assertNull(prefs.get(first))
        assertEquals(setOf("2026-11-01"), prefs.get(second))
        // Repeating the tag under the key that now holds it keeps the count at 1.
        TagUpdater(store, "2026-11-01", "agent-2", second).invoke(prefs)
        assertEquals(1L, prefs.get(TagStore.countKey))
        // Days 2 to 29 add 28 more tags under the first key: 1 + 28 = 29.
        for (day in 2..29) TagUpdater(store, "2026-11-%02d".format(day), "agent-1", first).invoke(prefs)
        assertEquals(29L, prefs.get(TagStore.countKey))
        // the thirtieth tag prunes the oldest first
        TagUpdater(store, "2026-11-30", "agent-1", first).invoke(prefs)
        assertEquals(29L, prefs.get(TagStore.countKey))
        // The pruned oldest tag was the only one under the second key, so that key is now gone.
        // The first key keeps days 2 to 30, which is 29 tags, and the last-tag key holds the
        // newest one.
        assertNull(prefs.get(second))
        assertEquals(29, (prefs.get(first) as Set<*>).size)
        assertEquals("2026-11-30", prefs.get(TagStore.lastTagKey))
    }

    @Test
    fun motionSpecFromAnAnimatorResourceAndFromAnimators() {
        val context = RuntimeEnvironment.getApplication()
        // The platform fade_in animator animates alpha, so its spec has an alpha timing.
        val spec = MotionSpec.loadFromResource(context, android.R.animator.fade_in)
        assertTrue(spec.timings.containsKey("alpha"))
        // Two loads of the same resource give equal specs with equal hash codes.
        assertEquals(spec, MotionSpec.loadFromResource(context, android.R.animator.fade_in))
        assertEquals(spec.hashCode(), MotionSpec.loadFromResource(context, android.R.animator.fade_in).hashCode())
        // This id yields null rather than an exception.
        assertNull(MotionSpec.loadFromResource(context, 0x7f0fffff))

        val view = View(context)
        val shorter = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply { duration = 10 }
        val spec2 = MotionSpec.fromAnimators(arrayListOf(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply { duration = 99 }, shorter))
        // Of the two alpha animators, 99 ms and then 10 ms, the spec keeps 10.
        assertEquals(10L, (spec2.timings.get("alpha") as AnimationTiming).duration)
        // The spec built from animators is not equal to the one loaded from the resource.
        assertFalse(spec == spec2)
        // A plain ValueAnimator is rejected with IllegalArgumentException and a message naming the
        // required type.
        val error = assertThrows(IllegalArgumentException::class.java) { MotionSpec.fromAnimators(arrayListOf(ValueAnimator())) }
        assertTrue(error.message!!.startsWith("Animator must be an ObjectAnimator: "))
    }
}
