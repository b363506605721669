/*
 * Presents a map as a Set in one of two modes chosen by kind. In mode 0, size reads KeyedMap's
 * size field and iteration walks its keys. Membership, removal and clearing then fall back to
 * AbstractSet, which works through that iterator, and adding throws UnsupportedOperationException.
 * In mode 1 the set is an entry view of a BackingMap: size, iteration, contains, remove, add and
 * clear all go straight to that map.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public class MapViewSet extends AbstractSet {
    public final Map backing;

    public final int kind; // 0 = view of a KeyedMap, 1 = entry view of a BackingMap

    public MapViewSet(Map m, int kind) {
        this.kind = kind;
        backing = m;
    }

    public final int size() {
        switch (kind) {
            case 0:
                return ((KeyedMap) backing).size;
            default:
                return ((BackingMap) backing).size();
        }
    }

    public Iterator iterator() {
        switch (kind) {
            case 0:
                return new KeyIterator((KeyedMap) backing);
            default:
                return new EntryIterator((BackingMap) backing);
        }
    }

    public boolean contains(Object o) {
        switch (kind) {
            case 1:
                // The argument must be a Map.Entry. It matches when the map's value for its key
                // equals the entry's value, with two nulls counting as equal; in {a=1}, the entry
                // (a,1) matches and (a,2) does not.
                Map.Entry entry = (Map.Entry) o;
                Object value = ((BackingMap) backing).get(entry.getKey());
                Object value2 = entry.getValue();
                return value == value2 || (value != null && value.equals(value2));
            default:
                return super.contains(o);
        }
    }

    public boolean remove(Object o) {
        switch (kind) {
            case 1:
                Map.Entry entry = (Map.Entry) o;
                // Removes only an exact key and value pair, so removing (a,2) from {a=1} returns
                // false and leaves the map unchanged.
                if (!contains(entry)) {
                    return false;
                }
                ((BackingMap) backing).remove(entry.getKey());
                return true;
            default:
                return super.remove(o);
        }
    }

    public boolean add(Object o) {
        switch (kind) {
            case 1:
                Map.Entry entry = (Map.Entry) o;
                // An equal pair already present returns false. Otherwise put adds or overwrites,
                // so adding (a,2) to {a=1} replaces the value and returns true; the key must be
                // Comparable.
                if (contains(entry)) {
                    return false;
                }
                ((BackingMap) backing).put((Comparable) entry.getKey(), entry.getValue());
                return true;
            default:
                return super.add(o);
        }
    }

    public void clear() {
        switch (kind) {
            case 1:
                ((BackingMap) backing).clear();
                break;
            default:
                super.clear();
                break;
        }
    }
}
