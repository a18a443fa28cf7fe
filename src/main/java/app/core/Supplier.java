package app.core;

/**
 * A functional interface
 *
 * @param <T> the type of supplied value
 */
public interface Supplier<T> {
    /**
     * Single abstract method, so a lambda can implement this interface.
     */
    T get();
}
