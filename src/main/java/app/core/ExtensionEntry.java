/*
 * Marker interface with no methods, typed by a ValueStore container and a value type.
 */
package app.core;

public interface ExtensionEntry<ContainingType extends ValueStore, Type> {
}
