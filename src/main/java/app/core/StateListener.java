package app.core;

/**
 * A listener interface for receiving state transition events.
 *
 */
public interface StateListener {

    /**
     * Called when a state is reached.
     * @param state the reached state
     */
    boolean onStateReached(com.google.firebase.installations.local.PersistedInstallationEntry state);

    /**
     * Called when an exception occurred.
     * @param fireException the exception
     */
    boolean onFailure(Exception fireException);
}
