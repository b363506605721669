/*
 * Lets a single element act as a context holding only itself. get and minusKey match on the
 * element's key with null-safe equality. plus folds the other context's elements onto this one
 * through ContextFolder kind 1, so an element there with the same key replaces this element; an
 * empty context returns this unchanged.
 */
package unnamed;

/**
 * An element of a context, which is itself a context holding only this element.
 */
public interface ContextElement extends ElementContext {
    ContextKey getKey();

    @Override
    default ContextElement get(ContextKey key) {
        return ObjectUtils.areEqual(getKey(), key) ? this : null;
    }

    @Override
    default Object fold(Object initial, PairFunction operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default ElementContext plus(ElementContext context) {
        return context == EmptyElementContext.INSTANCE ? this : (ElementContext) context.fold(this, new ContextFolder(1));
    }

    @Override
    default ElementContext minusKey(ContextKey key) {
        return ObjectUtils.areEqual(getKey(), key) ? EmptyElementContext.INSTANCE : this;
    }
}
