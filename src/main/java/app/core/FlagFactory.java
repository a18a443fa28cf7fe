/*
 * Singleton whose suppliers read the system property again on every call, so a property set later
 * takes effect. parseBoolean treats anything but a case-insensitive "true" as false, so "yes"
 * reads false.
 */
package app.core;

/**
 * Creates boolean flags that read their value from a system property of the flag's name, falling
 * back to the default.
 */
public final class FlagFactory {
    private static final FlagFactory INSTANCE = new FlagFactory();

    public static FlagFactory getInstance() {
        return INSTANCE;
    }

    public Supplier<Boolean> createFlag(String name, boolean defaultValue) {
        return () -> Boolean.parseBoolean(System.getProperty(name, String.valueOf(defaultValue)));
    }
}
