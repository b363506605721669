/*
 * Implements a node of a doubly linked list that is changed with compare-and-swap instead of
 * locks. The next and prev links are volatile fields, read and written through Unsafe at offsets
 * computed in the static block. A next value equal to the CLOSED marker reads as no successor.
 * markRemoved and setNextIfEmpty succeed only while next is still null. Subclasses report removal
 * through isRemoved, and removeAndCorrectPrev then links the nearest live predecessor and
 * successor to each other around the node, retrying while either of them is itself removed.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

abstract public class LockFreeLinkedListNode {

    private volatile Object _next$volatile;
    public static final AtomicReferenceFieldUpdater NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_next$volatile");
    public static final long NEXT_OFFSET;
    private volatile Object _prev$volatile;
    public static final AtomicReferenceFieldUpdater PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_prev$volatile");
    public static final long PREV_OFFSET;

    public LockFreeLinkedListNode(ListSegment prev) {
        _prev$volatile = prev;
    }

    public final void clearPrev() {
        // The getClass call on the updater only null-checks it; the write itself goes through
        // Unsafe. Clearing prev drops this node's back link.
        PREV_UPDATER.getClass();
        Unsafe unsafe = UnsafeAccess.UNSAFE;
        unsafe.putObjectVolatile(this, PREV_OFFSET, null);
    }

    /**
     * Follows prev links past removed nodes and returns the nearest live predecessor, or null.
     */
    public final LockFreeLinkedListNode livePrev() {
        LockFreeLinkedListNode node = getPrevRaw();

        // Each step reads the removed node's own prev link. The loop stops at null when every
        // predecessor along the way is removed.
        while (node != null && node.isRemoved()) {
            PREV_UPDATER.getClass();
            Unsafe unsafe = UnsafeAccess.UNSAFE;
            node = (LockFreeLinkedListNode) unsafe.getObjectVolatile(node, PREV_OFFSET);
        }

        return node;
    }

    public final LockFreeLinkedListNode nextOrNull() {
        Object next = getNextRaw();
        // CLOSED marks a node that has no successor, so callers see it the same as null.
        if (next == ListSymbols.CLOSED) {
            next = null;
        }

        return (LockFreeLinkedListNode) next;
    }

    public abstract boolean isRemoved();

    public final Object getNextRaw() {
        NEXT_UPDATER.getClass();
        Unsafe unsafe = UnsafeAccess.UNSAFE;
        return unsafe.getObjectVolatile(this, NEXT_OFFSET);
    }

    public final LockFreeLinkedListNode getPrevRaw() {
        PREV_UPDATER.getClass();
        Unsafe unsafe = UnsafeAccess.UNSAFE;
        return (LockFreeLinkedListNode) unsafe.getObjectVolatile(this, PREV_OFFSET);
    }

    public final boolean markRemoved() {
        MarkerSymbol closed = ListSymbols.CLOSED;
        Unsafe unsafe;
        long offset;
        // A failed CAS is retried only while next is still null. Any non-null next, whether a
        // successor or CLOSED, makes this return false, so at most one caller can close the node.
        do {
            NEXT_UPDATER.getClass();
            unsafe = UnsafeAccess.UNSAFE;
            offset = NEXT_OFFSET;
            if (unsafe.compareAndSwapObject(this, offset, null, closed)) {
                return true;
            }
        } while (unsafe.getObjectVolatile(this, offset) == null);

        return false;
    }

    public final void removeAndCorrectPrev() {
        // A node with no successor, where next is null or CLOSED, is left in place.
        if (nextOrNull() == null) {
            return;
        }

        outer:
        while (true) {
            LockFreeLinkedListNode prev = livePrev();

            LockFreeLinkedListNode next = nextOrNull();
            // Null-checked by getClass; the early return above already saw a successor.
            next.getClass();
            // skip removed successors, stopping at the last node of the list
            while (next.isRemoved()) {
                LockFreeLinkedListNode following = next.nextOrNull();
                if (following == null) {
                    break;
                }
                next = following;
            }

            // Sets next.prev to the live predecessor, but a null prev link stays null. After a
            // successful CAS, prev.next is pointed at next, which skips this node and any removed
            // nodes between them.
            while (true) {
                PREV_UPDATER.getClass();
                Unsafe unsafe = UnsafeAccess.UNSAFE;
                long offset = PREV_OFFSET;
                Object current = unsafe.getObjectVolatile(next, offset);
                LockFreeLinkedListNode updated = current == null ? null : prev;

                Unsafe casUnsafe;
                do {
                    casUnsafe = UnsafeAccess.UNSAFE;
                    if (casUnsafe.compareAndSwapObject(next, PREV_OFFSET, current, updated)) {
                        if (prev != null) {
                            NEXT_UPDATER.getClass();
                            casUnsafe.putObjectVolatile(prev, NEXT_OFFSET, next);
                        }

                        // If the chosen successor was removed but is not the last node, or the
                        // predecessor was removed meanwhile, a dead node may now be linked in, so
                        // the whole search starts over.
                        if (next.isRemoved() && next.nextOrNull() != null || prev != null && prev.isRemoved()) {
                            continue outer;
                        }
                        return;
                    }
                } while (casUnsafe.getObjectVolatile(next, offset) == current);
            }
        }
    }

    /**
     * Installs the successor only if next is still null. A false result means a successor or
     * CLOSED was already there.
     */
    public final boolean setNextIfEmpty(ListSegment next) {
        Unsafe unsafe;
        long offset;
        do {
            NEXT_UPDATER.getClass();
            unsafe = UnsafeAccess.UNSAFE;
            offset = NEXT_OFFSET;
            if (unsafe.compareAndSwapObject(this, offset, null, next)) {
                return true;
            }
        } while(unsafe.getObjectVolatile(this, offset) == null);

        return false;
    }

    static {
        // Offsets are computed once, when the class loads. Any reflection failure is rethrown
        // unchanged and fails class initialization.
        try {
            Unsafe unsafe = UnsafeAccess.UNSAFE;
            NEXT_OFFSET = unsafe.objectFieldOffset(LockFreeLinkedListNode.class.getDeclaredField("_next$volatile"));
            PREV_OFFSET = unsafe.objectFieldOffset(LockFreeLinkedListNode.class.getDeclaredField("_prev$volatile"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable without declaring it, by casting it to an unchecked type parameter; the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
