/*
 * Binder callback interface that delivers an integer task result; each call may throw
 * RemoteException.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

public interface NetworkTaskCallback extends IInterface {
    void onTaskResult(int taskResult) throws RemoteException;
}
