/*
 * Helps a client call a remote Binder object. newRequestParcel starts a request that carries the
 * interface descriptor token, and transact sends that request and hands back the reply after any
 * exception the remote side wrote into it has been rethrown.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy2 implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public BinderProxy2(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    public final Parcel transact(int methodId, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes the call synchronous, so reply is filled when this returns.
            remote.transact(methodId, parcel, reply, 0);
            // Throws if the remote side wrote an exception into the reply.
            reply.readException();
        }  catch (RuntimeException error) {
            // The reply is recycled only on failure. On success the caller owns it and must
            // recycle it.
            reply.recycle();
            throw error;
        }
        finally {
            // The request parcel is recycled in every case, so callers must not touch it after
            // transact.
            parcel.recycle();
        }
        return reply;
    }
}
