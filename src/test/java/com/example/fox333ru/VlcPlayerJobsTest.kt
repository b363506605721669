/*
 * Exercises the VLC side of the app, which is also what a page started without settings uses.
 * Tests play MediaServer media or a file URI and check bridge getters, listener scripts, and
 * private player state read by reflection. Unlike the ExoPlayer tests, waits match whole listener
 * scripts exactly. The VLC texts differ in form too: MainState has no space before the comma, and
 * PlayError carries "7-4". Renamed private fields break these tests only at run time, because
 * reflection looks them up by name.
 */
package com.example.fox333ru

import android.media.MediaFormat
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** The page drives the VLC player (player type "1", the default) through the Android bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class VlcPlayerJobsTest {
    private val media = MediaServer.url("two-audio-one-sub.mkv")

    /**
     * Read on every access, so after switchPlayer it returns whichever wrapper the activity now
     * holds.
     */
    private val Page.player: DmPlayerWrapper
        get() = MainActivity::class.java.getDeclaredField("playerWrapper").apply { isAccessible = true }.get(activity) as DmPlayerWrapper

    /**
     * The field is declared on DmVlcPlayerEx, so Field.get throws IllegalArgumentException for any
     * other wrapper. It reads null once the player has been released.
     */
    private val DmPlayerWrapper.mediaPlayer: MediaPlayer?
        get() = DmVlcPlayerEx::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer?

    private val Page.vlcContainer: VLCVideoLayout get() = activity.findViewById(R.id.vlc_container)

    private fun Page.playing(url: String = media): Page {
        bridge.playVideo(url)
        // Waits for an exact StartPlay script anywhere in the history, then runs 20 ms more before
        // returning.
        until { scripts.contains("javascript:myStb.playerListener(5,'StartPlay');") }
        run(20)
        return this
    }

    @Test
    fun playPauseContinueStop() {
        val page = Page.start(settings(playerType = "1", buffer = "2500")).playing()
        assertTrue(page.player is DmVlcPlayerEx)
        val currentMedia = DmVlcPlayerEx::class.java.getDeclaredField("currentMedia").apply { isAccessible = true }.get(page.player)
        val mediaOptions = currentMedia.javaClass.getDeclaredField("options").apply { isAccessible = true }.get(currentMedia)
        // A buffer of 2500 becomes two per-media options, network caching first and file caching
        // second.
        assertEquals(listOf(":network-caching=2500", ":file-caching=2500"), mediaOptions)
        assertTrue(page.bridge.isPlaying())
        assertEquals(View.VISIBLE, page.vlcContainer.visibility)
        page.bridge.pause()
        page.until { page.scripts.last() == "javascript:myStb.playerListener(6,'PausePlay');" }
        assertFalse(page.bridge.isPlaying())
        page.bridge.continuePlay()
        page.until { page.scripts.last() == "javascript:myStb.playerListener(5,'StartPlay');" }
        page.bridge.stop()
        // A run with no argument idles the looper once, which is enough here for stop to clear the
        // URL and track data.
        page.run()
        assertFalse(page.bridge.isPlaying())
        assertNull(page.bridge.getAudioPIDs())
        assertNull(page.player.getLastUrl())
        assertEquals(View.GONE, page.vlcContainer.visibility)
        val params = page.vlcContainer.layoutParams as ConstraintLayout.LayoutParams
        // After stop the container is not only hidden but also shrunk to 1 by 1 pixel.
        assertEquals(listOf(1, 1), listOf(params.width, params.height))
    }

    @Test
    fun unreachableUrlReportsPlayError() {
        val page = Page.start()
        page.bridge.playVideo(MediaServer.url("missing.mkv"))
        // VLC reports an unreachable address as PlayError 7-4.
        page.until { page.scripts.contains("javascript:myStb.playerListener(7,'PlayError 7-4');") }
        assertFalse(page.bridge.isPlaying())
    }

    @Test
    fun addressesTheHttpCheckCannotJudgeStillPlay() {
        // a file address, which has no HTTP status, and a server that answers GET but refuses HEAD
        val file = javaClass.getResource("/media/two-audio-one-sub.mkv")!!.toURI().toString()
        // A file URI and a query of no-head make MediaServer answer HEAD with 405 while GET still
        // serves the file. Each URL gets its own fresh page.
        for (url in listOf(file, "$media?no-head")) {
            val page = Page.start().playing(url)
            assertTrue(page.bridge.isPlaying())
            assertFalse(page.scripts.contains("javascript:myStb.playerListener(7,'PlayError 7-4');"))
        }
    }

    @Test
    fun endOfMediaClearsData() {
        val page = Page.start().playing()
        assertNotNull(page.bridge.getAudioPIDs())
        // End of media is MainState 4, written without a space before the comma.
        page.until { page.scripts.contains("javascript:myStb.playerListener(4,'MainState');") }
        assertFalse(page.bridge.isPlaying())
        // Track data is cleared at the end, and the length reads 0.
        assertNull(page.bridge.getAudioPIDs())
        assertEquals(0, page.bridge.getMediaLen())
    }

    @Test
    fun settingsBecomeLibVlcOptions() {
        // Builds a fresh page per call, with short keys d, f, c, v and b overriding the settings
        // defaults. It returns the option list the VLC player was built with.
        fun options(vararg args: Pair<String, String>): List<String> {
            val map = args.toMap()
            val page = Page.start(settings(playerType = "1", deinterlace = map["d"] ?: "auto", loopFilter = map["f"] ?: "3",
                hwCodec = map["c"] ?: "0", vout = map["v"] ?: "0", buffer = map["b"] ?: "0"))
            return (page.player as DmVlcPlayerEx).vlcOptions
        }
        val defaults = options()
        // Only indices 2 through 8 are checked. In order they are the deinterlace filter, its
        // mode, hardware codec, video output, loop filter, file caching and network caching.
        assertEquals(listOf("--video-filter=deinterlace", "--deinterlace-mode=auto", "--avcodec-hw=mediacodec-android", "--vout=android-opaque",
            "--avcodec-skiploopfilter=3", "--file-caching=0", "--network-caching=0"), defaults.subList(2, 9))
        // With deinterlacing set to "no", the filter becomes --deinterlace=0 and the mode slot
        // holds an empty string. The later options therefore keep their indices.
        assertEquals(listOf("--deinterlace=0", ""), options("d" to "no").subList(2, 4))
        assertEquals("--deinterlace-mode=yadif", options("d" to "yadif")[3])
        // A loop filter value of 5 yields an empty slot, while 1 passes through as
        // --avcodec-skiploopfilter=1.
        assertEquals("", options("f" to "5")[6])
        assertEquals("--avcodec-skiploopfilter=1", options("f" to "1")[6])
        assertEquals("--avcodec-hw=none", options("c" to "1")[4])
        // Video output values 1, 2 and 7 map to three outputs. Value 7 gives the same
        // android-opaque output as the default 0.
        assertEquals(listOf("--vout=android-display", "--vout=opengles2", "--vout=android-opaque"), listOf("1", "2", "7").map { options("v" to it)[5] })
        assertEquals(listOf("--file-caching=1500", "--network-caching=1500"), options("b" to "1500").subList(7, 9))
    }

    @Test
    fun positionWhilePlayingAndBeforePlaying() {
        val page = Page.start()
        // Seeking before anything plays is kept and applied once playback starts, so the position
        // is then at least 1200 ms.
        page.bridge.setPosTime(1200)
        page.run()
        page.playing()
        assertTrue(page.bridge.getCurrPosTime() >= 1200)
        assertTrue(page.bridge.getMediaLen() in 2900..3100)
        // A backward seek while playing lands between 500 and 1000 ms after one looper run, and
        // playback then carries on past 1000.
        page.bridge.setPosTime(500)
        page.run()
        assertTrue(page.bridge.getCurrPosTime() in 500..1000)
        page.until { page.bridge.getCurrPosTime() > 1000 }
    }

    @Test
    fun unknownLengthIsReportedAsZero() {
        val page = Page.start().playing(MediaServer.url("no-length.aac"))
        // libVLC reports -1 for a stream with no known length, and the bridge turns that into 0.
        assertEquals(-1, page.player.mediaPlayer!!.length)
        assertEquals(0, page.bridge.getMediaLen())
    }

    @Test
    fun audioTracks() {
        val page = Page.start().playing()
        val tracks = JSONArray(page.bridge.getAudioPIDs())
        assertEquals(2, tracks.length())
        assertEquals(listOf("EN", "RU"), (0 until 2).map { tracks.getJSONArray(it).getString(2) })
        // nothing chosen by the page: the player's own track, the first real one
        assertEquals(tracks.getJSONArray(0).toString(), page.bridge.getCurrentAudioPID())
        page.bridge.setAudioPID(1)
        page.run()
        assertEquals(tracks.getJSONArray(1).toString(), page.bridge.getCurrentAudioPID())
        // For audio, index 0 of a track entry is the libVLC track id that ends up in audioTrack.
        assertEquals(tracks.getJSONArray(1).getInt(0), page.player.mediaPlayer!!.audioTrack)
        // Index 2 is past the two tracks, so the choice stays on RU. The ExoPlayer side instead
        // falls back to the first track.
        page.bridge.setAudioPID(2)
        page.run()
        assertEquals(tracks.getJSONArray(1).toString(), page.bridge.getCurrentAudioPID())
    }

    @Test
    fun subtitleTracks() {
        val page = Page.start().playing()
        val subtitles = JSONArray(page.bridge.getSubtitlePIDs())
        assertEquals(2, subtitles.length())
        // The OFF entry holds id -1 at index 1, followed by "OFF" and "Disable".
        assertEquals(listOf("-1", "OFF", "Disable"), (1..3).map { subtitles.getJSONArray(0).getString(it) })
        assertEquals("EN", subtitles.getJSONArray(1).getString(2))
        assertEquals(subtitles.getJSONArray(0).toString(), page.bridge.getCurrentSubtitlePID())
        page.bridge.setSubtitlePID(1)
        page.run()
        assertEquals(subtitles.getJSONArray(1).toString(), page.bridge.getCurrentSubtitlePID())
        // For subtitles the libVLC spu id sits at index 1 of the entry, whereas audio uses index
        // 0.
        assertEquals(subtitles.getJSONArray(1).getInt(1), page.player.mediaPlayer!!.spuTrack)
        // a pause and resume is no new start: the chosen track stays
        page.bridge.pause()
        page.until { page.scripts.last() == "javascript:myStb.playerListener(6,'PausePlay');" }
        page.bridge.continuePlay()
        page.until { page.scripts.last() == "javascript:myStb.playerListener(5,'StartPlay');" }
        page.run(20)
        assertEquals(subtitles.getJSONArray(1).toString(), page.bridge.getCurrentSubtitlePID())
        assertEquals(subtitles.getJSONArray(1).getInt(1), page.player.mediaPlayer!!.spuTrack)
        // Index 3 is past the two entries, so the EN choice stays.
        page.bridge.setSubtitlePID(3)
        page.run()
        assertEquals(subtitles.getJSONArray(1).toString(), page.bridge.getCurrentSubtitlePID())
    }

    @Test
    fun aspectModes() {
        val page = Page.start().playing()
        val modes = JSONArray(page.bridge.getAspectModeList())
        // VLC offers seven modes, so index 7 is past the end.
        assertEquals(listOf("FIT", "FILL", "21:9", "16:9", "4:3", "5:4", "1:1"), (0 until modes.length()).map { modes.getJSONObject(it).getString("name") })
        val player = page.player.mediaPlayer!!
        page.bridge.setAspectRatio(3)
        page.run()
        // Index 3 sets the player's aspect ratio to the mode's name.
        assertEquals("16:9", player.aspectRatio)
        page.bridge.setAspectRatio(0)
        page.run()
        // FIT at index 0 leaves the player with no forced ratio.
        assertNull(player.aspectRatio)
        page.bridge.setAspectRatio(4)
        // Two requests are made before the looper runs, and the second is out of range. The
        // outcome is no forced ratio at all, not the 4:3 from the first.
        page.bridge.setAspectRatio(7)
        page.run()
        assertNull(player.aspectRatio)
    }

    @Test
    fun reattachCodecsAndRelease() {
        val page = Page.start().playing()
        page.bridge.switchFullScr(1)
        page.run()
        page.bridge.reattachPlayerViews()
        page.run()
        val window = page.vlcContainer.layoutParams
        // In full screen, reattaching leaves the container visible with both dimensions at -1,
        // match parent.
        assertEquals(listOf(View.VISIBLE, -1, -1), listOf(page.vlcContainer.visibility, window.width, window.height))

        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/flac") }
        // The fake flac decoder should appear in the VLC log line format "VLC decoder: <name> ->
        // <mime>", next to the hardware codec option in use.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.flac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        page.bridge.showSupportedCodecs()
        val logged = ShadowLog.getLogsForTag("CODEC").map { it.msg }
        assertTrue(logged.containsAll(listOf("VLC: --avcodec-hw=mediacodec-android", "VLC decoder: c2.test.flac.decoder -> audio/flac")))

        // The old wrapper is kept before switching, because page.player would then return the new
        // one.
        val vlc = page.player
        page.bridge.switchPlayer("EXO")
        page.run()
        assertNull(vlc.mediaPlayer)
        val next = Page.start()
        val vlcAtStart = next.player
        // Destroying the activity of another page releases the VLC player that its start created.
        next.controller.pause().stop().destroy()
        next.run()
        assertNull(vlcAtStart.mediaPlayer)
    }

    @Test
    fun languageComesFromTheTrackName() {
        // extractLanguage is private and takes a nullable String, so it is reached by reflection.
        // A bracketed code is uppercased ("[eng]" gives ENG), a free-standing code is uppercased
        // too, and text with no code or null gives NA.
        val extract = DmVlcPlayerEx::class.java.getDeclaredMethod("extractLanguage", String::class.java).apply { isAccessible = true }
        val player = Page.start().player
        assertEquals(listOf("ENG", "EN", "NA", "NA"), listOf("Audio 1 - [eng]", "Track en stereo", "Stereo", null).map { extract.invoke(player, it) })
    }
}
