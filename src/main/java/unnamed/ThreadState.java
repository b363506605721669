/*
 * Names five thread states, from holding a CPU to terminated, each with an ordinal set by its
 * position.
 */
package unnamed;

public enum ThreadState {
    CPU_ACQUIRED,
    BLOCKING,
    PARKING,
    DORMANT,
    TERMINATED;

    private ThreadState() {
    }
}
