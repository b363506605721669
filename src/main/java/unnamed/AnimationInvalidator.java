/*
 * Turns each animator frame into a redraw request on the parent of the view held by the owner's
 * holder.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationInvalidator implements ValueAnimator.AnimatorUpdateListener {
    public final AnimationOwner owner;
    public final View view;

    public AnimationInvalidator(AnimationOwner owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    /**
     * The parent must be a View, or the cast throws ClassCastException on the first frame.
     */
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        ((View) this.owner.holder.view.getParent()).invalidate();
    }
}
