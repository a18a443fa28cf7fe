/*
 * Exposes an options store, an item count and a readiness flag.
 */
package app.core;

public interface ValueSource2 {
    ValueStore getOptions();

    int getCount();

    boolean isReady();
}
