/*
 * Adds accessibility details for one of several views, chosen by the type given at construction
 * along with a target object that each case casts. Type 0 copies a checkable image button's
 * checked state into events and node info. Type 1 reports a toggle group's button as one item in a
 * single-row collection. Type 2 relabels a content fragment's click action by whether its panel is
 * showing. Any other type marks a navigation item checkable from its menu data. Each node-info
 * case first lets the wrapped delegate fill in the node.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.internal.NavigationMenuItemView;

public final class ViewAccessibilityDelegate extends AccessibilityDelegateBase {
    public final int type;
    public final Object target;

    public ViewAccessibilityDelegate(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        // Only type 0 adds the checked state to the event; the other types keep the base event.
        switch (this.type) {
            case 0:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                accessibilityEvent.setChecked(((CheckableImageButton) this.target).isChecked());
                return;
            default:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                return;
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoWrapper info) {
        int column;
        switch (this.type) {
            case 0:
                originalDelegate.onInitializeAccessibilityNodeInfo(view, info.nodeInfo);
                // Checkable and checked are read from the button on each call, so the node
                // reflects the button's current state.
                info.nodeInfo.setCheckable(((CheckableImageButton) target).isCheckable());
                info.nodeInfo.setChecked(((CheckableImageButton) target).isChecked());
                return;
            case 1:
                originalDelegate.onInitializeAccessibilityNodeInfo(view, info.nodeInfo);
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) target;
                if (view instanceof MaterialButton) {
                    // The column index counts only MaterialButton children that are not GONE
                    // and come before view. For children [button, gone button, view] it is 1.
                    column = 0;

                    // position among the visible buttons of the group
                    for(int index = 0; index < group.getChildCount(); ++index) {
                        if (group.getChildAt(index) == view) {
                            // Row 0 with a row span of 1, the computed column with a column span
                            // of 1, not a heading, and the button's checked state as the selected
                            // flag.
                            info.nodeInfo.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, column, 1, false, ((MaterialButton)view).isChecked()));
                            return;
                        }

                        if (group.getChildAt(index) instanceof MaterialButton && group.getChildAt(index).getVisibility() != View.GONE) {
                            ++column;
                        }
                    }
                }

                // Reached when no child of the group matched view, so -1 is reported as the
                // column.
                column = -1;
                info.nodeInfo.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, column, 1, false, ((MaterialButton)view).isChecked()));
                return;
            case 2:
                originalDelegate.onInitializeAccessibilityNodeInfo(view, info.nodeInfo);
                ContentFragment fragment = (ContentFragment) target;
                String label;
                // The click action label follows the panel's current visibility.
                if (fragment.panelView.getVisibility() == View.VISIBLE) {
                    label = fragment.requireContext().getResources().getString(2131886305);
                } else {
                    label = fragment.requireContext().getResources().getString(2131886303);
                }

                // This relabels the existing click rather than adding a new kind of action.
                info.addAction(new AccessibilityActionWrapper(AccessibilityNodeInfo.ACTION_CLICK, label));
                return;
            default:
                originalDelegate.onInitializeAccessibilityNodeInfo(view, info.nodeInfo);
                // Checkable follows the menu item behind the navigation view.
                info.nodeInfo.setCheckable(((NavigationMenuItemView) target).getItemData().isCheckable());
                return;
        }
    }
}
