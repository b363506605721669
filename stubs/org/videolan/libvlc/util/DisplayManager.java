/*
 * Stand-in for LibVLC's display manager (see LibVLC.java): nothing is drawn, so it holds nothing.
 */
package org.videolan.libvlc.util;

import android.app.Activity;

public class DisplayManager {
    public DisplayManager(Activity activity, Object router, boolean cloneMode, boolean benchmark, boolean textureView) {
    }
}
