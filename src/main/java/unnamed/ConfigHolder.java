/*
 * Holds, as given, a request target, its options, a label and a raw item list, plus a constant
 * flags value of 0.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigHolder {
    public static final int DEFAULT_FLAGS = 0;
    public final RequestTarget request;
    public final RequestOptions options;
    public final String label;
    /**
     * The constructor stores the caller's list itself, without making a copy.
     */
    public final List items;

    public ConfigHolder(RequestTarget request, List items, RequestOptions options, String label) {
        this.request = request;
        this.items = items;
        this.options = options;
        this.label = label;
    }

    static {
        List emptyList = new ArrayList();
        Collections.unmodifiableList(emptyList);
    }
}
