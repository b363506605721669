package unnamed;

public final class ListSymbols {
    /**
     * The next link of a node that is closed to successors.
     */
    public static final MarkerSymbol CLOSED = new MarkerSymbol("CLOSED");

    private ListSymbols() {
    }
}
