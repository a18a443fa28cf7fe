/*
 * Remote binder interface returning a version number and a wrapped session object.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

public interface CertData extends IInterface {

    public int getVersion() throws RemoteException;

    public com.google.android.gms.dynamic.IObjectWrapper getSessionInfo() throws RemoteException;

}
