package unnamed;

/**
 * Runs after a task and gives the next result from it.
 */
public interface TaskContinuation {
    Object then(PendingTask task);
}
