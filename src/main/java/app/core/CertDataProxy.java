/*
 * Client-side Binder proxy for the ICertData interface named in the constructor: each call builds
 * a fresh request parcel, transacts it with a fixed code (1 for session info, 2 for version) and
 * reads a single result from the reply.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * An implementation of ICertData that is used as a client proxy.
 */
public final class CertDataProxy extends BinderProxy2 implements CertData {
    public CertDataProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.ICertData");
    }

    @Override
    public final IObjectWrapper getSessionInfo() throws RemoteException {
        Parcel reply = transact(1, newRequestParcel());
        IObjectWrapper sessionInfo = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The result is read out before the reply is recycled, since a recycled parcel must not be
        // read again.
        reply.recycle();
        return sessionInfo;
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel reply = transact(2, newRequestParcel());
        int version = reply.readInt();
        reply.recycle();
        return version;
    }
}
