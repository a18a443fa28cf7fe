package app.core;

/**
 * A window identity that compares by value.
 */
public interface WindowKey {
}
