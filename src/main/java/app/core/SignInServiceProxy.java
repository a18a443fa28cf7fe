package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zai;

/**
 * Client-side proxy that marshals calls into a parcel and sends them over the binder under the
 * sign-in service descriptor.
 */
public final class SignInServiceProxy extends BinderProxy implements SignInService {
    public SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void sendSignInRequest(com.google.android.gms.common.internal.if_ accessor, int callback, boolean accountId) throws RemoteException {
        // Arguments must be written in the order the remote side reads them; changing the order
        // breaks the call.
        Parcel parcel = obtainData();
        ParcelUtils.writeStrongInterface(parcel, accessor);
        parcel.writeInt(callback);
        ParcelUtils.writeBoolean(parcel, accountId);
        // 9, 7 and 12 are transaction codes that must match the remote service.
        transactAndReadException(9, parcel);
    }

    @Override
    public final void sendSignOut(int callback) throws RemoteException {
        Parcel parcel = obtainData();
        parcel.writeInt(callback);
        transactAndReadException(7, parcel);
    }

    @Override
    public final void sendAuthCallback(zai request, AuthCallback callback) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelUtils.writeParcelable(parcel, request);
        ParcelUtils.writeStrongInterface(parcel, callback);
        transactAndReadException(12, parcel);
    }
}
