/*
 * Exposes a current SourceState and a BooleanHolder callback.
 */
package app.core;

public interface StatefulSource {
    SourceState getState();

    BooleanHolder getCallback();
}
