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
    final ArrayList keys = new ArrayList();
    final ArrayList values = new ArrayList();

    @Override
    public Object get(Object key) {
        int index = keys.indexOf(key);
        return index < 0 ? null : values.get(index);
    }

    @Override
    public Object put(Object key, Object value) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            return values.set(index, value);
        }
        keys.add(key);
        values.add(value);
        size++;
        return null;
    }

    @Override
    public Object remove(Object key) {
        int index = keys.indexOf(key);
        if (index < 0) {
            return null;
        }
        keys.remove(index);
        size--;
        return values.remove(index);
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
                        return new SimpleEntry(key, get(key));
                    }

                    @Override
                    public void remove() {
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
