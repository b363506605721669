package unnamed;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
