/*
 * Reads a content payload's clip data, flags and source, and converts the payload to ContentInfo.
 */
package unnamed;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ContentInfoWrapper {
    ClipData getClipData();

    int getFlags();

    int getSource();

    ContentInfo toContentInfo();
}
