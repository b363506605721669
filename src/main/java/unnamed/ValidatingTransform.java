package unnamed;

/**
 * Passes each item through unchanged after checking it.
 */
public final class ValidatingTransform
        extends TransformOperator {

    public ValidatingTransform(Upstream source) {
        super(source);
    }

    @Override
    public final Object validate(Object o) {
        // The same reference is returned, not a copy.
        ItemChecks.check(o);
        return o;
    }

}
