/*
 * Single-method callback that is handed the exception when an operation fails.
 */
package app.core;

public interface ErrorCallback {
    void onFailure(Exception finishedSnashot);
}
