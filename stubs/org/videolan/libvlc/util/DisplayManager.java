/*
 * Stand-in for LibVLC's display manager (see LibVLC.java): holds the activity the video is shown
 * in and how it is shown.
 */
package org.videolan.libvlc.util;

import android.app.Activity;

public class DisplayManager {
    public final Activity activity;
    public final boolean textureView;

    public DisplayManager(Activity activity, Object router, boolean cloneMode, boolean benchmark, boolean textureView) {
        this.activity = activity;
        this.textureView = textureView;
    }
}
