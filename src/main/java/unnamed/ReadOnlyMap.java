package unnamed;

import java.util.AbstractMap;
import java.util.Set;

/**
 * A map that cannot be changed. Its key set is created once, by createKeySet, and then kept; its
 * entry set comes from keySetUnsupported.
 */
public abstract class ReadOnlyMap extends AbstractMap {
    private ReadOnlySet keySet;

    public abstract ReadOnlySet createKeySet();

    public abstract ReadOnlySet keySetUnsupported();

    @Override
    public final ReadOnlySet keySet() {
        ReadOnlySet keys = keySet;
        if (keys == null) {
            keys = createKeySet();
            keySet = keys;
        }
        return keys;
    }

    @Override
    public Set entrySet() {
        return keySetUnsupported();
    }
}
