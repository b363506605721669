/*
 * An empty interface with no methods; only a type.
 */
package unnamed;

public interface RequestTarget {
}
