package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each call writes its arguments in a fixed order and sends a fixed transaction code; the remote
 * side must read them in the same order.
 */
public final class DynamiteLoaderProxy extends BinderProxy2 implements DynamiteLoader {

    public DynamiteLoaderProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoader");
    }

    @Override
    public final int getModuleVersion(CertificateData certificateData, String str, boolean flag) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeObjectWrapper(data, certificateData);
        data.writeString(str);
        ParcelUtil.writeBoolean(data, flag);
        // Code 3; getModuleVersion2 sends the same argument layout under code 5.
        Parcel reply = transact(3, data);
        int readInt = reply.readInt();
        // The result is read before recycling, since a recycled parcel may be reused.
        reply.recycle();
        return readInt;
    }

    @Override
    public final CertificateData loadModule(CertificateData certificateData, String str, int i) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeObjectWrapper(data, certificateData);
        data.writeString(str);
        data.writeInt(i);
        Parcel reply = transact(2, data);
        // The reply holds a binder, which is wrapped as a CertificateData.
        CertificateData certificateData2 = CertificateData.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return certificateData2;
    }

    @Override
    public final int getModuleVersion2(CertificateData certificateData, String str, boolean flag) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeObjectWrapper(data, certificateData);
        data.writeString(str);
        ParcelUtil.writeBoolean(data, flag);
        Parcel reply = transact(5, data);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel data = obtainParcel();
        Parcel reply = transact(6, data);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final CertificateData loadDynamiteModule(CertificateData certificateData, String str, int i) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtil.writeObjectWrapper(data, certificateData);
        data.writeString(str);
        data.writeInt(i);
        // Same arguments as loadModule but sent under code 4 instead of 2.
        Parcel reply = transact(4, data);
        CertificateData certificateData2 = CertificateData.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return certificateData2;
    }
}
