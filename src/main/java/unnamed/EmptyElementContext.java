/*
 * The empty context: get finds nothing, fold returns initial untouched, minusKey returns itself,
 * and plus returns the other context as is. INSTANCE is the one shared value; ContextElement and
 * ContextFolder test for it with ==, so the constructor stays private.
 */
package unnamed;

import java.io.Serializable;

/**
 * The context with no elements.
 */
public final class EmptyElementContext implements ElementContext, Serializable {
    public static final EmptyElementContext INSTANCE = new EmptyElementContext();

    private EmptyElementContext() {
    }

    @Override
    public ContextElement get(ContextKey key) {
        return null;
    }

    @Override
    public Object fold(Object initial, PairFunction operation) {
        return initial;
    }

    @Override
    public ElementContext plus(ElementContext context) {
        return context;
    }

    @Override
    public ElementContext minusKey(ContextKey key) {
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyElementContext";
    }
}
