/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It keeps the player's state and sends its
 * events on the main looper as the engine does. Tracks and length come from probing the media
 * with media3; playing only advances the clock, nothing is decoded or drawn.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.MetadataRetriever;
import androidx.media3.exoplayer.source.TrackGroupArray;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final long time;

        Event(int type, long time) {
            this.type = type;
            this.time = time;
        }

        public long getTimeChanged() {
            return time;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final long TICK_MS = 250;

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private EventListener listener;
    private Media media;
    private boolean probing;
    private boolean probed;
    private boolean playing;
    private long time;
    private long clockBase;
    private long length = -1;
    private TrackDescription[] audioTracks;
    private TrackDescription[] spuTracks;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private String aspectRatio;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is drawn, so there is no surface to bind to the layout.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles, boolean textureView) {
    }

    /**
     * Empty here; in LibVLC this detaches the video output from the layout given to attachViews.
     */
    public void detachViews() {
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        probing = false;
        probed = false;
        length = -1;
        audioTracks = null;
        spuTracks = null;
        audioTrack = -1;
        spuTrack = -1;
    }

    public void play() {
        if (media == null || playing || probing) {
            return;
        }
        if (probed) {
            start();
            return;
        }
        Media opened = media;
        probing = true;
        MetadataRetriever retriever = new MetadataRetriever.Builder(libVLC.context, MediaItem.fromUri(opened.uri)).build();
        ListenableFuture<TrackGroupArray> groups = retriever.retrieveTrackGroups();
        ListenableFuture<Long> duration = retriever.retrieveDurationUs();
        Futures.whenAllComplete(groups, duration).run(() -> {
            retriever.close();
            if (media != opened) {
                return;
            }
            probing = false;
            try {
                readTracks(Futures.getDone(groups));
                long durationUs = Futures.getDone(duration);
                length = durationUs == C.TIME_UNSET ? -1 : durationUs / 1000;
            } catch (Exception e) {
                send(Event.EncounteredError);
                return;
            }
            probed = true;
            start();
        }, handler::post);
    }

    private void readTracks(TrackGroupArray groups) {
        List<TrackDescription> audio = new ArrayList<>();
        List<TrackDescription> spu = new ArrayList<>();
        audio.add(new TrackDescription(-1, "Disable"));
        spu.add(new TrackDescription(-1, "Disable"));
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            Format format = group.getFormat(0);
            List<TrackDescription> list = group.type == C.TRACK_TYPE_AUDIO ? audio
                    : group.type == C.TRACK_TYPE_TEXT || MimeTypes.isText(format.sampleMimeType) ? spu : null;
            if (list == null) {
                continue;
            }
            String name = format.label != null ? format.label : "Track " + list.size();
            if (format.language != null) {
                name += " - [" + format.language + "]";
            }
            list.add(new TrackDescription(i, name));
        }
        audioTracks = audio.toArray(new TrackDescription[0]);
        spuTracks = spu.toArray(new TrackDescription[0]);
        if (audioTracks.length > 1) {
            audioTrack = audioTracks[1].id;
        }
    }

    private void start() {
        playing = true;
        clockBase = SystemClock.uptimeMillis();
        send(Event.Playing);
        handler.postDelayed(tick, TICK_MS);
    }

    private void tick() {
        if (!playing) {
            return;
        }
        syncTime();
        if (length >= 0 && time >= length) {
            time = length;
            playing = false;
            send(Event.EndReached);
            return;
        }
        send(Event.TimeChanged);
        handler.postDelayed(tick, TICK_MS);
    }

    private void syncTime() {
        long now = SystemClock.uptimeMillis();
        if (playing) {
            time += now - clockBase;
        }
        clockBase = now;
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type, time));
        }
    }

    public void pause() {
        if (!playing) {
            return;
        }
        syncTime();
        playing = false;
        handler.removeCallbacks(tick);
        send(Event.Paused);
    }

    /**
     * Sends no event here, while LibVLC reports a Stopped event when playback stops.
     */
    public void stop() {
        playing = false;
        handler.removeCallbacks(tick);
        time = 0;
    }

    public void release() {
        stop();
        media = null;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        syncTime();
        return time;
    }

    public void setTime(long time) {
        syncTime();
        this.time = time;
    }

    public long getLength() {
        return length;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(int id) {
        if (hasTrack(audioTracks, id)) {
            audioTrack = id;
        }
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public void setSpuTrack(int id) {
        if (hasTrack(spuTracks, id)) {
            spuTrack = id;
        }
    }

    private static boolean hasTrack(TrackDescription[] tracks, int id) {
        if (tracks != null) {
            for (TrackDescription track : tracks) {
                if (track.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Only stored and handed back by getAspectRatio here; LibVLC passes it to the video output to
     * change the displayed ratio.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
