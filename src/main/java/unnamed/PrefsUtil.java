/*
 * getOrDefault returns the stored value, or defaultValue when the key is missing or holds null.
 */
package unnamed;

public final class PrefsUtil {
    private PrefsUtil() {
    }

    public static Object getOrDefault(MutablePrefs prefs, PrefKey key, Object defaultValue) {
        Object value = prefs.get(key);
        return value == null ? defaultValue : value;
    }
}
