/*
 * Serves the wrapped map's key set as both the key set and the values, so every subclass must also
 * be a SetBackedMap or the casts throw.
 */
package unnamed;

import java.util.Collection;

public abstract class AbstractKeySetView extends ReadOnlyMap {
    @Override
    public final ReadOnlySet createKeySet() {
        return ((SetBackedMap) this).map.keySet();
    }

    @Override
    public final Collection values() {
        return ((SetBackedMap) this).map.keySet();
    }

    @Override
    public final ReadOnlySet keySetUnsupported() {
        // Callers are expected to use createKeySet instead.
        throw new AssertionError("should never be called");
    }
}
