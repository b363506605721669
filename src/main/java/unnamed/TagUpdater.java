/*
 * Records a tag in stored preferences when invoked with a MutablePrefs. If the tag equals the last
 * recorded tag, it is put back into this updater's tag set only when the store finds it under a
 * different key. Otherwise the tag is added to the set, a running count is increased, and the tag
 * becomes the last recorded one.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class TagUpdater implements Invokable {
    public final TagStore store;
    public final String tag;
    public final String keyName;
    public final PrefKey tagsKey;

    public TagUpdater(TagStore store, String tag, String keyName, PrefKey tagsKey) {
        this.store = store;
        this.tag = tag;
        this.keyName = keyName;
        this.tagsKey = tagsKey;
    }

    @Override
    public final Object invoke(Object arg) {
        MutablePrefs prefs = (MutablePrefs) arg;
        // Throws NullPointerException right away if store is null.
        store.getClass();
        if (((String) PrefsUtil.getOrDefault(prefs, TagStore.lastTagKey, "")).equals(tag)) {
            PrefKey existingKey = store.findKeyForTag(prefs, tag);
            // Nothing changes when no key holds the tag or when it already sits under keyName. The
            // removal and the re-add both run under the store's lock.
            if (!(existingKey == null || existingKey.name.equals(keyName))) {
                synchronized (store) {
                    store.removeTag(prefs, tag);
                    // A fresh HashSet copy is written back instead of editing the stored
                    // collection in place.
                    Set tags = new HashSet((Collection) PrefsUtil.getOrDefault(prefs, tagsKey, new HashSet()));
                    tags.add(tag);
                    prefs.set(tagsKey, tags);
                }
            }
        } else {
            long storedCount = ((Long) PrefsUtil.getOrDefault(prefs, TagStore.countKey, 0L)).longValue();
            long count = storedCount + 1;
            // the stored count is pruned once it would reach 30
            if (count == 30) {
                count = 1 + store.pruneEntries(prefs);
            }
            Set tags = new HashSet((Collection) PrefsUtil.getOrDefault(prefs, tagsKey, new HashSet()));
            tags.add(tag);
            prefs.set(tagsKey, tags);
            prefs.set(TagStore.countKey, count);
            prefs.set(TagStore.lastTagKey, tag);
        }
        return null;
    }
}
