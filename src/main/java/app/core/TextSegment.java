/*
 * Marker interface with no methods; any class may implement it freely.
 */
package app.core;

public interface TextSegment {
}
