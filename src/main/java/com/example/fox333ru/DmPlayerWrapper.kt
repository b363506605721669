/*
 * Abstract player that WebAppInterface drives for the web page; switching players swaps the
 * implementation through updatePlayerWrapper while the bridge keeps calling the same methods.
 * Aspect modes come back as JSON, track lists and current tracks as nullable strings, and track
 * selection takes integer PIDs.
 */
package com.example.fox333ru

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class DmPlayerWrapper {
    abstract fun playVideo(url: String)
    abstract fun stop()
    abstract fun continuePlay()
    abstract fun pause()
    abstract fun isPlaying(): Boolean
    abstract fun release()
    abstract fun setAspectRatio(aspectRatio: Int)
    abstract fun getAspectModeList(): JSONArray
    /**
     * May return null, and is declared to throw JSONException, so Java callers must handle it.
     */
    @Throws(JSONException::class)
    abstract fun getAspectModeByIndex(index: Int): JSONObject?
    abstract fun getAudioPIDs(): String?
    abstract fun getSubtitlePIDs(): String?
    abstract fun setAudioPID(pid: Int)
    abstract fun setSubtitlePID(pid: Int)
    abstract fun getCurrentPosition(): Long
    abstract fun getMediaLen(): Long
    abstract fun getCurrentAudioPID(): String?
    abstract fun getCurrentSubtitlePID(): String?
    abstract fun setPosTime(milliseconds: Long)
    abstract fun logAvailableDecoders()
    abstract fun reattachViews()
    abstract fun getLastUrl(): String?
}
