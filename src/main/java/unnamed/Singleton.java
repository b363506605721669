/*
 * Stateless object with one shared instance; its public constructor still allows further
 * instances.
 */
package unnamed;

public final class Singleton {
    public static final Singleton INSTANCE = new Singleton();

    public Singleton() {
    }
}
