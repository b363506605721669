/*
 * Stand-in for LibVLC: the real engine loads Android native libraries, which cannot run on this
 * JVM. This one keeps what the app builds it with; its MediaPlayer plays by probing the media
 * with media3 and keeping the clock, without decoding or drawing anything.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext();
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
