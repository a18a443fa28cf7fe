/*
 * Reports an operation's outcome: a boolean result on success, otherwise the exception.
 */
package app.core;

public interface MetaDataCallback {
    void onSuccess(boolean b);

    void onError(Exception e);
}
