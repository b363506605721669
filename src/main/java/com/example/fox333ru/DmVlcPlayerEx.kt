/*
 * Wraps a LibVLC media player behind the DmPlayerWrapper interface, drawing into a VLCVideoLayout
 * and reporting state to page script in the WebView through myStb.playerListener calls with
 * numeric codes. Construction posts initVlc and setupVlcVideoLayout to the main-thread handler;
 * initVlc turns the activity's player settings into LibVLC options and installs an event listener
 * that, on Playing, refreshes audio tracks, duration and subtitles and applies any deferred seek.
 * Most public calls post their work to that same handler, so they run in order behind
 * initialization and behind each other, while getters read volatile or atomic fields those tasks
 * fill. playVideo checks HTTP(S) reachability on a background thread before swapping in a new
 * Media; stop and release detach the views, shrink the surface and clear cached state.
 */
package com.example.fox333ru

import android.app.Activity
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.UNSET
import unnamed.AppLogger
import unnamed.Invokable

// Класс для видеоплеера на основе LibVLC
class DmVlcPlayerEx(
    private val activity: Activity,
    private val vlcContainer: VLCVideoLayout,
    private val webView: WebView
) : DmPlayerWrapper() {
    private val TAG_VLC = "VLCPlayer"
    /**
     * Created together with libVLC in initVlc and nulled together on init failure or in release;
     * playVideo rebuilds both when either is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null
    /**
     * The Media currently set on the player; it is released before playVideo builds a replacement,
     * and in stop and release.
     */
    private var currentMedia: Media? = null
    /**
     * Set on the calling thread before any posting, so getLastUrl reports a requested URL at once,
     * even before playback starts or if the URL check fails; stop clears it the same way.
     */
    private var lastUrl: String? = null // Последний воспроизведённый URL
    /**
     * Set to true by playVideo when it attaches a new Media and consumed by the first
     * updateSubtitles run after that.
     */
    private var subtitlesResetPending = false // субтитры выключаются только при старте нового медиа
    /**
     * Volatile because posted main-thread tasks write these arrays while the getters read them
     * without posting.
     */
    @Volatile private var audioTracksData: JSONArray? = null // Массив аудиодорожек
    @Volatile private var currAudioTrackData: JSONArray? = null // Текущая аудиодорожка
    @Volatile private var subtitleTracksData: JSONArray? = null // Массив дорожек субтитров
    @Volatile private var currSubtitleTrackData: JSONArray? = null // Текущая дорожка субтитров
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Options are positional: initVlc overwrites slots 2 to 8 from settings (2 deinterlace, 3
     * deinterlace mode, 4 hardware decoding, 5 video output, 6 loop filter, 7 file caching, 8
     * network caching), and an empty string drops the option in that slot. logAvailableDecoders
     * also reads slot 4, so reordering the list breaks both.
     */
    var vlcOptions = arrayListOf<String>(  //рабочий набор настроек
                "--no-xlib",
                "-v",
                "--video-filter=deinterlace",
                "--deinterlace-mode=auto",
                "--avcodec-hw=mediacodec-android",  //mediacodec-android ; none
                "--vout=android-opaque",
                "--avcodec-skiploopfilter=3", // Настройка кэширования
                "--file-caching=1500",
                "--network-caching=1500",
                "--no-skip-frames"
            )
    /**
     * A seek requested while not playing; the Playing event applies and clears it, and clearData
     * drops it.
     */
    private var pendingSeekPosition: Long? = null // отложенное позиционирование
    /**
     * Written by TimeChanged events and by seeks; an AtomicLong so getCurrentPosition can read it
     * without posting.
     */
    private val currentPosition = AtomicLong(0) // Текущая позиция
    /**
     * Filled from player.length when playback starts; getMediaLen turns a negative value into 0.
     */
    private val mediaDuration = AtomicLong(0) // Общая длительность
    /**
     * Starts equal to the caching values in vlcOptions; initVlc replaces it with the buffLength
     * setting and playVideo adds it to each Media.
     */
    var cacheSize:String="1500"

    /**
     * Posting defers LibVLC creation to the main looper, so the constructor returns before the
     * player exists and any work posted later queues behind initialization.
     */
    init {
        // Инициализация на главном потоке
        mainHandler.post {
            initVlc()
            setupVlcVideoLayout()
        }
    }

    // Применение фильтра деинтерлейсинга из настроек активности
    private fun applyVlcDeinterlace() {
        val deinterlace = (activity as? MainActivity)?.vlcDeinterlaceFiltr
        // The value "no" swaps the filter for an option that turns deinterlacing off and empties
        // slot 3; any other value becomes the deinterlace mode, for example "auto" gives
        // "--deinterlace-mode=auto".
        if (deinterlace == "no") {
            vlcOptions[2] = "--deinterlace=0"
            vlcOptions[3] = ""
            return
        }
        vlcOptions[2] = "--video-filter=deinterlace"
        vlcOptions[3] = "--deinterlace-mode=${deinterlace}"
    }

    /**
     * Reads MainActivity.androPlSettings, where each entry is an object carrying a string "val". A
     * missing key or a different activity type throws, which lands in the catch below: it reports
     * error 7-2 and leaves the player null, so the next playVideo tries again.
     */
    private fun initVlc() {
        try {
            //чтение и применение настроек плеера
            val settings = (activity as MainActivity).androPlSettings
            // Example: "no" gives slot 2 "--deinterlace=0" and an empty slot 3, while "auto" gives
            // "--video-filter=deinterlace" and "--deinterlace-mode=auto".
            val deinterlace = settings.getJSONObject("vlcDeinterlace").getString("val")
            if(deinterlace=="no") {
                vlcOptions[2]="--deinterlace=0"
                vlcOptions[3]=""
            }else {
                vlcOptions[2]="--video-filter=deinterlace"
                vlcOptions[3]= "--deinterlace-mode=${deinterlace}"
            }

            // The value "5" removes the loop-filter option; any other value is passed through, so
            // "3" gives "--avcodec-skiploopfilter=3".
            val aFilter = settings.getJSONObject("vlcAFFilter").getString("val")
            if(aFilter=="5") {
                vlcOptions[6]=""
            }else {
                vlcOptions[6]= "--avcodec-skiploopfilter=${aFilter}"
            }

            // Only "0" keeps hardware decoding through MediaCodec; every other value turns
            // hardware decoding off.
            val aVCodec = settings.getJSONObject("vlcAVCodec").getString("val")
            vlcOptions[4]= if(aVCodec=="0") "--avcodec-hw=mediacodec-android" else "--avcodec-hw=none" //mediacodec-android ; none

            var asVout = settings.getJSONObject("vlcVOut").getString("val")
            // "1" and "2" map to named outputs and "99" drops the option; every other value,
            // including unknown ones, falls back to android-opaque.
            when(asVout) {
                "1"->asVout="android-display"
                "2"->asVout = "opengles2"
                "99"->{}
                else ->asVout="android-opaque"
            }
            // After the mapping, "99" empties slot 5 and leaves the output choice to LibVLC; for
            // example "2" becomes "--vout=opengles2".
            if(asVout=="99") {
                vlcOptions[5]=""
            }else {
                vlcOptions[5]= "--vout=${asVout}"
            }

            // The local shadows the field, hence the qualified assignment; one value drives both
            // caching options, so "3000" gives "--file-caching=3000" and "--network-caching=3000".
            val cacheSize = settings.getJSONObject("buffLength").getString("val")
            this@DmVlcPlayerEx.cacheSize=cacheSize
            vlcOptions[7]="--file-caching=${cacheSize}"
            vlcOptions[8]="--network-caching=${cacheSize}"
            Log.d(TAG_VLC, "Применены настройки: deinterlace=${deinterlace}, affilter=${aFilter}, avcodec=${aVCodec}, vout=${asVout}, buff=${cacheSize}")

            // LibVLC receives the whole list, including the empty strings left in dropped slots.
            libVLC = LibVLC(activity, vlcOptions)
            mediaPlayer = MediaPlayer(libVLC).apply {
                // Events are mapped to playerListener codes: 4 for end, 5 for start, 6 for pause
                // and 7 with a subcode for errors; other event types are ignored.
                setEventListener { event ->
                    when (event.type) {
                        // End of media lets the screen sleep again and wipes the track lists,
                        // duration and position before the page hears code 4.
                        MediaPlayer.Event.EndReached -> {
                            // Конец воспроизведения
                            (activity as MainActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            clearData() // Очищаем данные при остановке
                            webView.evaluateJavascript("javascript:myStb.playerListener(4,'MainState');", null)
                        }

                        // Subcode 7-1 marks a playback error reported by VLC, apart from 7-2 (init
                        // failed), 7-4 (URL unreachable), 7-5 (start failed) and 7-6 (no player).
                        MediaPlayer.Event.EncounteredError -> {
                            // Ошибка воспроизведения
                            (activity as MainActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            clearData() // Очищаем данные при ошибке
                            webView.evaluateJavascript(
                                "javascript:myStb.playerListener(7,'PlayError 7-1');",
                                null
                            )
                        }

                        // Playing fires on the first start and again on every resume after a
                        // pause, so the track lists and duration are rebuilt each time.
                        MediaPlayer.Event.Playing -> {
                            // Возобновлено воспроизведение
                            (activity as MainActivity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // Запрещаем экран
                            // These three helpers post their own tasks, so they run after this
                            // handler returns, which is after the deferred seek below has been
                            // applied and the page has been told playback started.
                            updateAudioTracks() // Обновляем аудиодорожки
                            updateMediaDuration()
                            updateSubtitles() // Обновляем субтитры
                            vlcContainer.visibility = View.VISIBLE // Видимость VLCVideoLayout
                            // setPosTime only seeks while playing, so a seek asked for earlier is
                            // applied here, once, as soon as playback begins.
                            pendingSeekPosition?.let { position ->
                                mediaPlayer?.time = position
                                currentPosition.set(position)
                                pendingSeekPosition = null // Сбрасываем отложенную позицию
                            }
                            webView.evaluateJavascript("javascript:myStb.playerListener(5,'StartPlay');", null)
                        }

                        MediaPlayer.Event.Paused -> {
                            // Пауза
                            (activity as MainActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            webView.evaluateJavascript("javascript:myStb.playerListener(6,'PausePlay');", null)
                        }

                        // The event time is in milliseconds, the same unit setPosTime and
                        // getCurrentPosition use.
                        MediaPlayer.Event.TimeChanged -> {
                            // Обновление позиции воспроизведения
                            currentPosition.set(event.timeChanged)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Leaving both fields null makes playVideo call initVlc again on its next request.
            AppLogger.logError("Ошибка инициализации LibVLC: ", e.message, TAG_VLC, e)
            webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-2');", null)
            mediaPlayer = null
            libVLC = null
        }
    }

    /**
     * Posts again, so from init it runs after initVlc's task, and from playVideo after the current
     * playVideo task. It shrinks the container to 1x1 but keeps it visible, then attaches the
     * player's output to it; nothing happens to the player if it is null.
     */
    private fun setupVlcVideoLayout() {
        // Настройка VLCVideoLayout
        mainHandler.post {
            try {
                // Используем DisplayManager
                val displayManager = DisplayManager(activity, null, false, false, false)
                hideSurface(true)
                mediaPlayer?.attachViews(vlcContainer, displayManager, false, false)
            } catch (e: Exception) {
                AppLogger.logError("Ошибка настройки VLCVideoLayout: ", e.message, TAG_VLC, e)
            }
        }
    }

    /**
     * Saves the URL at once, then on the main thread makes sure a player exists, reattaches views
     * and starts the reachability check; only a positive check replaces the media and starts
     * playback.
     */
    override fun playVideo(url: String) {
        lastUrl = url // Сохраняем URL
        mainHandler.post {
            // Covers a player that was released or whose earlier initialization failed.
            if (mediaPlayer == null || libVLC == null) {
                initVlc()
            }
            setupVlcVideoLayout()

            // Reached when initVlc failed again: the page gets 7-6 and the request ends without
            // checking the URL.
            val player = mediaPlayer ?: run {
                Log.e(TAG_VLC, "MediaPlayer равен null после повторной инициализации")
                webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-6');", null)
                return@post
            }

            // Проверка URL на доступность
            checkUrlAccessibility(url) { isAccessible ->
                if (!isAccessible) {
                    webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-4');", null)
                    return@checkUrlAccessibility
                }

                try {
                    // Устанавливаем флаг сохранения экрана
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                    // Останавливаем воспроизведение, если оно активно
                    if (player.isPlaying || player.media != null) {
                        player.stop()
                    }

                    // Освобождаем предыдущий Media
                    currentMedia?.release()

                    // Создаём новый Media
                    val media = Media(libVLC, Uri.parse(url)).apply {
                        // Options with a leading colon apply to this Media only; they repeat the
                        // cache size from settings, for example ":network-caching=1500".
                        addOption(":network-caching=${cacheSize}")
                        addOption(":file-caching=${cacheSize}")
                    }
                    currentMedia = media
                    // Marks this as a new start, so the next updateSubtitles turns subtitles off
                    // instead of keeping the previous choice.
                    subtitlesResetPending = true

                    // Устанавливаем Media и начинаем воспроизведение
                    player.media = media
                    player.play()
                } catch (e: Exception) {
                    AppLogger.logError("Ошибка начала воспроизведения: ", e.message, TAG_VLC, e)
                    webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError 7-5');", null)
                }
            }
        }
    }

    /**
     * Clears lastUrl at once; the rest runs on the main thread and leaves the player and LibVLC
     * alive for reuse.
     */
    override fun stop() {
        lastUrl = null // Очищаем URL при остановке
        mainHandler.post {
            try {
                mediaPlayer?.stop()
                // The player lets go of its Media before that Media is released and dropped.
                mediaPlayer?.media = null

                currentMedia?.release()
                currentMedia = null
                //закрываем поверхность отображения
                mediaPlayer?.detachViews()
                hideSurface()
                // Сбрасываем флаг сохранения экрана
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Resets the track lists, the pending seek, the duration and the position to their
                // empty values.
                clearData()
            } catch (e: Exception) {
                AppLogger.logError("Ошибка остановки воспроизведения: ", e.message, TAG_VLC, e)
            }
        }
    }

    /**
     * Rather than removing the view, it pins the container to the parent's top-left corner at 1x1
     * pixel with 1-pixel margins. With keepVisible true it stays VISIBLE, as used before attaching
     * views; otherwise it becomes INVISIBLE below Android N (API 24) and GONE from N onward.
     */
    fun hideSurface(keepVisible:Boolean=false) {
        val vlcParams = vlcContainer.getLayoutParams() as ConstraintLayout.LayoutParams
        vlcParams.leftToLeft = PARENT_ID
        vlcParams.topToTop = PARENT_ID
        // Unsetting the right and bottom constraints keeps the view from stretching to the
        // parent's size.
        vlcParams.rightToRight = UNSET
        vlcParams.bottomToBottom = UNSET
        vlcParams.width = 1
        vlcParams.height = 1
        vlcParams.leftMargin = 1
        vlcParams.topMargin = 1
        vlcContainer.setLayoutParams(vlcParams)
        vlcContainer.requestLayout()
        vlcContainer.visibility= if(!keepVisible) (if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N) View.INVISIBLE else View.GONE) else View.VISIBLE
    }

    /**
     * Tears down in order: stop, detach views, drop and release the Media, release the player,
     * release LibVLC. It then nulls both references so the next playVideo rebuilds them; lastUrl
     * and the cached track data are left as they were.
     */
    override fun release() {
        mainHandler.post {
            try {
                hideSurface()
                // Остановка воспроизведения, если оно активно
                mediaPlayer?.stop()
                // Отключение поверхности рендеринга
                mediaPlayer?.detachViews()
                // Сброс Media, если оно установлено
                mediaPlayer?.media = null
                currentMedia?.release()
                currentMedia = null
                // Освобождение MediaPlayer
                mediaPlayer?.release()
                // Освобождение LibVLC
                libVLC?.release()

                mediaPlayer = null
                libVLC = null
                hideSurface()
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                AppLogger.logError("Ошибка освобождения ресурсов: ", e.message, TAG_VLC, e)
            }
        }
    }

    override fun isPlaying(): Boolean {
        // Asks the player directly without posting; a null player counts as not playing.
        return mediaPlayer?.isPlaying == true
    }

    override fun getCurrentPosition(): Long {
        return currentPosition.get()
    }

    override fun getMediaLen(): Long {
        val duration = mediaDuration.get()
        // A negative stored length, as when the duration is not known, is reported as 0.
        return if (duration < 0) 0 else duration

    }

    override fun getLastUrl(): String? {
        return lastUrl
    }

    /**
     * Seeks at once only while playing; otherwise it stores the target for the next Playing event,
     * and a later call replaces an earlier stored target. Example: setPosTime(60000) while paused
     * stores 60000, and on resume the player jumps to 60 seconds.
     */
    override fun setPosTime(milliseconds: Long) {
            mainHandler.post {
                try {
                    mediaPlayer?.let { player ->
                        // Перемотка возможна только после начала воспроизведения (PLAYING)
                        if (player.isPlaying) {
                            player.time = milliseconds
                            currentPosition.set(milliseconds) // Обновляем текущую позицию
                            pendingSeekPosition = null // Сбрасываем отложенную позицию
                        } else {
                            pendingSeekPosition = milliseconds // Откладываем перемотку до PLAYING
                        }
                    } ?: run {
                        Log.e(TAG_VLC, "MediaPlayer равен null в setPosTime")
                    }
                } catch (e: Exception) {
                    AppLogger.logError("Ошибка перемотки: ", e.message, TAG_VLC, e)
                }
        }
    }

    /**
     * The index is a row position in audioTracksData, not a track id; the id comes from column 1
     * of that row, a numeric string that JSONArray.getInt parses. Example: rows [1,"1",...] and
     * [2,"2",...] with index 1 select track id 2.
     */
    override fun setAudioPID(index: Int) {
        mainHandler.post {
            try {
                mediaPlayer?.let { player ->
                    audioTracksData?.let { data ->
                        if (index < 0 || index >= data.length()) {
                            Log.e("AT VLCPlayer", "Недопустимый индекс аудиодорожки: $index или audioTracksData пуст")
                            return@post
                        }
                        val trackData = data.getJSONArray(index)
                        val trackID = trackData.getInt(1) // Получаем ID дорожки (индекс 1)
                        player.audioTracks
                        player.audioTrack = trackID
                        currAudioTrackData = trackData
                    } ?: run {
                        Log.e("AT VLCPlayer", "Недопустимый индекс аудиодорожки: $index или audioTracksData пуст")
                    }
                } ?: run {
                    Log.e(TAG_VLC, "MediaPlayer равен null в setAudioPID")
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка установки аудиодорожки: ", e.message, TAG_VLC, e)
            }
        }
    }

    override fun getAudioPIDs(): String? {
        // Returns the JSON text of the row list, or null before playback starts or after
        // clearData.
        return audioTracksData?.toString()
    }

    override fun getCurrentAudioPID(): String? {
        return currAudioTrackData?.toString()
    }

    /**
     * Builds one row per VLC subtitle track as [position, id string, language, name]; a track with
     * id -1 or without a name gets language "OFF". Example: a track named "Track 1 - [English]"
     * gets language "ENGLISH" from extractLanguage.
     */
    private fun updateSubtitles() {
        mainHandler.post {
            try {
                val tracks = mediaPlayer?.spuTracks // Получаем массив дорожек субтитров
                if (tracks != null && tracks.isNotEmpty()) {
                    // Формируем subtitleTracksData
                    subtitleTracksData = JSONArray().apply {
                        var indexCounter = 0 // Счётчик индекса
                        tracks.forEach { track ->
                            put(JSONArray().apply {
                                put(indexCounter++) // index
                                put(track.id.toString()) // PID (ID дорожки) как строка
                                val pid = if (track.id != -1) {
                                    track.name?.let { extractLanguage(it) } ?: "OFF"
                                } else "OFF"
                                put(pid) // PID
                                // An unnamed track is named after its position; indexCounter has
                                // already been incremented, hence the minus one.
                                put(track.name ?: "Subtitle ${indexCounter - 1}") // name
                            })
                        }
                    }
                    // A resume after a pause keeps the chosen track; only a new start turns subtitles off
                    if (!subtitlesResetPending) return@post
                    // Clearing the flag here means only the first Playing after a new Media turns
                    // subtitles off; later resumes keep the viewer's choice.
                    subtitlesResetPending = false
                    // Отключаем субтитры
                    mediaPlayer?.spuTrack = -1
                    // Устанавливаем по умолчанию первую дорожку ("Disable")
                    currSubtitleTrackData = subtitleTracksData?.getJSONArray(0) ?: JSONArray().apply {
                        put(0) // index
                        put("-1") // PID
                        put("OFF") // PID
                        put("Disable") // name
                    }

                } else {
                    // Если дорожек нет, ставим "Disable"
                    subtitleTracksData = JSONArray().apply {
                        put(JSONArray().apply {
                            put(0) // index
                            put("-1") // PID
                            put("OFF") // PID
                            put("Disable") // name
                        })
                    }
                    currSubtitleTrackData = subtitleTracksData?.getJSONArray(0)
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка обновления субтитров: ", e.message, TAG_VLC, e)
            }
        }
    }

    override fun getSubtitlePIDs(): String? {
        return subtitleTracksData?.toString()
    }

    /**
     * ndx is a row position in subtitleTracksData. The id from column 1 is applied only if the
     * current player still lists a track with that id; otherwise the choice is logged and the
     * current selection stays as it was.
     */
    override fun setSubtitlePID(ndx: Int) {
        mainHandler.post {
            try {
                mediaPlayer?.let { player ->
                    subtitleTracksData?.let { data ->
                        if (ndx < 0 || ndx >= data.length()) {
                            Log.e("ST_VLCPlayer", "Недопустимый индекс дорожки субтитров: $ndx или subtitleTracksData пуст")
                            return@post
                        }
                        val trackData = data.getJSONArray(ndx)
                        val pId = trackData.getInt(1) // Получаем PID (ID дорожки)
                        //проверяем корректность
                        val tracks = player.spuTracks
                        tracks?.forEach { track ->
                            if(track.id==pId) {
                                player.spuTrack = pId
                                currSubtitleTrackData = subtitleTracksData?.getJSONArray(ndx)
                                // Leaves both the loop and the posted task once a match has been
                                // applied, so the not-found log below is reached only when no
                                // track matched.
                                return@post
                            }
                        }
                        Log.e(TAG_VLC, "Субтитры с PID $pId не найдены")
                    }?: run {
                        Log.e("ST_VLCPlayer", "Недопустимый индекс дорожки субтитров: $ndx или subtitleTracksData пуст")
                    }
                } ?: run {
                    Log.e(TAG_VLC, "MediaPlayer равен null в setSubtitlePID")
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка установки субтитров: ", e.message, TAG_VLC, e)
            }
        }
    }

    override fun getCurrentSubtitlePID(): String? {
        return currSubtitleTrackData?.toString()
    }

    override fun getAspectModeList(): JSONArray {
        // Returns the shared list itself, so every player instance hands out the same JSONArray.
        return DmVlcPlayerEx.aspectModeList
    }

    override fun getAspectModeByIndex(index: Int): JSONObject? {
        // An out-of-range index returns null; setAspectRatio treats that as the fitting mode.
        if(index<0||index>= DmVlcPlayerEx.aspectModeList.length()) return null
        return DmVlcPlayerEx.aspectModeList.getJSONObject(index)
    }

    /**
     * The argument is a row position in aspectModeList, which equals its code. Example: 3 selects
     * "16:9"; an unknown index or an exception both fall back to a null ratio, the same as FIT.
     */
    override fun setAspectRatio(aspectRatio: Int) {
        mainHandler.post {
            try {
                val mode = getAspectModeByIndex(aspectRatio)
                if (mode != null) {
                    // The FIT row stores JSONObject.NULL, which isNull detects, so the player
                    // receives a real null instead of a string.
                    val internalValue = if (mode.isNull("internalValue")) null else mode.getString("internalValue")
                    mediaPlayer?.aspectRatio = internalValue // null для FIT
                    vlcContainer.requestLayout()
                } else {
                    // Некорректный index
                    mediaPlayer?.aspectRatio = null
                    vlcContainer.requestLayout()
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка установки AspectRatio: ", e.message, TAG_VLC, e)
                mediaPlayer?.aspectRatio = null
                vlcContainer.requestLayout()
            }
        }
    }

    /**
     * Resumes the current media; the Playing event that follows rebuilds the track lists and
     * applies any pending seek.
     */
    override fun continuePlay() {
        mainHandler.post {
            try {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                mediaPlayer?.play()
            } catch (e: Exception) {
                AppLogger.logError("Ошибка возобновления воспроизведения: ", e.message, TAG_VLC, e)
            }
        }
    }

    override fun pause() {
        mainHandler.post {
            try {
                // The Paused event also clears the keep-screen-on flag and sends code 6 to the
                // page.
                mediaPlayer?.pause()
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                AppLogger.logError("Ошибка приостановки воспроизведения: ", e.message, TAG_VLC, e)
            }
        }
    }

    /**
     * Runs at once on the caller's thread instead of being posted, and builds a fresh
     * DisplayManager for each reattachment.
     */
    override fun reattachViews() {
        mediaPlayer?.detachViews()
        mediaPlayer?.attachViews(vlcContainer, DisplayManager(activity, null, false, false, false), false, false)
    }

    /**
     * Logs the hardware-decoding option in slot 4, then every non-encoder codec the device lists
     * with the media types it supports.
     */
    override fun logAvailableDecoders() {
        // Декодеры устройства, которыми VLC декодирует через mediacodec-android; vlcOptions[4] - включено ли это
        Log.d("CODEC", "VLC: ${vlcOptions[4]}")
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { !it.isEncoder }.forEach { codec ->
            Log.d("CODEC", "VLC decoder: ${codec.name} -> ${codec.supportedTypes.joinToString()}")
        }
    }

    /**
     * Starts a new thread for each call. Every path that ends normally or through an Exception
     * posts exactly one answer back to the main thread, so the callback can touch views.
     */
    private fun checkUrlAccessibility(url: String, callback: (Boolean) -> Unit) {
        Thread {
            try {
                // Only an HTTP address has a status to check; VLC opens the others (file, udp, rtsp) itself
                if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                    mainHandler.post { callback(true) }
                    return@Thread
                }
                val urlConnection = (URL(url).openConnection() as HttpURLConnection).apply {
                    // GET, since some servers refuse HEAD; only the status and headers are read
                    // before disconnecting. Each of connect and read may wait up to 5 seconds.
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                urlConnection.connect()
                // The status is read inside try so the connection is closed even when reading it
                // fails; an exception here reaches the catch and reports false.
                val responseCode = try { urlConnection.responseCode } finally { urlConnection.disconnect() }
                // Код ответа 200-299 указывает на доступность
                val isAccessible = responseCode in 200..299
                mainHandler.post { callback(isAccessible) }
            } catch (e: Exception) {
                AppLogger.logError("URL недоступен: ", e.message, TAG_VLC, e)
                mainHandler.post { callback(false) }
            }
        }.start()
    }
    /**
     * Stores player.length in milliseconds as read; a negative value is clamped only when
     * getMediaLen reads it.
     */
    private fun updateMediaDuration() {
        mainHandler.post {
            mediaPlayer?.let { player ->
                val length = player.length
                mediaDuration.set(length)
            }
        }
    }

    /**
     * Builds rows [id, id string, language, name] from VLC's audio tracks, skipping id -1, then
     * picks the current track or the first real one. Example: tracks (-1 "Disable"), (1 "Track 1 -
     * [Russian]"), (2 unnamed) give [1,"1","RUSSIAN",...] and [2,"2","NA","Track 2"].
     */
    private fun updateAudioTracks() {
        mainHandler.post {
            try {
                mediaPlayer?.let { player ->
                    val tracks = player.audioTracks // Получаем массив аудиодорожек
                    if (tracks.isNullOrEmpty()) {
                        audioTracksData = null
                        currAudioTrackData = null
                        return@post
                    }
                    // Формируем audioTracksData
                    var idx = 0;
                    audioTracksData = JSONArray().apply {
                        tracks?.forEach { track ->
                            if(track.id!=-1) {
                                put(JSONArray().apply {
                                    put(track.id) // Используем id как idx и pid
                                    put(track.id.toString()) // PID как строка
                                    put(extractLanguage(track.name)) // Язык из названия
                                    put(track.name ?: "Track ${idx}") // Описание или "Track ${index}"
                                })
                            }
                            // idx counts every track, including skipped ones, so the fallback name
                            // uses the track's position in VLC's list.
                            idx++
                        }
                    }
                    var setFl = false;
                    // Инициализируем текущую аудиодорожку
                    val currentTrackId = player.audioTrack
                    // Keeps VLC's current selection when it has one; otherwise the block below
                    // selects the first track whose id is not -1 and makes it current, or clears
                    // the current row when there is none.
                    if (currentTrackId != -1) {
                        // Используем текущую дорожку, если она установлена
                        tracks?.find { it.id == currentTrackId }?.let { track ->
                            currAudioTrackData = JSONArray().apply {
                                put(track.id)
                                put(track.id.toString())
                                put(extractLanguage(track.name))
                                put(track.name ?: "Track ${currentTrackId}")
                            }
                            setFl = true
                        }
                    }
                    if(!setFl) {
                        // Выбираем первую доступную дорожку
                        val firstTrack = tracks?.firstOrNull { it.id != -1 }
                        if (firstTrack != null) {
                            player.audioTrack = firstTrack.id // Устанавливаем на первую дорожку
                            currAudioTrackData = JSONArray().apply {
                                put(firstTrack.id)
                                put(firstTrack.id.toString())
                                put(extractLanguage(firstTrack.name))
                                put(firstTrack.name ?: "Track 0")
                            }
                        } else {
                            currAudioTrackData = null
                        }
                    }
                } ?: run {
                    Log.e(TAG_VLC, "MediaPlayer равен null в updateAudioTracks")
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка обновления аудиодорожек: ", e.message, TAG_VLC, e)
            }
        }
    }


    // Метод очистки данных
    private fun clearData() {
        // Resets only the per-media data; lastUrl, the player and subtitlesResetPending are left
        // untouched.
        audioTracksData = null
        currAudioTrackData = null
        subtitleTracksData = null
        currSubtitleTrackData = null
        pendingSeekPosition = null
        mediaDuration.set(0)
        currentPosition.set(0)
    }

    // Извлечение языка из имени аудиодорожки (например, "Audio Track [ENG]")
    private fun extractLanguage(trackName: String?): String {
        // First tries a bracketed word at the end of the name, then the first standalone two- or
        // three-letter word, then "NA". Examples: "Track 2 - ru" gives "RU", "Track 1 - Stereo"
        // gives "NA", and a null name gives "NA".
        return trackName?.let {
            val regex = "\\[([a-zA-Z]+)\\]$".toRegex(RegexOption.IGNORE_CASE)
            regex.find(it)?.groupValues?.get(1)?.uppercase() ?:
            "\\b([a-z]{2,3})\\b".toRegex(RegexOption.IGNORE_CASE).find(it)?.value?.uppercase() ?: "NA"
        } ?: "NA"
    }

    companion object {
        /** Передаёт флаг обратному вызову (unnamed.DispatchRunnable, вид 1). */
        @JvmStatic
        fun notifyAccessibility(callback: Invokable, flag: Boolean) {
            // Calls the callback at once on the caller's thread with the given flag.
            callback.invoke(flag)
        }

        /**
         * Each row's position equals its code, and setAspectRatio and getAspectModeByIndex look
         * rows up by position, so a new mode must be added with the next code at the end.
         * internalValue is what the player receives as its aspect ratio.
         */
        private val aspectModeList: JSONArray = JSONArray().apply {
            put(JSONObject().apply {
                put("code", 0)
                put("command", "FIT")
                put("name", "FIT")
                put("internalValue", JSONObject.NULL)
            })
            put(JSONObject().apply {
                put("code", 1)
                put("command", "FILL")
                put("name", "FILL")
                put("internalValue", "fill")
            })
            put(JSONObject().apply {
                put("code", 2)
                put("command", "21:9")
                put("name", "21:9")
                put("internalValue", "21:9")
            })
            put(JSONObject().apply {
                put("code", 3)
                put("command", "16:9")
                put("name", "16:9")
                put("internalValue", "16:9")
            })
            put(JSONObject().apply {
                put("code", 4)
                put("command", "4:3")
                put("name", "4:3")
                put("internalValue", "4:3")
            })
            put(JSONObject().apply {
                put("code", 5)
                put("command", "5:4")
                put("name", "5:4")
                put("internalValue", "5:4")
            })
            put(JSONObject().apply {
                put("code", 6)
                put("command", "1:1")
                put("name", "1:1")
                put("internalValue", "1:1")
            })
        }
    }
}
