package app.core;

/** Marker interface. */
public interface Callback3 {
}
