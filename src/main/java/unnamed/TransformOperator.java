/*
 * Subclasses define validate; each iterator call starts a new pass over source and applies
 * validate lazily, one item per next, so a throwing check stops the pass at that item. The
 * returned iterator has no remove, so it uses Iterator's default, which throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.Iterator;

/**
 * Hands on each item of source through validate, in order.
 */
public abstract class TransformOperator implements Upstream {
    public final Upstream source;

    public TransformOperator(Upstream source) {
        this.source = source;
    }

    public abstract Object validate(Object o);

    @Override
    public Iterator iterator() {
        Iterator items = source.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Object next() {
                return validate(items.next());
            }
        };
    }
}
