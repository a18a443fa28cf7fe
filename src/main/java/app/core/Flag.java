/*
 * Namespace, name and default are public final fields set once. get() reads only the default, so
 * two flags with equal defaults always report equal values.
 */
package app.core;

/**
 * A named Phenotype flag of the measurement namespace. Without a Phenotype service to override it,
 * a flag holds its declared default.
 */
public final class Flag<T> {
    public final FlagNamespace namespace;
    public final String name;
    public final T defaultValue;

    public Flag(FlagNamespace namespace, String name, T defaultValue) {
        this.namespace = namespace;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T get() {
        return defaultValue;
    }
}
