/*
 * Empty abstract generic class over key type K and value type V.
 */
package app.core;

public abstract class BaseMap<K, V> {
}
