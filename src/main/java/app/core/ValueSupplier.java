package app.core;

/**
 * Supplies values of type V.
 *
 * @param <V> the type of value being supplied.
 */
public interface ValueSupplier<V> {
  /**
   * Gets a value.
   *
   * @return the getter's value.
   */
  V get();
}
