package com.example.fox333ru

import android.os.Looper
import android.provider.Settings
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
    fun until(timeoutMs: Long = 20000, check: () -> Boolean) {
        var waited = 0L
        while (!check()) {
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
