package unnamed;

/**
 * Owner of an animation; holder is the ViewWrapper whose view is animated.
 */
public class AnimationOwner {
    public ViewWrapper holder;
}
