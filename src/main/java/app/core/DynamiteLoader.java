/*
 * Binder interface with calls that query module versions and load modules. The context and the
 * loaded result pass as IObjectWrapper, and any call may fail with RemoteException.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface DynamiteLoader extends IInterface {
    int getModuleVersion(IObjectWrapper context, String moduleId, boolean flag) throws RemoteException;

    IObjectWrapper loadModule(IObjectWrapper context, String moduleId, int version) throws RemoteException;

    int getModuleVersion2(IObjectWrapper context, String moduleId, boolean flag) throws RemoteException;

    int getVersion() throws RemoteException;

    IObjectWrapper loadDynamiteModule(IObjectWrapper context, String moduleId, int version) throws RemoteException;
}
