/*
 * Holds the timing of one property animation and compares timings by value, so equal timings can
 * share a hash bucket. Because equals and hashCode read the mutable fields, a timing changed while
 * stored in a hash set or map is no longer found there.
 */
package unnamed;

import android.animation.TimeInterpolator;

/**
 * When and how one property animates. Interpolators are equal when they are of the same class.
 */
public final class AnimationTiming {
    public long delay;
    public long duration;
    public TimeInterpolator interpolator;
    public int repeatCount;
    public int repeatMode;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnimationTiming)) {
            return false;
        }
        AnimationTiming timing = (AnimationTiming) other;
        // Two null interpolators compare equal; a null and a non-null one do not. Two separate
        // LinearInterpolator instances with the same other fields make the timings equal.
        return delay == timing.delay && duration == timing.duration && repeatCount == timing.repeatCount
                && repeatMode == timing.repeatMode && interpolatorClass() == timing.interpolatorClass();
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(delay);
        result = 31 * result + Long.hashCode(duration);
        // A null interpolator hashes as 0, matching equals, which treats all nulls alike.
        result = 31 * result + (interpolator == null ? 0 : interpolatorClass().hashCode());
        result = 31 * result + repeatCount;
        return 31 * result + repeatMode;
    }

    private Class interpolatorClass() {
        return interpolator == null ? null : interpolator.getClass();
    }
}
