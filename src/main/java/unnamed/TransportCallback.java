/*
 * An empty interface, naming a type without any methods.
 */
package unnamed;

public interface TransportCallback {
}
