/*
 * Callbacks for a Migration's state changes and for its removal.
 */
package app.core;

public interface  ConnectionListener{

    void onStateChanged(final Migration oldState, final int newState,final boolean isNewTransport);

    void onRemoved(final Migration current, final int oldState);
}
