/*
 * Binder proxy for a network task callback: onTaskResult writes the result int into the parcel
 * from obtainParcelWithToken and sends it with transaction code 2.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class NetworkTaskCallbackProxy extends BinderProxy3 implements NetworkTaskCallback {

    public NetworkTaskCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.gcm.INetworkTaskCallback");
    }

    @Override
    public final void onTaskResult(int taskResult) throws RemoteException {
        Parcel parcel = this.obtainParcelWithToken();
        parcel.writeInt(taskResult);
        this.transact(2, parcel);
    }
}
