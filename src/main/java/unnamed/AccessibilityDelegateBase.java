package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A view's accessibility delegate whose node info comes wrapped. originalDelegate does what the
 * view does by default; a subclass adds to it.
 */
public class AccessibilityDelegateBase extends View.AccessibilityDelegate {
    public final View.AccessibilityDelegate originalDelegate = new View.AccessibilityDelegate();

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoWrapper(info));
    }

    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoWrapper info) {
        originalDelegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo);
    }
}
