/*
 * Empty interface with no members, so it serves only as a type.
 */
package app.core;

public interface TextImplementation {
}
