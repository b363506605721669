/*
 * Exercises the ExoPlayer side of the app. Each test starts a page whose saved settings pick
 * player type "0", asks the bridge to play media from MediaServer, then checks the bridge getters
 * and the scripts the app evaluates on the WebView. Most tests first go through playing, which
 * returns only once a StartPlay listener call has appeared. All waiting goes through Page.until
 * and Page.run, which advance the main looper in 20 ms slices so the player's background threads
 * can progress. Listener checks compare the exact script text, so the space before the comma in
 * MainState calls matters.
 */
package com.example.fox333ru

import android.media.MediaFormat
import android.os.Looper
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList

/** The page drives ExoPlayer (player type "0") through the Android bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class ExoPlayerJobsTest {
    /**
     * The track assertions below expect two audio tracks from this file, EN then RU. They also
     * expect one subtitle track, EN, which the bridge lists after an OFF entry.
     */
    private val media = MediaServer.url("two-audio-one-sub.mkv")

    /**
     * Without these saved settings the start applies VLC, so every test here needs a fresh page
     * built this way.
     */
    private fun exoPage() = Page.start(settings(playerType = "0"))

    /**
     * Starts playback and returns the same page for chaining. A StartPlay script left in the
     * history by an earlier play would satisfy the wait at once, so call this on a page that has
     * not played yet.
     */
    private fun Page.playing(url: String = media): Page {
        bridge.playVideo(url)
        // The check is a substring match over the whole history, not only the newest script. Until
        // fails after 20000 ms of device time and puts every script seen into its message.
        until { scripts.any { it.contains("playerListener(5,'StartPlay')") } }
        // An extra 100 ms lets track and state data settle before the test reads it.
        run(100)
        return this
    }

    /**
     * The view is looked up on each access because activity is read from the controller every
     * time.
     */
    private val Page.playerView: PlayerView get() = activity.findViewById(R.id.playerView)

    @Test
    fun playPauseContinueStopReportEachStateToThePage() {
        val page = exoPage().playing()
        assertEquals("EXO", page.activity.currentPlayerType)
        assertTrue(page.bridge.isPlaying())
        // MainState 2 and 3 only need to appear somewhere in the history; their order is not
        // checked.
        assertTrue(page.scripts.contains("javascript:myStb.playerListener(2 ,'MainState');"))
        assertTrue(page.scripts.contains("javascript:myStb.playerListener(3 ,'MainState');"))
        page.bridge.pause()
        // Only the newest script is checked, so this waits until PausePlay is the latest call the
        // app made.
        page.until { page.scripts.last().contains("playerListener(6,'PausePlay')") }
        page.bridge.continuePlay()
        page.until { page.scripts.last().contains("playerListener(5,'StartPlay')") }
        page.bridge.stop()
        // Stop is confirmed by MainState 1 appearing anywhere in the history.
        page.until { page.scripts.contains("javascript:myStb.playerListener(1 ,'MainState');") }
        assertFalse(page.bridge.isPlaying())
    }

    @Test
    fun playsToTheEndAndReportsEnded() {
        val page = exoPage().playing()
        page.until { page.scripts.contains("javascript:myStb.playerListener(4 ,'MainState');") }
        assertFalse(page.bridge.isPlaying())
        // Once the media has ended, the bridge reports its length as 0.
        assertEquals(0, page.bridge.getMediaLen())
    }

    @Test
    fun hlsPlaylistPlaysByItsPath() {
        // MediaServer serves by path only and ignores the token query. The playlist therefore
        // resolves as if the query were absent, and its length falls in the same range as the mkv.
        val page = exoPage().playing(MediaServer.url("playlist.m3u8?token=1"))
        assertTrue(page.bridge.getMediaLen() in 2900..3100)
    }

    @Test
    fun missingFileReportsPlayError() {
        val page = exoPage()
        // MediaServer answers 404 for a name with no resource under /media. That should produce
        // PlayError 7 and leave the audio track list null.
        page.bridge.playVideo(MediaServer.url("missing.mkv"))
        page.until { page.scripts.contains("javascript:myStb.playerListener(7,'PlayError');") }
        assertNull(page.bridge.getAudioPIDs())
    }

    @Test
    fun positionLengthAndPercent() {
        val page = exoPage().playing()
        // Pausing first means the Seek listener call is what the wait below sees, not ongoing
        // playback.
        page.bridge.pause()
        page.bridge.setPosTime(1500)
        page.until { page.scripts.contains("javascript:myStb.playerListener(8,'Seek');") }
        page.bridge.continuePlay()
        // After resuming, this waits until the clock has reached the seek target of 1500 ms.
        page.until { page.bridge.getCurrPosTime() >= 1500 }
        val length = page.bridge.getMediaLen()
        assertTrue("length $length", length in 2900..3100)
        val position = page.bridge.getCurrPosTime()
        // The percent is in hundredths of a percent. For example, a position of 1500 in a length
        // of 3000 gives 1500 * 10000 / 3000 = 5000.
        assertEquals(Math.round(position * 10000.0 / length).toInt(), page.bridge.getPosPercentEx())
    }

    @Test
    fun audioTracksAndFallbackToTheFirstGroup() {
        val page = exoPage().playing()
        // Each track is a JSON array. Index 2 holds the language code and index 3 a label that
        // ends in " - [RU]" for the second track.
        val tracks = JSONArray(page.bridge.getAudioPIDs())
        assertEquals(2, tracks.length())
        assertEquals("EN", tracks.getJSONArray(0).getString(2))
        assertEquals("RU", tracks.getJSONArray(1).getString(2))
        assertTrue(tracks.getJSONArray(1).getString(3).endsWith(" - [RU]"))
        // read as soon as the choice is made: this host has no AAC decoder, so playing the chosen
        // track then fails, and the failure clears the track data
        fun Page.choose(pid: Int): JSONArray {
            // Remembers the current track so that the loop below can detect when the choice has
            // taken effect.
            val before = bridge.getCurrentAudioPID()
            bridge.setAudioPID(pid)
            // Runs single main-looper tasks, at most 1000, only while the current track is still
            // the old one. It stops at the first change, before playback can fail.
            repeat(1000) { if (bridge.getCurrentAudioPID() == before) shadowOf(Looper.getMainLooper()).runOneTask() }
            return JSONArray(bridge.getCurrentAudioPID())
        }
        assertEquals("RU", page.choose(1).getString(2))
        // A fresh page is used because the failed play on the first page has cleared its track
        // data. Pid 5 is past the two tracks, so the choice falls back to index 0, EN.
        val current = exoPage().playing().choose(5)
        assertEquals(0, current.getInt(0))
        assertEquals("EN", current.getString(2))
    }

    @Test
    fun subtitlesOffFirstThenATrackAndOffAgain() {
        val page = exoPage().playing()
        val subtitles = JSONArray(page.bridge.getSubtitlePIDs())
        assertEquals(2, subtitles.length())
        assertEquals("OFF", subtitles.getJSONArray(0).getString(2))
        assertEquals("EN", subtitles.getJSONArray(1).getString(2))
        // No subtitle is active at start; the OFF entry at index 0 is current.
        assertEquals("OFF", JSONArray(page.bridge.getCurrentSubtitlePID()).getString(2))
        page.bridge.setSubtitlePID(1)
        page.run(50)
        assertEquals("EN", JSONArray(page.bridge.getCurrentSubtitlePID()).getString(2))
        // a pause and resume is no new start: the chosen track stays
        page.bridge.pause()
        page.until { page.scripts.last().contains("playerListener(6,'PausePlay')") }
        page.bridge.continuePlay()
        page.until { page.scripts.last().contains("playerListener(5,'StartPlay')") }
        page.run(50)
        assertEquals("EN", JSONArray(page.bridge.getCurrentSubtitlePID()).getString(2))
        page.bridge.setSubtitlePID(0)
        // Choosing index 0 switches subtitles off again. The test polls until the OFF entry is
        // current rather than running a fixed time.
        page.until { JSONArray(page.bridge.getCurrentSubtitlePID()).getString(2) == "OFF" }
    }

    @Test
    fun aspectModesAndFallbackToFit() {
        val page = exoPage()
        val modes = JSONArray(page.bridge.getAspectModeList())
        // Each mode is an object with a "name" field. The list is asked for before anything plays.
        assertEquals(listOf("FIT", "FILL", "FIXED WIDTH", "FIXED HEIGHT", "ZOOM"), (0 until modes.length()).map { modes.getJSONObject(it).getString("name") })
        // Index 4 is ZOOM and maps to the PlayerView's zoom resize mode.
        page.bridge.setAspectRatio(4)
        page.run()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, page.playerView.resizeMode)
        // Index 9 is past the five modes, and the app falls back to FIT.
        page.bridge.setAspectRatio(9)
        page.run()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, page.playerView.resizeMode)
    }

    @Test
    fun supportedCodecsAreLoggedAndViewsReattached() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/opus") }
        // A fake opus decoder is registered in the shadow codec list before the page starts. The
        // CODEC log should then show a "MIME: <mime> -> decoder: <name>" line for it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.opus.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        val page = exoPage()
        page.bridge.showSupportedCodecs()
        assertTrue(ShadowLog.getLogsForTag("CODEC").any { it.msg == "MIME: audio/opus -> decoder: c2.test.opus.decoder" })

        // Detaching the player from the view shows that the reattach call restores a player, not
        // that one was merely left in place.
        page.playerView.player = null
        page.bridge.reattachPlayerViews()
        page.run()
        assertNotNull(page.playerView.player)
    }
}
