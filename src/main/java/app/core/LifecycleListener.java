/*
 * Two no-argument callbacks, one per row event, with no return value.
 */
package app.core;

/**
 * Told by the chat adapters when a row leaves the window or is recycled, so a row that plays
 * media can stop it.
 */
public interface LifecycleListener {
    void onDetached();

    void onRecycled();
}
