package com.example.fox333ru

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.time.Duration

/** The portal page's side of the WebView: keeps every script the app evaluates on it. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    /** Takes the frame the layout gives, as a device's WebView does; Robolectric's keeps none. */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, realView).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}

/** Plays the portal page: starts the app as a device does and drives it through its bridge. */
class Page(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val bridge: WebAppInterface get() = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    val scripts: MutableList<String> get() = Shadow.extract<PageShadow>(activity.webView).scripts

    /** Runs the main looper for ms of device time, letting background threads work meanwhile. */
    fun run(ms: Long = 0) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 20)))
            Thread.sleep(2)
            left -= 20
        } while (left > 0)
    }

    /** Runs the app until check holds, failing after timeoutMs of device time. */
    fun until(timeoutMs: Long = 20000, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            check(waited < timeoutMs) { "condition not met in $timeoutMs ms; page saw $scripts" }
            run(20)
            waited += 20
        }
    }

    fun listenerCalls(): List<String> = scripts.filter { it.contains("playerListener") }

    companion object {
        const val DEVICE_ID = "a1b2c3d4e5f60718"

        /** A fresh install started from the launcher; settings may be saved beforehand. */
        fun start(savedSettings: String? = null): Page {
            val context = RuntimeEnvironment.getApplication()
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
            if (savedSettings != null) {
                context.getSharedPreferences("app_preferences", 0).edit().putString("androPlSettings", savedSettings).commit()
            }
            val page = Page(Robolectric.buildActivity(MainActivity::class.java).setup())
            page.run()
            return page
        }
    }
}

/** Serves the test media over http on 127.0.0.1, with HEAD and byte ranges as a media server does. */
object MediaServer {
    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = MediaServer::class.java.getResourceAsStream("/media" + exchange.requestURI.path)?.readBytes()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else if (exchange.requestMethod == "HEAD" && exchange.requestURI.query == "no-head") {
                // a server that answers GET only, as signed links often do
                exchange.sendResponseHeaders(405, -1)
            } else {
                val from = Regex("""bytes=(\d+)-""").find(exchange.requestHeaders.getFirst("Range") ?: "")?.groupValues?.get(1)?.toInt() ?: 0
                val part = body.copyOfRange(minOf(from, body.size), body.size)
                exchange.responseHeaders.add("Accept-Ranges", "bytes")
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                val status = if (from > 0) 206 else 200
                if (exchange.requestMethod == "HEAD") {
                    exchange.responseHeaders.add("Content-Length", part.size.toString())
                    exchange.sendResponseHeaders(status, -1)
                } else {
                    exchange.sendResponseHeaders(status, part.size.toLong())
                    exchange.responseBody.write(part)
                }
            }
            exchange.close()
        }
        start()
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"
}

/** Player settings as the page saves them, with the given player type and VLC values. */
fun settings(playerType: String = "0", deinterlace: String = "auto", loopFilter: String = "3", hwCodec: String = "0", vout: String = "0", buffer: String = "0"): String {
    val values = listOf("playerType" to playerType, "vlcDeinterlace" to deinterlace, "vlcAFFilter" to loopFilter,
        "vlcAVCodec" to hwCodec, "vlcVOut" to vout, "buffLength" to buffer)
    return org.json.JSONObject().apply {
        values.forEachIndexed { i, (key, value) -> put(key, org.json.JSONObject().put("ndx", i).put("val", value)) }
    }.toString()
}
