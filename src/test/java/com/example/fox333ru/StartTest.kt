/*
 * Checks what a fresh install with no saved settings does on start. The WebView loads the portal
 * at resolution 1280, the bridge is registered as "Android", and the user agent names VLC and the
 * device id that Page.start sets.
 */
package com.example.fox333ru

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class StartTest {
    @Test
    fun freshInstallLoadsPortalWithBridgeAndUserAgent() {
        val page = Page.start()
        val webView = page.activity.webView
        assertEquals("http://stb.tvportal.example/index.php?resolution=1280", shadowOf(webView).lastLoadedUrl)
        assertTrue(page.bridge is WebAppInterface)
        // default settings name VLC (player type "1"), which the start applies in place of the ExoPlayer
        assertTrue(webView.settings.userAgentString, webView.settings.userAgentString.contains("DMAndroPlayer/VLC/1.0/${Page.DEVICE_ID}"))
        // With VLC applied, the ExoPlayer view has no player attached.
        assertNull(page.activity.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView).player)
    }
}
