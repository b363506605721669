package unnamed;

/**
 * A callback taking one argument.
 */
public interface Invokable {
    Object invoke(Object arg);
}
