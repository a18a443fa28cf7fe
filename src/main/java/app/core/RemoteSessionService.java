/*
 * Binder interface for two remote calls that pass IObjectWrapper values and raise RemoteException
 * when the call fails.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface RemoteSessionService extends IInterface {
    IObjectWrapper forwardTransact(IObjectWrapper source, String name, int number, IObjectWrapper extra) throws RemoteException;
    IObjectWrapper replyTransact(IObjectWrapper source, String name, int number, IObjectWrapper extra) throws RemoteException;
}
