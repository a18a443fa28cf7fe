/*
 * A single-method source of a T value, produced by invoke.
 */
package app.core;

public interface Initializer<T> {
    T invoke();
}
