package unnamed;

/**
 * An indexed set of elements, each under its own key: a single ContextElement, a CombinedContext
 * chain of them, or EmptyElementContext.
 */
public interface ElementContext {
    ContextElement get(ContextKey key);

    /**
     * Runs operation over the elements from the oldest to the newest, starting from initial.
     */
    Object fold(Object initial, PairFunction operation);

    /**
     * This context with the elements of context added; an element replaces the one with its key.
     */
    ElementContext plus(ElementContext context);

    ElementContext minusKey(ContextKey key);
}
