/*
 * Callback contract keyed by a name: four lifecycle events, four error levels that each carry a
 * Throwable, and four boolean state queries.
 */
package app.core;

public interface Callback2 {
    void onOpen(String name);

    void onClose(String name);

    void onPause(String name);

    void onResume(String name);

    void onError(String name, Throwable error);

    void onWarning(String name, Throwable error);

    void onFailure(String name, Throwable error);

    void onException(String name, Throwable error);

    boolean isEnabled();

    boolean isRunning();

    boolean isActive();

    boolean isReady();
}
