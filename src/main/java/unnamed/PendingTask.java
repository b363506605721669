package unnamed;

/**
 * A finished task: its result when it succeeded, its exception when it failed.
 */
public interface PendingTask {
    boolean isSuccessful();

    Object getResult();

    Exception getException();
}
