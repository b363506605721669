/*
 * Drives an ExoPlayer for a WebView page: control calls are posted to the main looper, and player
 * events go back to the page as myStb.playerListener JavaScript calls with numeric codes. The
 * listener registered in init handles play/pause, state, error, seek and track changes. When
 * playback starts it schedules refreshes of duration, the audio list and the subtitle list, and
 * starts a 500 ms position poll. Track and position data live in JSON arrays and volatile or
 * atomic fields, which the getters return without touching the player. clearData resets that state
 * when playback goes idle, ends or fails, and release must be the last call because it frees the
 * player.
 */
package com.example.fox333ru

import android.app.Activity
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppLogger
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

// Wrapper для ExoPlayer

class DmExoPlayerEx(
    private val activity: Activity,
    private val playerView: PlayerView,
    private val webView: WebView
) : DmPlayerWrapper() {

    /**
     * Built once in init and bound to playerView; every other method drives this instance, and
     * once released it cannot be used again.
     */
    private val exoPlayer: ExoPlayer
    /**
     * Backs isPlaying(). It follows isPlaying events, is forced true for any state other than idle
     * or ended (so also while buffering), and clearData resets it to false.
     */
    private var isPlayingExo: Boolean = false
    /**
     * One row per audio track group, each [groupIndex, id, LANG, label], rebuilt by
     * updateAudioTracks each time playback starts; null before that and after clearData.
     */
    var audioTracksData: JSONArray? = null
        private set
    @Volatile
    var currAudioTrackData: JSONArray? = null
        private set
    @Volatile
    private var subtitleTracksData: JSONArray? = null
    @Volatile
    private var currSubtitleTrackData: JSONArray? = null
    /**
     * Copied from exoPlayer.duration on the main looper; it can hold C.TIME_UNSET, a negative
     * value, which getMediaLen reports as 0.
     */
    var currMediaDuration: Long = 0
        private set
    /**
     * playVideo sets it and stop clears it before their posted work runs, so getLastUrl reflects
     * the request at once.
     */
    private var lastUrl: String? = null
    /**
     * Set by playVideo and consumed by the first updateSubtitles run after playback starts.
     */
    private var subtitlesResetPending = false // субтитры выключаются только при старте нового медиа
    /**
     * The active poll task, kept so stopPositionPolling can remove it; startPositionPolling stops
     * the previous one first, so only one is scheduled at a time.
     */
    private var positionUpdateRunnable: Runnable? = null
    /**
     * Runs every public control call and every refresh on the main looper, so callers on other
     * threads never call the player directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Last polled position in ms; atomic so getCurrentPosition can read it from any thread without
     * posting.
     */
    private val currentPosition = AtomicLong(0)
    /**
     * A separate main-looper handler used only by the poll; removeCallbacks on it cannot cancel
     * tasks posted through mainHandler, and the reverse also holds.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        // Настройка ExoPlayer с расширениями и fallback-декодерами
        val renderersFactory = DefaultRenderersFactory(activity)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)

        // With decoder fallback on, a decoder that fails to initialise makes the renderer try the
        // next one rather than fail playback at once.
        exoPlayer = ExoPlayer.Builder(activity, renderersFactory).build()
        // Binding the view lets it render video and subtitles; release unbinds it and
        // reattachViews binds it again.
        playerView.player = exoPlayer
        // Настройка стиля субтитров
        playerView.subtitleView?.apply {
            setBackgroundColor(android.graphics.Color.TRANSPARENT) // Прозрачный фон
            setApplyEmbeddedStyles(false) // Игнорируем встроенные стили
            setStyle(
                CaptionStyleCompat(
                    android.graphics.Color.WHITE, // Цвет текста
                    android.graphics.Color.TRANSPARENT, // Цвет фона
                    android.graphics.Color.TRANSPARENT, // Цвет окна
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE, // Тип края
                    android.graphics.Color.BLACK, // Цвет обводки
                    Typeface.DEFAULT // Шрифт
                )
            )
        }
        // Добавляем слушатель для событий ExoPlayer
        exoPlayer.addListener(object : Player.Listener {
            // Empty overrides leave those events unhandled; only the overrides with bodies talk to
            // the page.
            override fun onMetadata(metadata: Metadata) {}

            // On start it keeps the screen on, posts refreshes of duration, audio list and
            // subtitle list, sends code 5 and starts polling; on stop it drops the flag, sends
            // code 6 and stops polling. The refreshes are posted, so they run after this callback
            // returns, in the order they were queued.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    updateMediaDuration()
                    updateAudioTracks()
                    updateSubtitles()
                    webView.evaluateJavascript("javascript:myStb.playerListener(5,'StartPlay');", null)
                    startPositionPolling()
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    webView.evaluateJavascript("javascript:myStb.playerListener(6,'PausePlay');", null)
                    stopPositionPolling()
                }
                isPlayingExo = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The raw Media3 state goes to the page tagged MainState: 1 idle, 2 buffering, 3
                // ready, 4 ended. These values sit below the fixed codes 5 to 8 that the other
                // events use.
                webView.evaluateJavascript("javascript:myStb.playerListener(" + playbackState + " ,'MainState');", null)
                // Idle follows stop and errors, and ended follows the end of the media; both wipe
                // cached track and position data, so the getters return null or 0 until the next
                // start.
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    stopPositionPolling()
                    clearData()
                } else {
                    // Buffering and ready both count as playing here, so isPlaying() turns true
                    // during loading, before onIsPlayingChanged fires.
                    isPlayingExo = true
                }
            }

            // Error cleanup mirrors the idle case, then the page receives code 7.
            override fun onPlayerError(error: PlaybackException) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                stopPositionPolling()
                clearData()
                webView.evaluateJavascript("javascript:myStb.playerListener(7,'PlayError');", null)
            }

            // Fires whenever the available or selected tracks change, including after setAudioPID
            // or setSubtitlePID change the parameters, so it overwrites the current-track data
            // those methods stored.
            override fun onTracksChanged(tracks: Tracks) {
                updateCurrentAudioTrack(tracks)
                updateCurrentSubtitleTrack(tracks)
            }

            override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
            override fun onAudioSessionIdChanged(audioSessionId: Int) {}
            override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
            override fun onCues(cueGroup: CueGroup) {}
            override fun onCues(cues: List<Cue>) {}

            override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
            override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
            override fun onEvents(player: Player, events: Player.Events) {}
            override fun onIsLoadingChanged(isLoading: Boolean) {}
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
            override fun onPlayerErrorChanged(error: PlaybackException?) {}
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
            override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
            // Only seek discontinuities send code 8; other reasons are not reported.
            override fun onPositionDiscontinuity(reason: Int) {
                // Вызывается при перемотке
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    webView.evaluateJavascript("javascript:myStb.playerListener(8,'Seek');", null)
                }
            }
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            }
            override fun onRenderedFirstFrame() {}
            override fun onRepeatModeChanged(repeatMode: Int) {}
            override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
            override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
            override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
            override fun onSurfaceSizeChanged(width: Int, height: Int) {}
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
            override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
            override fun onVideoSizeChanged(videoSize: VideoSize) {}
            override fun onVolumeChanged(volume: Float) {}
        })
        
    }

    /**
     * Diagnostic only: for each MIME type it asks MediaCodecUtil for non-secure, non-tunneling
     * decoders and logs their names; a failure for one type is logged and the loop moves on to the
     * next.
     */
    override fun logAvailableDecoders() {
        val mimeTypes = listOf(
            // Аудио форматы
            "audio/mpeg",       // MP3 (общий)
            "audio/mpeg-L1",    // MP3 Layer 1
            "audio/mpeg-L2",    // MP3 Layer 2
            "audio/ac3",        // AC3
            "audio/eac3",       // E-AC3
            "audio/eac3-joc",   // E-AC3 JOC (Atmos)
            "audio/dts",        // DTS
            "audio/dts-hd",     // DTS-HD
            "audio/opus",       // Opus
            "audio/vorbis",     // Vorbis
            "audio/aac",        // AAC
            "audio/flac",       // FLAC
            "audio/pcm",        // PCM
            "audio/alac",       // ALAC

            // Видео форматы
            "video/mpeg2",      // MPEG-2
            "video/avc",        // H.264 (AVC)
            "video/hevc",       // H.265 (HEVC)
            "video/vp8",        // VP8
            "video/vp9",        // VP9
            "video/av1",        // AV1
            "video/mp4v-es",    // MPEG-4 Part 2
            "video/theora"      // Theora
        )

        mimeTypes.forEach { mimeType ->
            try {
                val decoders = MediaCodecUtil.getDecoderInfos(mimeType, false, false)
                decoders.forEach { decoder ->
                    Log.d("CODEC", "MIME: $mimeType -> decoder: ${decoder.name}")
                }
            } catch (e: Exception) {
                AppLogger.logError("Error for ", mimeType, "CODEC", e)
            }
        }
    }

    /**
     * Valid indices run from 0 to 4, the list length minus one; anything else returns null, which
     * setAspectRatio turns into FIT.
     */
    public override fun getAspectModeByIndex(index: Int): JSONObject?{
        return if (index >= 0 && index < aspectModeList.length()){
            aspectModeList.getJSONObject(index)
        }else{
            null
        }
    }

    /**
     * Returns the shared companion array instance, so any change a caller makes is seen by every
     * instance.
     */
    public override fun getAspectModeList(): JSONArray {
        return aspectModeList
    }

    /**
     * Resets everything derived from the current media; the listener calls it on idle, ended and
     * error. lastUrl and subtitlesResetPending are left as they are.
     */
    private fun clearData() {
        currAudioTrackData = null
        audioTracksData = null
        subtitleTracksData = null
        currSubtitleTrackData = null
        currMediaDuration = 0
        currentPosition.set(0)
        isPlayingExo = false
    }

    /**
     * Reduces a language string to a lowercase code. A trailing bracketed word wins, so "Russian
     * [ru]" gives "ru"; otherwise the first standalone word of two or three letters is used, so
     * "en-US" gives "en"; null or no match gives "NA".
     */
    private fun extractLanguage(input: String?): String {
        if (input != null) {
            val regex1 = Regex("""\[([a-zA-Z]+)\]$""", RegexOption.IGNORE_CASE)
            regex1.find(input)?.let {
                return it.groupValues[1].lowercase()
            }

            val regex2 = Regex("""\b([a-z]{2,3})\b""", RegexOption.IGNORE_CASE)
            regex2.find(input)?.let {
                return it.value.lowercase()
            }
        }

        return "NA"
    }

    /**
     * Stops any earlier poll first so two tasks never run at once.
     */
    private fun startPositionPolling() {
        stopPositionPolling()
        positionUpdateRunnable = object : Runnable {
            override fun run() {
                // Each run copies the position and re-posts itself 500 ms later, but only while
                // playing with a known duration; e.g. 10 s of playback gives about 20 updates. A
                // pause or C.TIME_UNSET duration writes 0 and ends the chain.
                if (exoPlayer.isPlaying && exoPlayer.duration != C.TIME_UNSET) {
                    val pos = exoPlayer.currentPosition
                    // Negative positions are stored as 0.
                    currentPosition.set(if (pos >= 0) pos else 0L)
                    handler.postDelayed(this, 500) // каждые 500мс
                } else {
                    currentPosition.set(0L)
                }
            }
        }
        // The first run is posted, not called, so it executes on the handler's looper.
        handler.post(positionUpdateRunnable!!)
    }

    /**
     * Removing the callbacks cancels the pending re-post, and nulling the field makes a second
     * call do nothing.
     */
    private fun stopPositionPolling() {
        positionUpdateRunnable?.let {
            handler.removeCallbacks(it)
            positionUpdateRunnable = null
        }
    }

    /**
     * Reports C.TIME_UNSET and any other negative duration as 0.
     */
    override fun getMediaLen(): Long {
        return if (currMediaDuration < 0) 0L else currMediaDuration
    }

    /**
     * Served from the poll cache, so while playing it can lag by up to about 500 ms, and it reads
     * 0 when not playing.
     */
    override fun getCurrentPosition(): Long {
        return currentPosition.get()
    }

    /**
     * The four PID getters return the cached JSON as text, or null if nothing was built yet or
     * clearData has run.
     */
    override fun getAudioPIDs(): String? {
        return audioTracksData?.toString()
    }

    override fun getCurrentAudioPID(): String? {
        return currAudioTrackData?.toString()
    }

    override fun getSubtitlePIDs(): String? {
        return subtitleTracksData?.toString()
    }

    override fun getCurrentSubtitlePID(): String? {
        return currSubtitleTrackData?.toString()
    }

    /**
     * Rebinds the player to the view, undoing the null binding that release sets.
     */
    override fun reattachViews() {
        playerView.player = exoPlayer
    }

    /**
     * lastUrl is set before posting; the rest runs on the main looper. Setting
     * subtitlesResetPending makes the next playback start turn subtitles off.
     */
    override fun playVideo(url: String) {
        lastUrl = url
        mainHandler.post {
            try {
                subtitlesResetPending = true
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val dataSourceFactory = DefaultDataSource.Factory(activity)
                val mediaItem = MediaItem.fromUri(url)
                val path = Uri.parse(url).path ?: url
                if (path.endsWith(".m3u8")) {
                    // HLS gets an explicit source with chunkless preparation off, so preparing
                    // loads media segments instead of relying on the playlist alone for track
                    // formats.
                    val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(false)
                        .createMediaSource(mediaItem)
                    exoPlayer.setMediaSource(hlsMediaSource)
                } else {
                    // Other URLs go through setMediaItem, and the player's default media source
                    // factory handles them.
                    exoPlayer.setMediaItem(mediaItem)
                }
                exoPlayer.prepare()
                // Playback begins once the player is ready; onIsPlayingChanged then does the start
                // work.
                exoPlayer.playWhenReady = true
            } catch (e: Exception) {
                AppLogger.logError("Ошибка воспроизведения: ", e.message, "ExoPlayer", e)
            }
        }
    }

    /**
     * The screen flag is cleared here as well as in the listener, so it drops even if no isPlaying
     * event follows.
     */
    override fun pause() {
        mainHandler.post {
            try {
                exoPlayer.pause()
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                AppLogger.logError("Ошибка паузы: ", e.message, "ExoPlayer", e)
            }
        }
    }

    /**
     * The flag is set before play so the screen stays on during any rebuffering.
     */
    override fun continuePlay() {
        mainHandler.post {
            try {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                exoPlayer.play()
            } catch (e: Exception) {
                AppLogger.logError("Ошибка продолжения воспроизведения: ", e.message, "ExoPlayer", e)
            }
        }
    }

    /**
     * lastUrl is cleared at once; the player then goes idle, and through onPlaybackStateChanged
     * the cached data is cleared too.
     */
    override fun stop() {
        lastUrl = null
        mainHandler.post {
            try {
                exoPlayer.stop()
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                AppLogger.logError("Ошибка остановки: ", e.message, "ExoPlayer", e)
            }
        }
    }

    /**
     * Stops the player unless it already ended, clears its items, unbinds the view, then releases;
     * it must be the last call made on this wrapper.
     */
    override fun release() {
        mainHandler.post {
            try {
                if (exoPlayer.playbackState != Player.STATE_ENDED) {
                    exoPlayer.stop()
                }
                exoPlayer.clearMediaItems()
                playerView.player = null
                exoPlayer.release()
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (e: Exception) {
                AppLogger.logError("Failed to release ExoPlayer: ", e.message, "ExoPlayer", e)
            }
        }
    }

    /**
     * Returns the cached flag rather than exoPlayer.isPlaying, so it can be read from any thread;
     * see isPlayingExo for when it is true.
     */
    override fun isPlaying(): Boolean {
        return isPlayingExo
    }

    /**
     * Seeks in ms on the main looper; the resulting seek discontinuity sends code 8 to the page.
     */
    override fun setPosTime(milliseconds: Long) {
        mainHandler.post {
         exoPlayer.seekTo(milliseconds)   
        }
    }

    /**
     * The argument is an index into aspectModeList, not a Media3 constant: 2 picks FIXED WIDTH,
     * while 7 or a JSON error falls back to FIT.
     */
    override fun setAspectRatio(aspectRatio: Int) {
        mainHandler.post {
            try {
                val mode = getAspectModeByIndex(aspectRatio)
                mode?.let {
                    val internalValue = it.getInt("internalValue")
                    playerView.resizeMode = internalValue
                } ?: run {
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT // Fallback
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка установки AspectRatio: ", e.message, "ExoPlayer", e)
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    }

    /**
     * Reads duration on the main looper when playback starts; for some streams it is still
     * C.TIME_UNSET at that moment.
     */
    fun updateMediaDuration() {
        mainHandler.post {
            currMediaDuration = exoPlayer.duration
        }
    }

    /**
     * For each audio group, each selected track appends four values to one flat array: its
     * position inside the group, its id (the text "null" if absent), the upper-case language or
     * NA, and the label plus language. Two selected tracks give eight values, and no audio groups
     * gives null.
     */
    private fun updateCurrentAudioTrack(tracks: Tracks) {
        val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioTracks.isEmpty()) {
            currAudioTrackData = null
            return
        }
        val jsonArray = JSONArray()
        
        audioTracks.forEach { group ->
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    val language = group.getTrackFormat(i).language
                    val id = group.getTrackFormat(i).id.toString()
                    jsonArray.put(i)
                    jsonArray.put(id)
                    jsonArray.put(language?.uppercase() ?: "NA")
                    jsonArray.put((group.getTrackFormat(i).label ?: "Track $i") + " - [${language?.uppercase() ?: "NA"}]")
                }
            }
        }
        currAudioTrackData = jsonArray
    }

    /**
     * Same flat layout for text tracks. With no text groups, or none selected, it holds the single
     * OFF row, which matches entry 0 of the subtitle menu.
     */
    private fun updateCurrentSubtitleTrack(tracks: Tracks) {
        val subtitleTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        if (subtitleTracks.isEmpty()) {
            val jsonArray = JSONArray()
            jsonArray.put(-1)
            jsonArray.put("-1")
            jsonArray.put("OFF")
            jsonArray.put("Disable")
            currSubtitleTrackData = jsonArray
            return
        }

        var jsonArray = JSONArray()
        subtitleTracks.forEach { group ->
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    val language = group.getTrackFormat(i).language
                    val id = group.getTrackFormat(i).id.toString()
                    jsonArray.put(i)
                    jsonArray.put(id)
                    jsonArray.put(language?.uppercase() ?: "NA")
                    jsonArray.put((group.getTrackFormat(i).label ?: "Track $i") + " - [${language?.uppercase() ?: "NA"}]")
                }
            }
        }
        
        if (jsonArray.length() < 1 ) {
            jsonArray = JSONArray()
            jsonArray.put(-1)
            jsonArray.put("-1")
            jsonArray.put("OFF")
            jsonArray.put("Disable")
        }

        currSubtitleTrackData = jsonArray
        
    }

    /**
     * pid indexes the audio groups in currentTracks order, the same order used for
     * audioTracksData. An out-of-range pid falls back to 0, so pid 5 with two groups selects group
     * 0.
     */
    public override fun setAudioPID(pid: Int) {
        mainHandler.post {
            try {
                val tracks = exoPlayer.currentTracks
                val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                if (audioTracks.isEmpty()) {
                    Log.e("ExoPlayer", "Нет доступных аудиодорожек")
                    return@post
                }

                // Создаем JSONArray с описанием аудиодорожек
                val jsonArray = JSONArray()
                audioTracks.forEachIndexed { index, group ->
                    val language = group.getTrackFormat(0).language ?: "NA"
                    val trackJson = JSONObject().apply {
                        put("index", index)
                        put("id", group.getTrackFormat(0).id ?: "null")
                        put("language", language.uppercase())
                        put("name", (group.getTrackFormat(0).label ?: "Track $index") + " - [${language.uppercase()}]")
                    }
                    jsonArray.put(trackJson)
                }

                val validIndex = if (pid >= 0 && pid < audioTracks.size) pid else 0

                val selectedGroup = audioTracks[validIndex]
                // The override picks track 0 of the group, so only the group's first format can be
                // chosen; setOverrideForType replaces any earlier audio override.
                val override = TrackSelectionOverride(selectedGroup.mediaTrackGroup, listOf(0))

                exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                    .setOverrideForType(override)
                    .build()

                // Формируем JSON с данными текущей дорожки
                val currentTrack = JSONArray()
                // The language goes through extractLanguage, so "Russian [ru]" is shown as RU.
                val language = selectedGroup.getTrackFormat(0).language?.let {
                    extractLanguage(it)
                } ?: "NA"
                val currentExtras = JSONObject()

                currentTrack.put(validIndex)
                currentTrack.put(selectedGroup.getTrackFormat(0).id ?: validIndex.toString())
                currentTrack.put(language.uppercase())
                currentTrack.put((selectedGroup.getTrackFormat(0).label ?: "Track $validIndex") + " - [${language.uppercase()}]")
                // The fifth element is an empty object, so this row has five values while the
                // other rows have four.
                currentTrack.put(currentExtras)

                // Обновляем данные
                currAudioTrackData = currentTrack
            } catch (e: Exception) {
                AppLogger.logError("Ошибка установки аудиодорожки: ", e.message, "ExoPlayer", e)
            }
        }
    }

    /**
     * Rebuilds the audio list from currentTracks on the main looper: one [index, id, LANG, label]
     * row per audio group, describing only the group's first format. The language falls back to NA
     * if reading it throws.
     */
    fun updateAudioTracks() {
        mainHandler.post {
            val tracks = exoPlayer.currentTracks
            val audioTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            val newAudioTracksData = JSONArray()
            audioTracks.forEachIndexed { index, group ->
                val language = try {
                    group.getTrackFormat(0).language ?: "NA"
                } catch (e: Exception) {
                    "NA"
                }
                val trackJson = JSONArray().apply {
                    put(index)
                    put(group.getTrackFormat(0).id)
                    put(language.uppercase())
                    put((group.getTrackFormat(0).label ?: "Track $index") + " - [${language.uppercase()}]")
                }
                newAudioTracksData.put(trackJson)
            }
            audioTracksData = newAudioTracksData
        }
    }

    /**
     * Builds the subtitle menu with the OFF row first, so menu index equals group index plus one;
     * e.g. entry 2 describes text group 1. Without a track selector it returns early and leaves
     * the data unchanged.
     */
    private fun updateSubtitles() {
        mainHandler.post {
            try {
                val trackSelector = exoPlayer.trackSelector
                if (trackSelector == null) {
                    Log.e("ExoPlayer", "TrackSelector is null, cannot update subtitles")
                    return@post
                }

                val textTracks = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
                val newSubtitleTracksData = JSONArray()

                // Первая запись - отключение субтитров
                val offTrack = JSONArray()
                offTrack.put(-1)
                offTrack.put("-1")
                offTrack.put("OFF")
                offTrack.put("Disable")
                newSubtitleTracksData.put(offTrack)

                // Формируем список доступных субтитровых дорожек
                textTracks.forEachIndexed { groupIndex, trackGroup ->
                    // Безопасно получаем язык
                    val language = trackGroup.getTrackFormat(0).language?.uppercase() ?: "NA"
                    // Формируем новый JSONArray для текущей дорожки
                    val trackJson = JSONArray().apply {
                        put(groupIndex)
                        put(trackGroup.getTrackFormat(0).id)
                        put(language)
                        put((trackGroup.getTrackFormat(0).label ?: "Track $groupIndex") + " - [$language]")
                    }
                    newSubtitleTracksData.put(trackJson)
                }

                // The menu is refreshed on every start, but the code after the check runs only
                // once per playVideo.
                subtitleTracksData = newSubtitleTracksData

                // A resume after a pause keeps the chosen track; only a new start turns subtitles off
                if (!subtitlesResetPending) return@post
                subtitlesResetPending = false
                // Отключаем все субтитры
                trackSelector.parameters = trackSelector.parameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()

                // Points at entry 0, the same OFF row object held in subtitleTracksData.
                currSubtitleTrackData = subtitleTracksData?.getJSONArray(0) ?: JSONArray().apply {
                    put(-1)
                    put("-1")
                    put("OFF")
                    put("Disable")
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка обновления субтитров: ", e.message, "VLCPlayer", e)
            }
        }
    }

    /**
     * ndx is a menu index. 0 disables text tracks; 2 reads group index 1 from its row and selects
     * track 0 of textTracks[1], provided its MIME type starts with text/ or application/. An
     * invalid ndx, missing tracks or selector, or an unsupported type is logged and changes
     * nothing.
     */
    override fun setSubtitlePID(ndx: Int) {
        mainHandler.post {
            try {
                val tracksData = subtitleTracksData
                if (tracksData != null && ndx >= 0 && ndx < tracksData.length()) {
                    val trackIndex = tracksData.getJSONArray(ndx).getInt(0)

                    val tracks = exoPlayer.currentTracks
                    val textTracks = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }

                    // The OFF row passes even without text groups, so turning subtitles off always
                    // works.
                    if (textTracks.isEmpty() && trackIndex != -1) {
                        Log.e("ST_EXOlayer", "Нет доступных субтитров")
                        return@post
                    }

                    val trackSelector = exoPlayer.trackSelector
                    if (trackSelector == null) {
                        Log.e("ST_EXOlayer", "TrackSelector is null, невозможно установить субтитры")
                        return@post
                    }

                    val parametersBuilder = trackSelector.parameters.buildUpon()

                    if (trackIndex == -1) {
                        // Отключаем все субтитры
                        parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        // Only the disable flag changes; any earlier text override stays in the
                        // parameters.
                        trackSelector.parameters = parametersBuilder.build()
                    } else {
                        if (trackIndex < 0 || trackIndex >= textTracks.size) {
                            Log.e("ST_EXOlayer", "Недопустимый индекс субтитров: $trackIndex, доступно групп: ${textTracks.size}")
                            return@post
                        }

                        val selectedGroup = textTracks[trackIndex]
                        val format = selectedGroup.getTrackFormat(0)

                        if (format.sampleMimeType?.startsWith("text/") != true &&
                            format.sampleMimeType?.startsWith("application/") != true) {
                            Log.e("ST_EXOlayer", "Формат субтитров не поддерживается: ${format.sampleMimeType}")
                            return@post
                        }

                        val override = TrackSelectionOverride(selectedGroup.mediaTrackGroup, listOf(0))

                        // Re-enabling the type is needed, otherwise the override would select
                        // nothing after an earlier OFF.
                        parametersBuilder
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(override)

                        trackSelector.parameters = parametersBuilder.build()
                    }

                    // Stores the chosen menu row; once the selection applies, onTracksChanged may
                    // replace it with its own flat form.
                    currSubtitleTrackData = subtitleTracksData?.getJSONArray(ndx)
                } else {
                    Log.e("ST_VLCPlayer", "Недопустимый индекс дорожки субтитров: $ndx или subtitleTracksData пуст")
                }
            } catch (e: Exception) {
                AppLogger.logError("Ошибка установки субтитров: ", e.message, "ST_EXOlayer", e)
            }

        }
    }

    /**
     * Returns the last URL passed to playVideo, or null after stop.
     */
    override fun getLastUrl(): String? {
        return lastUrl
    }

    companion object {
        /**
         * Five fixed modes shared by all instances. Each code equals its list index, name is for
         * display, and internalValue is the AspectRatioFrameLayout resize mode that setAspectRatio
         * applies to playerView.
         */
        private val aspectModeList = JSONArray().apply {
            put(JSONObject().apply {
                put("code", 0)
                put("command", "RESIZE_MODE_FIT")
                put("name", "FIT")
                put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FIT)
            })
            put(JSONObject().apply {
                put("code", 1)
                put("command", "RESIZE_MODE_FILL")
                put("name", "FILL")
                put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FILL)
            })
            put(JSONObject().apply {
                put("code", 2)
                put("command", "RESIZE_MODE_FIXED_WIDTH")
                put("name", "FIXED WIDTH")
                put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)
            })
            put(JSONObject().apply {
                put("code", 3)
                put("command", "RESIZE_MODE_FIXED_HEIGHT")
                put("name", "FIXED HEIGHT")
                put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT)
            })
            put(JSONObject().apply {
                put("code", 4)
                put("command", "RESIZE_MODE_ZOOM")
                put("name", "ZOOM")
                put("internalValue", AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
            })
        }
    }
}
