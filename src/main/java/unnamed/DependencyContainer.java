package unnamed;

import com.google.firebase.components.ComponentContainer;

/**
 * The components a registrar's factory takes its dependencies from.
 */
public interface DependencyContainer extends ComponentContainer {
}
