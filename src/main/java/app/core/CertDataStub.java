package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CertDataStub extends BinderStub implements CertData {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    /**
     * Returns null for a null binder. A same-process binder yields its local CertData directly,
     * and any other binder is wrapped in a proxy that makes transactions.
     */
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
    public final boolean dispatchTransaction(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (transactionCode) {
            case 1:
                IObjectWrapper certificateData = getCertificateData();
                reply.writeNoException();
                ParcelUtil.writeParcelable(reply, certificateData);
                break;
            case 2:
                int size = getSize();
                reply.writeNoException();
                reply.writeInt(size);
                break;
            default:
                return false;
        }

        return true;
    }
}
