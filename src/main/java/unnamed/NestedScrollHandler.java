/*
 * Declares the steps of a nested scroll that a handler receives, from start and acceptance through
 * pre-scroll and scroll to child detachment, each tagged with an input type.
 */
package unnamed;

import android.view.View;

public interface NestedScrollHandler {
    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);

    void onChildDetached(int axes, View target);

    boolean onStartNestedScroll(View child, View target, int nestedScrollAxes, int type);

    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    void onNestedScrollAccepted(View child, View target, int nestedScrollAxes, int type);
}
