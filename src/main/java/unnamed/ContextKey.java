package unnamed;

/**
 * Key of a ContextElement; a context holds at most one element per key.
 */
public interface ContextKey {
}
