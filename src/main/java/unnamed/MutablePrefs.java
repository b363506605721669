/*
 * Holds preferences under edit in a LinkedHashMap, so iteration, as in TagStore, follows insertion
 * order. get returns null both for a missing key and for a stored null.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preferences being edited: a value per key.
 */
public final class MutablePrefs {
    public final Map<PrefKey, Object> values = new LinkedHashMap<>();

    public Object get(PrefKey key) {
        return values.get(key);
    }

    public void set(PrefKey key, Object value) {
        values.put(key, value);
    }

    public void remove(PrefKey key) {
        values.remove(key);
    }
}
