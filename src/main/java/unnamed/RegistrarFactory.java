package unnamed;

import com.google.firebase.components.ComponentContainer;

/**
 * Makes a component from the container's dependencies.
 */
public interface RegistrarFactory {
    Object create(ComponentContainer container);
}
