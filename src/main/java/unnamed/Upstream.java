package unnamed;

/**
 * A source of items.
 */
public interface Upstream extends Iterable {
}
