/*
 * Client-side proxy that turns SignInService calls into Parcel transactions over an IBinder. Each
 * method writes its arguments into a Parcel from zaa, then sends it with a fixed transaction code
 * through zac.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.signin.internal.zae;
import com.google.android.gms.signin.internal.zai;

public final class SignInServiceProxy extends com.google.android.gms.internal.base.zaa implements SignInService {
    public SignInServiceProxy(IBinder iBinder) {
        // The descriptor names the remote interface this proxy talks to.
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void onStatusChanged(IAccountAccessor accessor, int callback, boolean accountId) throws RemoteException {
        Parcel parcel = zaa();
        zac.zad(parcel, accessor);
        parcel.writeInt(callback);
        // Booleans travel as an int, 1 for true and 0 for false.
        parcel.writeInt(accountId ? 1 : 0);
        // The write order and code 9 must match what the receiving side reads.
        zac(9, parcel);
    }

    @Override
    public final void onError(int callback) throws RemoteException {
        Parcel parcel = zaa();
        parcel.writeInt(callback);
        // Sent with code 7, carrying only the int.
        zac(7, parcel);
    }

    @Override
    public final void onSignInResult(zai request, zae callback) throws RemoteException {
        Parcel parcel = zaa();
        zac.zac(parcel, request);
        zac.zad(parcel, callback);
        // The request goes through zac.zac and the callback through zac.zad, in that order, under
        // code 12.
        zac(12, parcel);
    }
}
