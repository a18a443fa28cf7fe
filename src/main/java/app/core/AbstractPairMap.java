/*
 * Abstract BaseMap subtype that declares no members of its own.
 */
package app.core;

public abstract class AbstractPairMap<K,V> extends BaseMap<K,V> {
}
