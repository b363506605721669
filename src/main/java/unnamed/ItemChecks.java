/*
 * Holds a null check that throws NullPointerException with a fixed message.
 */
package unnamed;

public final class ItemChecks {
    private ItemChecks() {
    }

    /**
     * Fails on a null item.
     */
    public static void check(Object item) {
        if (item == null) {
            throw new NullPointerException("The item is null");
        }
    }
}
