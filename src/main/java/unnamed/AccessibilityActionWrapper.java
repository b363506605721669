package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * An accessibility action: its id and the label a screen reader speaks for it.
 */
public final class AccessibilityActionWrapper {
    public final AccessibilityNodeInfo.AccessibilityAction action;

    public AccessibilityActionWrapper(int id, String label) {
        action = new AccessibilityNodeInfo.AccessibilityAction(id, label);
    }
}
