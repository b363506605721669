/*
 * Names an encoded field. equals is not overridden, so two keys made by of with the same name are
 * distinct objects.
 */
package unnamed;

/**
 * Name of an encoded field.
 */
public final class FieldKey {
    public final String name;

    private FieldKey(String name) {
        this.name = name;
    }

    public static FieldKey of(String name) {
        return new FieldKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
