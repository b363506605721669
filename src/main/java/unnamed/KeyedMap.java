/*
 * Keeps entries in insertion order in two parallel lists, keyList and valueList, where index i of
 * each belongs to one entry. Every lookup is a linear indexOf scan using equals, so a null key
 * works. The size field counts entries and is kept equal to the lists' length by put and remove.
 * Entry iteration walks keys through KeyIterator and reads each value with get.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A map in insertion order whose entry count is the field size; its key set is MapViewSet kind 0.
 */
public class KeyedMap extends AbstractMap {
    public int size;
    final ArrayList keyList = new ArrayList();
    final ArrayList valueList = new ArrayList();

    @Override
    public Object get(Object key) {
        int index = keyList.indexOf(key);
        return index < 0 ? null : valueList.get(index);
    }

    @Override
    public Object put(Object key, Object value) {
        int index = keyList.indexOf(key);
        if (index >= 0) {
            // An existing key keeps its position and the count; only the value changes, and the
            // old value is returned.
            return valueList.set(index, value);
        }
        keyList.add(key);
        valueList.add(value);
        size++;
        return null;
    }

    @Override
    public Object remove(Object key) {
        int index = keyList.indexOf(key);
        if (index < 0) {
            return null;
        }
        // The key and value are removed at the same index so the two lists stay aligned.
        keyList.remove(index);
        size--;
        return valueList.remove(index);
    }

    @Override
    public Set keySet() {
        return new MapViewSet(this, 0);
    }

    @Override
    public Set entrySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                Iterator keyIterator = new KeyIterator(KeyedMap.this);
                return new Iterator() {
                    @Override
                    public boolean hasNext() {
                        return keyIterator.hasNext();
                    }

                    @Override
                    public Object next() {
                        Object key = keyIterator.next();
                        // The value is read by a fresh linear get per entry. A SimpleEntry is a
                        // standalone pair, so setValue on it does not write back to the map.
                        return new SimpleEntry(key, get(key));
                    }

                    @Override
                    public void remove() {
                        // KeyIterator resets its index to the removed slot, so the next key,
                        // shifted down, is not skipped: with keys a, b, c, removing a leaves b, c
                        // and next returns b.
                        keyIterator.remove();
                    }
                };
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
}
