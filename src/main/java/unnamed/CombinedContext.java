/*
 * Keeps an immutable chain of context elements that grows to the left: each node pairs an older
 * context with one newer element, and the innermost left is a single element. Lookups walk from
 * the newest element toward the oldest. Removal rebuilds only the nodes above the removed key, and
 * fold visits the elements oldest first. Two chains are equal when they have the same length and
 * each element of one is found, equal, by key in the other, so order does not matter. hashCode
 * sums the parts' hashes, which is also independent of order.
 */
package unnamed;

import java.io.Serializable;

public final class CombinedContext implements ElementContext, Serializable {
    public final ElementContext left;
    public final ContextElement element;

    public CombinedContext(ElementContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final ElementContext minusKey(ContextKey key) {
        // Throws NullPointerException on a null key before any work is done.
        key.getClass();
        // When this node's element matches, dropping the node means returning its left part as is,
        // and the left part is not searched.
        if (element.get(key) != null) {
            return left;
        } else {
            ElementContext remaining = left.minusKey(key);
            // Returns this node when nothing below changed. Returns only this element when the
            // left part reduced to the empty context. Otherwise builds one new node over the
            // reduced left part.
            return remaining == left ? this : (remaining == EmptyElementContext.INSTANCE ? element : new CombinedContext(remaining, element));
        }
    }

    @Override
    public final Object fold(Object initial, PairFunction operation) {
        // Folds the left part first, so the operation sees elements from oldest to newest, with
        // this node's element last.
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public final int hashCode() {
        return left.hashCode() + element.hashCode();
    }

    @Override
    public final ElementContext plus(ElementContext context) {
        context.getClass();
        // Adding the empty context returns this node unchanged. Otherwise each element of the
        // argument is folded in through a ContextFolder built with 1, with this chain as the
        // starting accumulator.
        return (context == EmptyElementContext.INSTANCE ? this : (ElementContext) context.fold(this, new ContextFolder(1)));
    }

    @Override
    public final ContextElement get(ContextKey key) {
        // Walks down the left links in a loop instead of recursing, checking each node's element
        // newest first. When left is no longer a combined node, the lookup is passed to it, and
        // that call's result, possibly null, is returned.
        CombinedContext node = this;
        key.getClass();

        while (true) {
            ContextElement found = node.element.get(key);
            if (found != null) {
                return found;
            }

            if (node.left instanceof CombinedContext) {
                node = (CombinedContext) node.left;
            } else {
                return node.left.get(key);
            }
        }
    }

    @Override
    public final String toString() {
        // Folds the elements into text through a ContextFolder built with 0, starting from the
        // empty string, and wraps the result in brackets.
        return "[" + fold("", new ContextFolder(0)) + ']';
    }

    @Override
    public final boolean equals(Object other) {
        boolean result;
        done: {
            if (this == other) {
                result = true;
            } else {
                if (other instanceof CombinedContext) {
                    CombinedContext otherContext = (CombinedContext) other;
                    // Sizes start at 2 because the innermost combined node holds two elements, its
                    // own and its non-combined left, and each further combined node adds one.
                    // Example: a chain of three nodes counts 2, then 3, then 4.
                    int thisSize = 2;
                    CombinedContext thisNode = this;
                    CombinedContext otherNode = otherContext;
                    int otherSize = 2;

                    ElementContext rest;
                    while ((rest = otherNode.left) instanceof CombinedContext) {
                        otherNode = (CombinedContext) rest;
                        ++otherSize;
                    }

                    while ((rest = thisNode.left) instanceof CombinedContext) {
                        thisNode = (CombinedContext) rest;
                        ++thisSize;
                    }

                    // With equal lengths, finding each of this chain's elements by key, and equal,
                    // in the other chain is the whole test, so element order is ignored.
                    if (otherSize == thisSize) {
                        CombinedContext node = this;

                        // every element of this context must be present in the other one
                        while (true) {
                            ContextElement current = node.element;
                            ContextElement found = otherContext.get(current.getKey());
                            if (ObjectUtils.areEqual(found, current)) {
                                ElementContext remaining = node.left;
                                if (remaining instanceof CombinedContext) {
                                    node = (CombinedContext) remaining;
                                    continue;
                                }

                                // The innermost left is not a combined node: it is null-checked,
                                // cast to an element and looked up in the other chain like the
                                // rest.
                                remaining.getClass();
                                ContextElement last = (ContextElement) remaining;
                                ContextKey lastKey = last.getKey();
                                found = otherContext.get(lastKey);
                                result = ObjectUtils.areEqual(found, last);
                            } else {
                                result = false;
                            }
                            break;
                        }

                        if (result) {
                            result = true;
                            break done;
                        }
                    }
                }

                // Reached for an argument that is not a CombinedContext, for chains of different
                // length, and for any element not found equal in the other chain.
                result = false;
            }
        }

        return result;
    }
}
