package unnamed;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that cannot be changed through itself; it reads through to the set it wraps.
 */
public class ReadOnlySet extends AbstractSet {
    public final Set elements;

    public ReadOnlySet(Set elements) {
        this.elements = elements;
    }

    @Override
    public Iterator iterator() {
        return Collections.unmodifiableSet(elements).iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
