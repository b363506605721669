package unnamed;

/**
 * A node of the lock-free list that is removed once all its slots are cleaned.
 */
public class ListSegment extends LockFreeLinkedListNode {
    private volatile boolean cleaned;

    public ListSegment(ListSegment prev) {
        super(prev);
    }

    @Override
    public boolean isRemoved() {
        return cleaned;
    }

    /**
     * Marks this segment cleaned and unlinks it from its neighbours.
     */
    public final void remove() {
        cleaned = true;
        removeAndCorrectPrev();
    }
}
