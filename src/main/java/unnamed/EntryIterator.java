package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates the entries of a BackingMap in key order; remove takes the last key out of the map.
 */
public final class EntryIterator implements Iterator {
    private final BackingMap map;
    private final Iterator keys;
    private Object last;

    public EntryIterator(BackingMap map) {
        this.map = map;
        this.keys = new ArrayList(map.keySet()).iterator();
    }

    @Override
    public boolean hasNext() {
        return keys.hasNext();
    }

    @Override
    public Object next() {
        last = keys.next();
        return new AbstractMap.SimpleImmutableEntry(last, map.get(last));
    }

    @Override
    public void remove() {
        map.remove(last);
    }
}
