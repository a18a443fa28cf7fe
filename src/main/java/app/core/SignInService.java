/*
 * Binder interface for sign-in callbacks. As an IInterface, each call may cross processes and
 * throws RemoteException if the remote side fails.
 */
package app.core;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zae;
import com.google.android.gms.signin.internal.zai;

public interface SignInService extends IInterface {
    void onStatusChanged(com.google.android.gms.common.internal.IAccountAccessor status, int errorCount, boolean errorTemporary) throws RemoteException;

    void onError(int errorCount) throws RemoteException;

    void onSignInResult(zai resultResponse, zae callback) throws RemoteException;
}
