package unnamed;

import java.util.Set;
import java.util.TreeMap;

/**
 * A map kept sorted by its Comparable keys; its entry set is MapViewSet kind 1.
 */
public class BackingMap extends TreeMap {
    @Override
    public Set entrySet() {
        return new MapViewSet(this, 1);
    }
}
