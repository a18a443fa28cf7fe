/*
 * Final implementation of the Marker interface with no members.
 */
package app.core;

public final class PlaceholderImpl implements Marker {
}
