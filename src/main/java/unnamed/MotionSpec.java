/*
 * Builds a description of motion for each property from an animator resource. Each ObjectAnimator
 * adds its property values and a timing record to two maps keyed by property name; the timing
 * record holds delay, duration, interpolator and repeat settings. loadFromResource inflates the
 * resource and passes its animators to fromAnimators. It returns null when inflation yields
 * nothing or any step throws. Equality and hashing use only the timings map, so specs with equal
 * timings but different values compare equal.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;

public final class MotionSpec {

    public final SimpleArrayMap timings = new SimpleArrayMap(0);
    public final SimpleArrayMap values = new SimpleArrayMap(0);

    public static MotionSpec loadFromResource(Context context, int resourceId) {
        Object result;
        loaded:
        try {
            // An AnimatorSet passes on its child animators. A single animator is wrapped in a
            // one-item list and falls through to the shared fromAnimators call. A null result
            // leaves null.
            single: {
                result = AnimatorInflater.loadAnimator(context, resourceId);
                if (result instanceof AnimatorSet) {
                    result = fromAnimators(((AnimatorSet)result).getChildAnimations());
                    break loaded;
                }

                if (result != null) {
                    ArrayList animators = new ArrayList();
                    animators.add(result);
                    result = animators;
                    break single;
                }

                result = null;
                break loaded;
            }

            result = fromAnimators((ArrayList)result);
        } catch (Exception e) {
            Log.w("MotionSpec", "Can't load animation resource ID #0x" + Integer.toHexString(resourceId), e);
            result = null;
        }

        return (MotionSpec)result;
    }

    public static MotionSpec fromAnimators(ArrayList animators) {
        MotionSpec spec = new MotionSpec();
        int index = 0;
        // The size is read once. A later animator for the same property name overwrites the
        // earlier entries in both maps.
        for(int size = animators.size(); index < size; ++index) {
            Animator animator = (Animator)animators.get(index);
            if (animator instanceof ObjectAnimator) {
                ObjectAnimator objectAnimator = (ObjectAnimator)animator;
                String propertyName = objectAnimator.getPropertyName();
                PropertyValuesHolder[] propertyValues = objectAnimator.getValues();
                spec.values.put(propertyName, propertyValues);
                long startDelay = objectAnimator.getStartDelay();
                long duration = objectAnimator.getDuration();
                TimeInterpolator interpolator = objectAnimator.getInterpolator();
                // The repeat fields first get defaults of 0 and RESTART, then are overwritten with
                // the animator's own values.
                AnimationTiming timing = new AnimationTiming();
                timing.repeatCount = 0;
                timing.repeatMode = ValueAnimator.RESTART;
                timing.delay = startDelay;
                timing.duration = duration;
                timing.interpolator = interpolator;
                timing.repeatCount = objectAnimator.getRepeatCount();
                timing.repeatMode = objectAnimator.getRepeatMode();
                spec.timings.put(propertyName, timing);
            } else {
                // This call throws IllegalArgumentException with the prefix followed by the
                // animator, so the return below is never reached.
                ThrowHelper.throwIllegalArgumentWithMessage(animator, "Animator must be an ObjectAnimator: ");
                return null;
            }
        }

        return spec;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MotionSpec)) {
            return false;
        }
        MotionSpec spec = (MotionSpec) other;
        return timings.equals(spec.timings);
    }

    @Override
    public final int hashCode() {
        return timings.hashCode();
    }

    @Override
    public final String toString() {
        // Prints the class name, the identity hash in hex and the timings, between newlines.
        return "\n" + MotionSpec.class.getName() + '{' + Integer.toHexString(System.identityHashCode(this)) + " timings: " + timings + "}\n";
    }
}
