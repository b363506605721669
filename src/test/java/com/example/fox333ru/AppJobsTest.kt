/*
 * Robolectric tests drive the main activity through a Page helper: they call the JavaScript bridge
 * methods the web page uses, let posted work run with run or until, then check activity fields,
 * stored settings, the video container's layout params and the javascript: URLs collected in
 * scripts. The default configuration is a landscape 1920x1080 mdpi screen; two tests override it
 * with screens wider and narrower than 16:9. Each test starts its own page, and the assertions
 * show playerType "0" and "2" choosing EXO, "1" choosing VLC, and VLC as the start type without
 * saved settings.
 */
package com.example.fox333ru

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.Permission

/** The page drives the app's own jobs: settings, preferences, player switching, window, touch, back, lifecycle. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class], qualifiers = "w1920dp-h1080dp-land-mdpi")
class AppJobsTest {
    private val media = MediaServer.url("two-audio-one-sub.mkv")

    /**
     * Parses the settings JSON the bridge returns; each setting is an object whose "val" field the
     * assertions read.
     */
    private fun Page.storedSettings() = JSONObject(bridge.getAndroPlSettings())

    /**
     * Looked up on each use, so layout params are read after the latest change.
     */
    private val Page.exoContainer: FrameLayout get() = activity.findViewById(R.id.exo_container)
    private val Page.playerView: PlayerView get() = activity.findViewById(R.id.playerView)

    @Test
    fun savedSettingsAreReconciledWithTheDefaultsAtStart() {
        // Saved settings lack vlcVOut and carry an unknown oldKey; after start the unknown key is
        // gone, the missing one has "0", and the saved buffer of 3000 stays as buffLength.
        val saved = JSONObject(settings(playerType = "0", buffer = "3000")).apply { remove("vlcVOut"); put("oldKey", JSONObject()) }
        val page = Page.start(saved.toString())
        val stored = page.storedSettings()
        assertFalse(stored.has("oldKey"))
        assertEquals("0", stored.getJSONObject("vlcVOut").getString("val"))
        assertEquals("3000", stored.getJSONObject("buffLength").getString("val"))
        assertEquals("EXO", page.activity.currentPlayerType)
    }

    @Test
    fun savingSettingsAppliesSavesAndSwitchesPlayer() {
        val page = Page.start()
        assertEquals("VLC", page.activity.currentPlayerType)
        // run lets the posted apply-and-switch work finish before the player type, the deinterlace
        // field and the user agent, which carries the player type, are checked.
        page.bridge.saveAndroPlSettings(settings(playerType = "2", deinterlace = "no"))
        page.run()
        assertEquals("EXO", page.activity.currentPlayerType)
        assertEquals("no", page.activity.vlcDeinterlaceFiltr)
        assertEquals("2", page.storedSettings().getJSONObject("playerType").getString("val"))
        assertTrue(page.activity.webView.settings.userAgentString.contains("DMAndroPlayer/EXO/"))
    }

    @Test
    fun preferencesStoreAndTypedReads() {
        val page = Page.start()
        // Maps stored text to its expected typed read: Int parses string data and gives null for
        // "x", String turns 7 into "7", Boolean gives null for "yes", an unknown type such as Date
        // gives null, text without a type returns its data, and text without data or not JSON
        // comes back as is.
        val typed = mapOf(
            """{"type":"Int","data":"42"}""" to 42, """{"type":"Int","data":"x"}""" to null,
            """{"type":"Long","data":12345678901}""" to 12345678901L, """{"type":"String","data":7}""" to "7",
            """{"type":"Float","data":1.5}""" to 1.5f, """{"type":"Boolean","data":"true"}""" to true,
            """{"type":"Boolean","data":"yes"}""" to null, """{"type":"Date","data":1}""" to null,
            """{"data":5}""" to 5, """{"other":1}""" to """{"other":1}""", "plain text" to "plain text")
        // mapOf keeps insertion order, so key i here matches value i in the read loop; "plain
        // text" is the eleventh entry and lands under k10.
        typed.keys.forEachIndexed { i, value -> page.bridge.setPreference("k$i", value) }
        page.bridge.setPreference("obj", """{"type":"Object","data":{"a":1}}""")
        page.bridge.setPreference("arr", """{"type":"Array","data":[1,2]}""")
        page.bridge.setPreference("notArr", """{"type":"Array","data":3}""")
        // read back at once, as the page does right after saving
        typed.values.forEachIndexed { i, expected -> assertEquals("k$i", expected, page.bridge.getPreferenceTyped("k$i")) }
        assertEquals(1, (page.bridge.getPreferenceTyped("obj") as JSONObject).getInt("a"))
        assertEquals(2, (page.bridge.getPreferenceTyped("arr") as JSONArray).length())
        // Array type with data that is not an array reads as null.
        assertNull(page.bridge.getPreferenceTyped("notArr"))
        assertNull(page.bridge.getPreferenceTyped("absent"))
        // getPreference gives an empty string for a missing key, where getPreferenceTyped gives
        // null.
        assertEquals("", page.bridge.getPreference("absent"))
        assertEquals("plain text", page.bridge.getPreference("k10"))
        val all = JSONObject(page.bridge.getAllPreferences())
        assertEquals("plain text", all.getString("k10"))
        // The settings live in the same store as other preferences, under androPlSettings.
        assertTrue(all.has("androPlSettings"))
    }

    @Test
    fun switchingPlayersCarriesUrlPositionAndPlayState() {
        val page = Page.start(settings(playerType = "0"))
        page.bridge.playVideo(media)
        page.until { page.bridge.getCurrPosTime() >= 1000 }
        // Clearing scripts makes the later contains checks see only what was sent after the
        // switch.
        page.scripts.clear()
        page.bridge.switchPlayer("VLC")
        page.run()
        assertEquals("VLC", page.activity.currentPlayerType)
        assertTrue(page.activity.webView.settings.userAgentString.contains("DMAndroPlayer/VLC/"))
        // Event 5 StartPlay marks playback restarted on VLC; it must still be playing and keep a
        // position of at least 1000.
        page.until { page.scripts.contains("javascript:myStb.playerListener(5,'StartPlay');") }
        assertTrue(page.bridge.isPlaying())
        assertTrue(page.bridge.getCurrPosTime() >= 1000)

        val position = page.bridge.getCurrPosTime()
        page.scripts.clear()
        page.bridge.switchPlayer("EXO")
        // Back on EXO the saved position is restored through a seek, reported as event 8, before
        // play resumes at or past it.
        page.until { page.scripts.contains("javascript:myStb.playerListener(8,'Seek');") }
        assertEquals("EXO", page.activity.currentPlayerType)
        page.until { page.bridge.isPlaying() && page.bridge.getCurrPosTime() >= position }
    }

    @Test
    fun savedVlcTypeSwitchesToVlcInAWindow() {
        val page = Page.start(settings(playerType = "0"))
        page.bridge.saveAndroPlSettings(settings(playerType = "1"))
        page.run()
        assertEquals("VLC", page.activity.currentPlayerType)
        // Switching to VLC detaches the EXO player from playerView, and the new player starts in a
        // window, not fullscreen.
        assertNull(page.playerView.player)
        assertFalse(page.activity.isFullscreen)
    }

    /**
     * Expected values fit a centred 16:9 page of 1920x1080 at left 240: x = 240 + 640*1920/1280 =
     * 1200, y = 360*1080/720 = 540, w = 320*1920/1280 = 480, h = 180*1080/720 = 270.
     */
    @Test
    @Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
    fun fullscreenAndWindowOnAScreenWiderThan16by9() = windowFromWebCoordinates(2400, 1080, 1200, 540, 480, 270)

    /**
     * Expected values fit a page of 1280x720 with top 152: x = 640, y = 152 + 360*720/720 = 512, w
     * = 320, h = 180.
     */
    @Test
    @Config(qualifiers = "w1280dp-h1024dp-land-mdpi")
    fun windowFromWebCoordinatesOnAScreenNarrowerThan16by9() = windowFromWebCoordinates(1280, 1024, 640, 512, 320, 180)

    private fun windowFromWebCoordinates(width: Int, height: Int, x: Int, y: Int, w: Int, h: Int) {
        val page = Page.start(settings(playerType = "0"))
        assertEquals(width, page.activity.widthScreen)
        assertEquals(height, page.activity.heightScreen)
        // Web coordinates are in a 1280x720 space and are scaled to the page's laid-out size.
        page.bridge.setVideoWinPosAcWeb(640, 360, 320, 180)
        page.run(50)
        val params = page.exoContainer.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(listOf(x, y, w, h), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        // the window lies over the page's own spot, measured from where the layout puts the page
        val web = page.activity.webView
        assertEquals(listOf(x, y), listOf(web.left + 640 * web.width / 1280, web.top + 360 * web.height / 720))
        // In ConstraintLayout 0 is PARENT_ID and -1 is UNSET: the window hangs from the parent's
        // left and top by its margins only.
        assertEquals(listOf(0, 0, -1, -1), listOf(params.leftToLeft, params.topToTop, params.rightToRight, params.bottomToBottom))
        assertFalse(page.activity.isFullscreen)

        page.bridge.switchFullScr(1)
        page.run()
        val full = page.exoContainer.layoutParams as ConstraintLayout.LayoutParams
        // Fullscreen clears the margins, sets MATCH_PARENT (-1) in both directions and ties all
        // four sides to the parent.
        assertEquals(listOf(0, 0, -1, -1), listOf(full.leftMargin, full.topMargin, full.width, full.height))
        assertEquals(listOf(0, 0, 0, 0), listOf(full.leftToLeft, full.topToTop, full.rightToRight, full.bottomToBottom))
        assertTrue(page.activity.isFullscreen)

        // in fullscreen a new window is kept for later; in window mode it applies at once
        page.bridge.setVideoWinPosSize(10, 20, 300, 200)
        page.run()
        assertEquals(-1, (page.exoContainer.layoutParams as ConstraintLayout.LayoutParams).width)
        page.bridge.switchFullScr(0)
        page.bridge.setVideoWinPosSize(30, 40, 310, 210)
        page.run()
        val window = page.exoContainer.layoutParams as ConstraintLayout.LayoutParams
        // Unlike setVideoWinPosAcWeb, setVideoWinPosSize takes screen pixels unscaled.
        assertEquals(listOf(30, 40, 310, 210), listOf(window.leftMargin, window.topMargin, window.width, window.height))
    }

    /**
     * Sends each action and x as one gesture sharing a down time, with y fixed at 500 and event
     * times step apart; run(step) after each event lets posted work and timers between events go
     * ahead.
     */
    private fun Page.touch(vararg points: Pair<Int, Float>, step: Long = 30) {
        val listener = shadowOf(activity.webView).onTouchListener
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (action, x) ->
            val event = MotionEvent.obtain(down, down + i * step, action, x, 500f, 0)
            listener.onTouch(activity.webView, event)
            run(step)
        }
    }

    /**
     * Counts key presses sent to the page; 39, 37 and 13 are the standard key codes for right
     * arrow, left arrow and Enter.
     */
    private fun Page.arrowPresses(keyCode: Int) = scripts.count { it.contains("keyCode: $keyCode,") }

    @Test
    fun swipesSendArrowPressesByLength() {
        val page = Page.start()
        // screen 1920 wide: a press per eighth, then more at three, five and seven eighths
        page.touch(MotionEvent.ACTION_DOWN to 50f, *(1..12).map { MotionEvent.ACTION_MOVE to 50f + it * 150f }.toTypedArray(), MotionEvent.ACTION_UP to 1850f)
        assertEquals(4, page.arrowPresses(39))
        // A 300-pixel swipe to the left gives one left press.
        page.touch(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_UP to 700f)
        assertEquals(1, page.arrowPresses(37))
        page.touch(MotionEvent.ACTION_DOWN to 1000f, MotionEvent.ACTION_MOVE to 1150f, MotionEvent.ACTION_UP to 1150f)
        // scripts is not cleared between swipes, so the four earlier right presses are subtracted;
        // a 150-pixel swipe gives one more.
        assertEquals(1, page.arrowPresses(39) - 4)
    }

    @Test
    fun doubleTapSendsEnter() {
        val page = Page.start()
        // Two taps at the same spot, 60 apart per event, count as a double tap and send Enter
        // once.
        page.touch(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_UP to 500f, MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_UP to 500f, step = 60)
        assertEquals(1, page.arrowPresses(13))
    }

    /** Presses back; true when the app asked to exit the process. */
    private fun Page.pressBack(): Boolean {
        // A SecurityManager whose checkExit throws turns the app's System.exit into a
        // SecurityException the test can catch, instead of ending the test process;
        // checkPermission allows everything else, including restoring the old manager in finally.
        val security = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        return try {
            activity.onBackPressedDispatcher.onBackPressed()
            false
        } catch (e: SecurityException) {
            true
        } finally {
            System.setSecurityManager(security)
        }
    }

    @Test
    fun backFinishesWithoutWebHandling() {
        val page = Page.start()
        // With web back handling off, the first back press exits and finishes the activity.
        assertTrue(page.pressBack())
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun backGoesToThePageAndTheFifthPressInTwoSecondsFinishes() {
        val page = Page.start()
        page.bridge.enableWebBackHandling(1)
        page.run()
        // Each press goes to the page as handleAndroidBack; four within the window do not exit.
        repeat(4) { assertFalse(page.pressBack()) }
        assertEquals(4, page.scripts.count { it == "javascript:handleAndroidBack();" })
        // Waiting 2100, past two seconds, starts a new window, so four more presses are again
        // passed on and only the fifth exits.
        page.run(2100)
        repeat(4) { assertFalse(page.pressBack()) }
        assertTrue(page.pressBack())
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun lifecycleTellsThePageAndClosingReleasesThePlayer() {
        val page = Page.start(settings(playerType = "0"))
        // The bridge reports the device id the Page sets up.
        assertEquals(Page.DEVICE_ID, page.bridge.getAudioDAID())
        page.controller.pause()
        page.run()
        assertTrue(page.scripts.contains("javascript:myStb.appLostFocus();"))
        page.controller.resume()
        page.run()
        // Resuming must leave appRegainedFocus as the last script sent, after the earlier
        // appLostFocus.
        assertTrue(page.scripts.last() == "javascript:myStb.appRegainedFocus();")
        page.bridge.closeApp()
        page.run()
        // closeApp releases the player, leaving playerView without one, and finishes the activity.
        assertNull(page.playerView.player)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun destroyReleasesThePlayer() {
        val page = Page.start(settings(playerType = "0"))
        // Driving the controller through pause, stop and destroy must release the player as well.
        page.controller.pause().stop().destroy()
        page.run()
        assertNull(page.playerView.player)
    }
}
