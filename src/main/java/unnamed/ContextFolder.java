package unnamed;

/**
 * Kind 0 joins the elements' strings with ", "; kind 1 adds an element to the accumulated context,
 * replacing the element with the same key.
 */
public final class ContextFolder implements PairFunction {
    public final int kind;

    public ContextFolder(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        switch (kind) {
            case 0: {
                String acc = (String) first;
                return acc.isEmpty() ? String.valueOf(second) : acc + ", " + second;
            }
            default: {
                ElementContext acc = (ElementContext) first;
                ContextElement element = (ContextElement) second;
                ElementContext removed = acc.minusKey(element.getKey());
                return removed == EmptyElementContext.INSTANCE ? element : new CombinedContext(removed, element);
            }
        }
    }
}
