/*
 * Exposes player control, window layout and preference storage to the page in a WebView through
 * @JavascriptInterface methods, which the WebView calls on its own bridge thread rather than the
 * UI thread. Calls that start or end playback or change the activity's window or state are posted
 * to mainHandler and return at once. Simple player queries and setters go straight to
 * playerWrapper on the calling thread. Preferences are stored as strings in the private
 * "app_preferences" file, and getPreferenceTyped can unwrap a JSON envelope of data and type into
 * a Kotlin value.
 */
package com.example.fox333ru

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppLogger

class WebAppInterface(
    private val context: MainActivity,
    private var playerWrapper: DmPlayerWrapper,
    private var webView: WebView
) {
    /**
     * Bound to the main looper, so posted blocks run one after another on the UI thread in posting
     * order. A posting method returns before its block runs, so JavaScript never sees that block's
     * result or exceptions.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) // Handler для главного потока

    private val xorKey = "xor_key_placeholder" // Ключ для шифрования/дешифрования

    private fun decryptValue(encrypted: String): String? {
        return try {
            val decoded = Base64.decode(encrypted, Base64.DEFAULT)
            val keyBytes = xorKey.toByteArray(Charsets.UTF_8)
            val result = ByteArray(decoded.size) { i -> (decoded[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte() }
            String(result, Charsets.UTF_8)
        } catch (e: Exception) {
            AppLogger.logError("Ошибка дешифрования: ", e.message, "WebAppInterface", e)
            null
        }
    }

    private fun encryptValue(value: String): String {
        return try {
            val valueBytes = value.toByteArray(Charsets.UTF_8)
            val keyBytes = xorKey.toByteArray(Charsets.UTF_8)
            val xored = ByteArray(valueBytes.size) { i -> (valueBytes[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte() }
            Base64.encodeToString(xored, Base64.DEFAULT)
        } catch (e: Exception) {
            AppLogger.logError("Ошибка шифрования: ", e.message, "WebAppInterface", e)
            value
        }
    }

    @JavascriptInterface
    fun playVideo(url: String) {
        // The block reads playerWrapper when it runs, not when it is posted, so a wrapper swapped
        // in between receives the call. An exception from playVideo skips the window-mode step and
        // is only logged.
        mainHandler.post {
            try {
                playerWrapper.playVideo(url)
                // Any other currentPlayerType skips this block; isFullscreen alone picks which of
                // the two layouts is reapplied.
                if (context.currentPlayerType == "EXO") {
                    // Применяем режим окна для ExoPlayer после запуска видео
                    if (context.isFullscreen) {
                        context.applyFullScreenMode()
                    } else {
                        context.applyWindowMode()
                    }
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка воспроизведения: ", e.message, "WebAppInterface", e)
            }
        }
    }

    @JavascriptInterface
    fun stop() {
        // This and the other direct player calls run on the bridge thread with no try/catch, so an
        // exception from the wrapper is not caught here.
        playerWrapper.stop()
    }

    @JavascriptInterface
    fun continuePlay() {
        playerWrapper.continuePlay()
    }

    @JavascriptInterface
    fun pause() {
        playerWrapper.pause()
    }

    @JavascriptInterface
    fun isPlaying(): Boolean {
        return playerWrapper.isPlaying()
    }

    @JavascriptInterface
    fun closeApp() {
        mainHandler.post {
            try {
                // Stop, release and finish share one try block, so if stop or release throws,
                // finish is skipped and the activity stays open.
                playerWrapper.stop()
                playerWrapper.release()
                context.finish()
            } catch (e: Exception) {
                AppLogger.logError("Ошибка при закрытии приложения: ", e.message, "WebAppInterface", e)
            }
        }
    }

    @JavascriptInterface
    fun setAspectRatio(aspectRatio: Int) {
        playerWrapper.setAspectRatio(aspectRatio)
    }

    @JavascriptInterface
    fun switchFullScr(tfs: Int) {
        mainHandler.post {
            // Only the value 1 turns full screen on; 0 and any other number turn it off.
            context.switchFullscreen(tfs == 1)
        }
    }

    @JavascriptInterface
    fun enableWebBackHandling(enabled: Int) {
        mainHandler.post {
            // As with switchFullScr, only 1 enables web back handling and any other value disables
            // it.
            context.enableWebBackHandling(enabled == 1)
        }
    }

    @JavascriptInterface
    fun getAspectModeList(): String? {
        return try {
            // Any failure in the wrapper or in toString gives JavaScript null instead of an
            // exception.
            playerWrapper.getAspectModeList().toString() // Преобразуем JSONArray в String
        } catch (e: Exception) {
            AppLogger.logError("Ошибка получения списка режимов AspectRatio: ", e.message, "WebAppInterface", e)
            null
        }
    }

    @JavascriptInterface
    fun setVideoWinPosAcWeb(webX: Int, webY: Int, webWidth: Int, webHeight: Int) {
        mainHandler.post {
            context.setVideoWinPosAcWeb(webX, webY, webWidth, webHeight)
        }
    }

    @JavascriptInterface
    fun setVideoWinPosSize(x: Int, y: Int, width: Int, height: Int) {
        mainHandler.post {
            context.setVideoWinPosSize(x, y, width, height)
        }
    }

    @JavascriptInterface
    fun showSupportedCodecs() {
        playerWrapper.logAvailableDecoders()
    }

    @JavascriptInterface
    fun getAudioPIDs(): String? {
        return playerWrapper.getAudioPIDs()
    }

    @JavascriptInterface
    fun getSubtitlePIDs(): String? {
        return playerWrapper.getSubtitlePIDs()
    }

    @JavascriptInterface
    fun reattachPlayerViews() {
        mainHandler.post {
            try {
                // A failure to reattach is logged, and the page is not told.
                playerWrapper.reattachViews()
            } catch (e: Exception) {
                AppLogger.logError("Ошибка перепривязки видеоокна: ", e.message, "WebAppInterface", e)
            }
        }
    }

    @JavascriptInterface
    fun setAudioPID(pid: Int) {
        playerWrapper.setAudioPID(pid)
    }

    @JavascriptInterface
    fun setSubtitlePID(pid: Int) {
        playerWrapper.setSubtitlePID(pid)
    }

    @JavascriptInterface
    fun switchPlayer(playerType: String) {
        mainHandler.post {
            // Calls reach a different player only after updatePlayerWrapper replaces
            // playerWrapper; until then they still go to the old one.
            context.switchPlayer(playerType, false)
        }
    }

    @JavascriptInterface
    fun getCurrentAudioPID(): String? {
        return playerWrapper.getCurrentAudioPID()
    }

    @JavascriptInterface
    fun getCurrentSubtitlePID(): String? {
        return playerWrapper.getCurrentSubtitlePID()
    }

    @JavascriptInterface
    fun setPosTime(milliseconds: Long) {
        playerWrapper.setPosTime(milliseconds)
    }

    @JavascriptInterface
    fun getCurrPosTime(): Long {
        return playerWrapper.getCurrentPosition()
    }

    @JavascriptInterface
    fun getMediaLen(): Long {
        return playerWrapper.getMediaLen()
    }

    @JavascriptInterface
    fun getPosPercentEx(): Int { // Возвращает процент, умноженный на 100 для точности
        val currentPos = playerWrapper.getCurrentPosition()
        val mediaLen = playerWrapper.getMediaLen()
        return if (mediaLen > 0) {
            Math.round((currentPos.toDouble() / mediaLen.toDouble()) * 10000).toInt()
        } else {
            0
        }
    }

    @JavascriptInterface
    fun getAudioDAID(): String {
        // Read straight from the activity on the bridge thread, not through mainHandler.
        return context.audioDAID
    }

    @JavascriptInterface
    fun getPreference(key: String): String {
        return try {
            val sharedPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            // A missing key, a stored empty string and a read failure all give "", so the page
            // cannot tell them apart. A non-string value under this key makes getString throw,
            // which also ends in "".
            sharedPrefs.getString(key, "") ?: ""
        } catch (e: Exception) {
            AppLogger.logError("Ошибка получения настройки: ", e.message, "WebAppInterface", e)
            ""
        }
    }

    fun getPreferenceTyped(key: String): Any? {
        val jsonString = try {
            val sharedPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            sharedPrefs.getString(key, null)
        } catch (e: Exception) {
            AppLogger.logError("Ошибка получения настройки: ", e.message, "WebAppInterface", e)
            return null
        } ?: return null

        // Значение, не являющееся JSON-обёрткой с полем "data", возвращается как есть
        try {
            val jsonWrapper = JSONObject(jsonString)
            if (!jsonWrapper.has("data")) {
                return jsonString
            }

            // data is whatever org.json parsed (Int, Long, Double, String, Boolean, JSONObject,
            // JSONArray or JSONObject.NULL), and the type branches below match on that runtime
            // class.
            val data = jsonWrapper.get("data")

            if (!jsonWrapper.has("type")) {
                // The parsed object is returned without conversion, so a number comes back as Int,
                // Long or Double depending on its size.
                return data
            }

            val type = jsonWrapper.getString("type")

            // For {"data":"42","type":"Int"} the String branch gives 42. For
            // {"data":3.9,"type":"Int"} the value truncates to 3, and a Long outside Int range
            // wraps in toInt. For {"data":5,"type":"Boolean"} the else branch logs and yields
            // null, as does an unknown type name.
            return when (type) {
                "Int" -> when (data) {
                    is Int -> data
                    is Long -> data.toInt()
                    is Double -> data.toInt()
                    is String -> {
                        val parsed = data.toIntOrNull()
                        if (parsed == null) {
                            Log.e("WebAppInterface", "Ошибка преобразования в Int: key=$key, data=$data")
                        }
                        parsed
                    }
                    else -> {
                        Log.e("WebAppInterface", "Неподдерживаемый тип для Int: key=$key, data=$data")
                        null
                    }
                }

                "Long" -> when (data) {
                    is Long -> data
                    is Int -> data.toLong()
                    is Double -> data.toLong()
                    is String -> {
                        val parsed = data.toLongOrNull()
                        if (parsed == null) {
                            Log.e("WebAppInterface", "Ошибка преобразования в Long: key=$key, data=$data")
                        }
                        parsed
                    }
                    else -> {
                        Log.e("WebAppInterface", "Неподдерживаемый тип для Long: key=$key, data=$data")
                        null
                    }
                }

                "String" -> data.toString()

                "Float" -> when (data) {
                    is Float -> data
                    is Double -> data.toFloat()
                    is Int -> data.toFloat()
                    is Long -> data.toFloat()
                    is String -> {
                        val parsed = data.toFloatOrNull()
                        if (parsed == null) {
                            Log.e("WebAppInterface", "Ошибка преобразования в Float: key=$key, data=$data")
                        }
                        parsed
                    }
                    else -> {
                        Log.e("WebAppInterface", "Неподдерживаемый тип для Float: key=$key, data=$data")
                        null
                    }
                }

                "Boolean" -> when (data) {
                    is Boolean -> data
                    is String -> {
                        val parsed = when (data) {
                            "true" -> true
                            "false" -> false
                            else -> null
                        }
                        if (parsed == null) {
                            Log.e("WebAppInterface", "Ошибка преобразования в Boolean: key=$key, data=$data")
                        }
                        parsed
                    }

                    else -> {
                        Log.e("WebAppInterface", "Неподдерживаемый тип для Boolean: key=$key, data=$data")
                        null
                    }
                }

                "Object" -> {
                    // A JSON null stored as data arrives as JSONObject.NULL, which is neither a
                    // JSONObject nor a JSONArray, so these branches return null for it.
                    if (data is JSONObject) {
                        data
                    } else {
                        Log.e("WebAppInterface", "Данные не являются объектом: key=$key, data=$data")
                        null
                    }
                }

                "Array" -> {
                    if (data is JSONArray) {
                        data
                    } else {
                        Log.e("WebAppInterface", "Данные не являются массивом: key=$key, data=$data")
                        null
                    }
                }

                else -> {
                    Log.e("WebAppInterface", "Неподдерживаемый тип: key=$key, type=$type")
                    null
                }
            }
        } catch (e: Exception) {
            // Reached when the stored text is not a JSON object, as with "hello" or "[1,2]", or
            // when any step above throws; the stored string is then returned unchanged.
            return jsonString
        }
    }

    @JavascriptInterface
    fun setPreference(key: String, value: String) {
        // Written at once (apply updates the in-memory values before returning), so a
        // getPreference called right after this returns sees the new value.
        try {
            val sharedPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            sharedPrefs.edit().putString(key, value).apply()
        } catch (e: Exception) {
            AppLogger.logError("Ошибка сохранения настройки: ", e.message, "WebAppInterface", e)
        }
    }

    @JavascriptInterface
    fun getAllPreferences(): String? {
        return try {
            val sharedPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            val allEntries = sharedPrefs.all
            // Every stored entry is copied, so values that are not strings keep their JSON type in
            // the result.
            val jsonObject = JSONObject(allEntries)
            jsonObject.toString()
        } catch (e: Exception) {
            AppLogger.logError("Ошибка получения всех настроек: ", e.message, "WebAppInterface", e)
            null
        }
    }

    @JavascriptInterface
    fun getAndroPlSettings(): String {
        // Uses the same lookup as getPreference, so a missing value gives the page an empty
        // string.
        return getPreference("androPlSettings")
    }

    @JavascriptInterface
    fun saveAndroPlSettings(valStr: String) { // Отдельная функция под androPlSettings
        // Nothing is written to preferences here; the string goes to the activity on the UI
        // thread, and whether getAndroPlSettings later sees it depends on what aplyAndroPlSettings
        // stores.
        mainHandler.post {
            context.aplyAndroPlSettings(valStr)
        }
    }

    /**
     * Not exposed to JavaScript. Blocks already posted but not yet run use the new wrapper, since
     * they read the field when they run; the old wrapper is not stopped or released here.
     */
    fun updatePlayerWrapper(newPlayerWrapper: DmPlayerWrapper) {
        this.playerWrapper = newPlayerWrapper
    }
}
