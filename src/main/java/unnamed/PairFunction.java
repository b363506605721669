/*
 * A two-argument callback; ContextFolder implements it for fold.
 */
package unnamed;

public interface PairFunction {
    Object invoke(Object first, Object second);
}
