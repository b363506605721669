package unnamed;

/**
 * Handles a value that becomes available later, through its provider.
 */
public interface DeferredHandler {
    void handle(ValueProvider provider);
}
