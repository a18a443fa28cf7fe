/*
 * Implements the server side of a Binder interface under one descriptor string. asInterface
 * returns the in-process CertData when the binder holds one, and otherwise wraps the binder in
 * CertDataProxy. zza routes each incoming transaction code to a method of the implementation.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class CertDataStub extends com.google.android.gms.internal.common.zzb implements CertData {
    public CertDataStub() {
        // Registers with the same descriptor string that asInterface looks up.
        super("com.google.android.gms.common.internal.ICertData");
    }

    public static CertData asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
        if (queryLocalInterface instanceof CertData) {
            return (CertData) queryLocalInterface;
        }

        return new CertDataProxy(binder);
    }

    @Override
    public final boolean zza(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Each handled case writes the no-exception header before its result, so the result is
        // read only after the exception status.
        switch (transactionCode) {
            case 1:
                IObjectWrapper certificateData = getSessionInfo();
                reply.writeNoException();
                com.google.android.gms.internal.common.zzc.zze(reply, certificateData);
                break;
            case 2:
                int size = getVersion();
                reply.writeNoException();
                reply.writeInt(size);
                break;
            // Returning false reports an unknown code as not handled.
            default:
                return false;
        }

        return true;
    }
}
