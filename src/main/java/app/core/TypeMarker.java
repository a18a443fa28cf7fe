/*
 * Declares a generic interface with no members, carrying only its type parameter.
 */
package app.core;

public interface TypeMarker<T> {}
