package unnamed;

/**
 * Makes a component from the container's dependencies.
 */
public interface RegistrarFactory {
    Object create(DependencyContainer container);
}
