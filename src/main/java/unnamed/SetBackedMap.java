package unnamed;

/**
 * The key set of map seen as a map: each key maps to itself, so keys and values are the same set.
 */
public final class SetBackedMap extends AbstractKeySetView {
    public final ReadOnlyMap map;

    public SetBackedMap(ReadOnlyMap map) {
        this.map = map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Object get(Object key) {
        return map.containsKey(key) ? key : null;
    }
}
