package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the keys of a KeyedMap in insertion order; remove takes the last key out of the map.
 */
public final class KeyIterator implements Iterator {
    private final KeyedMap map;
    private int index;
    private int last = -1;

    public KeyIterator(KeyedMap map) {
        this.map = map;
    }

    @Override
    public boolean hasNext() {
        return index < map.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        last = index++;
        return map.keyList.get(last);
    }

    @Override
    public void remove() {
        if (last < 0) {
            throw new IllegalStateException();
        }
        map.remove(map.keyList.get(last));
        index = last;
        last = -1;
    }
}
