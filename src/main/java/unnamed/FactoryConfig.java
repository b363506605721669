package unnamed;

/**
 * Settings of a ThrowHelper factory; the helper does not read them.
 */
public final class FactoryConfig {
}
