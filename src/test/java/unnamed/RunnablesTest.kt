/*
 * Checks small Runnable wrappers, most of which pick one action by an integer passed to their
 * constructor. The actions are: forwarding a boolean to an audio event dispatcher, a plain
 * callback or a download helper; storing DRM license data in a pending result and releasing the
 * session; rebuilding an activity's options menu or running back; and adding or removing a media
 * session on its service. Robolectric provides the main looper, the activity and the service. The
 * looper must be idled before calls posted through a Handler are seen.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.decoder.CryptoConfig
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RunnablesTest {
    @Test
    fun dispatchRunnableHandsTheFlagOn() {
        val skipSilence = mutableListOf<Boolean>()
        // The dispatcher wraps a main-looper Handler, and its listener records each skip-silence
        // flag.
        val dispatcher = AudioRendererEventListener.EventDispatcher(Handler(Looper.getMainLooper()), object : AudioRendererEventListener {
            override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) { skipSilence.add(skipSilenceEnabled) }
        })
        DispatchRunnable(0, dispatcher, true).run()
        // Calls go through the Handler, so the listener only runs once the paused Robolectric main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), skipSilence)
        val flags = mutableListOf<Any?>()
        // Selector 1 hands the flag straight to the Invokable, with no looper step.
        DispatchRunnable(1, Invokable { flags.add(it) }, false).run()
        assertEquals(listOf<Any?>(false), flags)
        val prepared = mutableListOf<Boolean>()
        // A helper for a local file item; prepare registers the callback that selector 2 reaches.
        val helper = DownloadHelper.forMediaItem(RuntimeEnvironment.getApplication(), MediaItem.fromUri("file:///clip.mp4"))
        helper.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) { prepared.add(tracksInfoAvailable) }
            override fun onPrepareError(helper: DownloadHelper, e: IOException) {}
        })
        DispatchRunnable(2, helper, true).run()
        // With selector 2, the helper's callback has already seen onPrepared with true by the time
        // run returns.
        assertEquals(listOf(true), prepared)
    }

    /**
     * Fake session with a fixed state and key-status map, giving its error only in STATE_ERROR and
     * counting release calls.
     */
    class Session(private val state: Int, private val keys: Map<String, String> = emptyMap()) : DrmSession {
        var released = 0
        val failure = DrmSession.DrmSessionException(IllegalStateException("no license"), 6002)
        override fun getState() = state
        override fun getError() = if (state == DrmSession.STATE_ERROR) failure else null
        override fun getSchemeUuid(): UUID = UUID(1, 2)
        override fun getCryptoConfig(): CryptoConfig? = null
        override fun queryKeyStatus() = keys
        override fun getOfflineLicenseKeySetId() = byteArrayOf(9, 8)
        override fun requiresSecureDecoder(mimeType: String) = false
        override fun acquire(eventDispatcher: DrmSessionEventListener.EventDispatcher?) {}
        override fun release(eventDispatcher: DrmSessionEventListener.EventDispatcher?) { released++ }
    }

    @Test
    fun drmLicenseRunnableSetsEachStepsResultAndReleases() {
        val withKeys = Session(DrmSession.STATE_OPENED_WITH_KEYS, mapOf("LicenseDurationRemaining" to "100", "PlaybackDurationRemaining" to "50"))
        val duration = PendingLicenseResult()
        // Selector 0 parses the remaining license and playback durations, "100" and "50", into the
        // Pair (100, 50).
        DrmLicenseRunnable(null, duration, withKeys, 0).run()
        assertEquals(android.util.Pair(100L, 50L), duration.get())
        val keySet = PendingLicenseResult()
        // The three-argument form stores the offline key set id, here the bytes 9 and 8.
        DrmLicenseRunnable(keySet, withKeys, null).run()
        assertArrayEquals(byteArrayOf(9, 8), keySet.get() as ByteArray)
        // Each of the two runs above released the session once.
        assertEquals(2, withKeys.released)

        val failed = Session(DrmSession.STATE_ERROR)
        val error = PendingLicenseResult()
        DrmLicenseRunnable(null, error, failed, 2).run()
        // On an errored session, selector 2 stores the session's own exception instance and
        // releases the session once.
        assertSame(failed.failure, error.get())
        assertEquals(1, failed.released)
        val opened = Session(DrmSession.STATE_OPENED_WITH_KEYS)
        DrmLicenseRunnable(null, PendingLicenseResult(), opened, 2).run()
        // On a healthy session, selector 2 leaves it unreleased.
        assertEquals(0, opened.released)
    }

    class MenuActivity : BaseComponentActivity() {
        var menus = 0
        /**
         * Counts calls and still runs the real invalidation.
         */
        override fun invalidateOptionsMenu() {
            menus++
            super.invalidateOptionsMenu()
        }
    }

    @Test
    fun hostRunnableRebuildsTheMenuAndRunsBack() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // Selector 0 rebuilds the options menu once; selector 1 runs back handling, which leaves
        // the activity finishing.
        HostRunnable(activity, 0).run()
        assertEquals(1, activity.menus)
        HostRunnable(activity, 1).run()
        assertTrue(activity.isFinishing)
    }

    class Service : MediaSessionService() {
        /**
         * No controller gets a session this way; the test adds one through the runnable instead.
         */
        override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = null
    }

    @Test
    fun mediaSessionRunnableAddsAndRemovesTheSession() {
        val service = Robolectric.buildService(Service::class.java).create().get()
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        val session = MediaSession.Builder(service, player).build()
        // Selector 0 adds the session to the service's list, and 1 removes it.
        MediaSessionRunnable(service, session, 0).run()
        assertTrue(service.sessions.contains(session))
        MediaSessionRunnable(service, session, 1).run()
        assertFalse(service.sessions.contains(session))
        // The session is released before the player it wraps.
        session.release()
        player.release()
    }
}
