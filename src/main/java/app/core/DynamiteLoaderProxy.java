/*
 * Client-side binder proxy for the Google Play services dynamite loader interface. Each method
 * takes a request parcel from newRequestParcel, writes its arguments in a fixed order, sends it
 * through transact with a fixed transaction code, reads one result from the reply and recycles the
 * reply. The superclass carries the binder and the interface descriptor given to its constructor.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zzc;

public final class DynamiteLoaderProxy extends BinderProxy2 implements DynamiteLoader {

    public DynamiteLoaderProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoader");
    }

    @Override
    public final int getModuleVersion(IObjectWrapper certificateData, String str, boolean flag) throws RemoteException {
        Parcel data = newRequestParcel();
        // The wrapper goes first, then the string, then the int; the remote side reads in this
        // order, so reordering these writes corrupts the call.
        zzc.zze(data, certificateData);
        data.writeString(str);
        // A boolean travels as the int 1 or 0.
        data.writeInt(flag ? 1 : 0);
        // Transaction codes 2 to 6 each select a different remote method; changing a code silently
        // invokes another method with these arguments.
        Parcel reply = transact(3, data);
        int readInt = reply.readInt();
        // The value is read before recycling, because a recycled parcel must not be read again.
        reply.recycle();
        return readInt;
    }

    @Override
    public final IObjectWrapper loadModule(IObjectWrapper certificateData, String str, int i) throws RemoteException {
        Parcel data = newRequestParcel();
        zzc.zze(data, certificateData);
        data.writeString(str);
        data.writeInt(i);
        Parcel reply = transact(2, data);
        // The reply holds a binder, which is wrapped as an IObjectWrapper.
        IObjectWrapper certificateData2 = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return certificateData2;
    }

    @Override
    public final int getModuleVersion2(IObjectWrapper certificateData, String str, boolean flag) throws RemoteException {
        Parcel data = newRequestParcel();
        zzc.zze(data, certificateData);
        data.writeString(str);
        data.writeInt(flag ? 1 : 0);
        // Same argument layout as getModuleVersion, but sent with code 5, so the remote side
        // handles it as a separate method.
        Parcel reply = transact(5, data);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final int getVersion() throws RemoteException {
        // No arguments are written; the request carries only what newRequestParcel puts in it.
        Parcel data = newRequestParcel();
        Parcel reply = transact(6, data);
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override
    public final IObjectWrapper loadDynamiteModule(IObjectWrapper certificateData, String str, int i) throws RemoteException {
        Parcel data = newRequestParcel();
        zzc.zze(data, certificateData);
        data.writeString(str);
        data.writeInt(i);
        // Same layout as loadModule, but transaction code 4 instead of 2.
        Parcel reply = transact(4, data);
        IObjectWrapper certificateData2 = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return certificateData2;
    }
}
