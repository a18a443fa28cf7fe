/*
 * Every flag made by one factory shares that factory's namespace. An int literal, as in
 * createFlag("x", 5), widens to the long overload and yields a Flag<Long>.
 */
package app.core;

/**
 * Creates the {@link Flag}s of one namespace.
 */
public final class FlagFactory2 {
    public final FlagNamespace namespace;

    public FlagFactory2(FlagNamespace namespace) {
        this.namespace = namespace;
    }

    public Flag<Boolean> createFlag(String name, boolean defaultValue) {
        return new Flag<>(namespace, name, defaultValue);
    }

    public Flag<Long> createFlag(String name, long defaultValue) {
        return new Flag<>(namespace, name, defaultValue);
    }
}
