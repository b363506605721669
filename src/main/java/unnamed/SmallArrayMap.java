package unnamed;

import androidx.collection.SimpleArrayMap;

/**
 * androidx.collection's array map, made with an initial capacity.
 */
public class SmallArrayMap extends SimpleArrayMap {
    public SmallArrayMap(int capacity) {
        super(capacity);
    }
}
