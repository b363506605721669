package unnamed;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores tags in sets, one set per key name, with the last tag stored and the count of tags.
 * Tags sort in the order they were made (dates such as "2026-12-18"), so the least is the oldest.
 */
public class TagStore {
    public static final PrefKey lastTagKey = new PrefKey("last-tag");
    public static final PrefKey countKey = new PrefKey("tag-count");

    /**
     * The key whose set holds tag, or null.
     */
    public PrefKey findKeyForTag(MutablePrefs prefs, String tag) {
        for (Map.Entry<PrefKey, Object> entry : prefs.values.entrySet()) {
            if (entry.getValue() instanceof Set && ((Set) entry.getValue()).contains(tag)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Takes tag out of the set that holds it, dropping a set left empty.
     */
    public void removeTag(MutablePrefs prefs, String tag) {
        PrefKey key = findKeyForTag(prefs, tag);
        if (key == null) {
            return;
        }
        Set tags = new HashSet((Set) prefs.get(key));
        tags.remove(tag);
        if (tags.isEmpty()) {
            prefs.remove(key);
        } else {
            prefs.set(key, tags);
        }
    }

    /**
     * Removes the oldest tag and returns the count left, which it also stores.
     */
    public synchronized long pruneEntries(MutablePrefs prefs) {
        String oldest = null;
        for (Object value : prefs.values.values()) {
            if (value instanceof Set) {
                for (Object tag : (Set) value) {
                    if (oldest == null || ((String) tag).compareTo(oldest) < 0) {
                        oldest = (String) tag;
                    }
                }
            }
        }
        long count = (Long) PrefsUtil.getOrDefault(prefs, countKey, 0L);
        if (oldest != null) {
            removeTag(prefs, oldest);
            count--;
        }
        prefs.set(countKey, count);
        return count;
    }
}
