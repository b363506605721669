/*
 * Wraps one AccessibilityNodeInfo so a delegate subclass can add actions; addAction unwraps an
 * AccessibilityActionWrapper and passes its platform action to the node.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityNodeInfoWrapper {
    public final AccessibilityNodeInfo nodeInfo;

    public AccessibilityNodeInfoWrapper(AccessibilityNodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public void addAction(AccessibilityActionWrapper action) {
        nodeInfo.addAction(action.action);
    }
}
