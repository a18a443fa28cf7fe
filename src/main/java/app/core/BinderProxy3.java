/*
 * Wraps a remote IBinder as an IInterface proxy: obtainParcelWithToken gives a request parcel
 * already stamped with the descriptor, the caller writes its arguments, and transact sends it as a
 * blocking call and rethrows any exception the remote side wrote into the reply.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy3 implements IInterface
{
  public final IBinder remote;
  public final String descriptor;

  public BinderProxy3(IBinder paramIBinder, String paramString)
  {
    this.remote = paramIBinder;
    this.descriptor = paramString;
  }

  @Override
  public IBinder asBinder()
  {
    return this.remote;
  }

  public final Parcel obtainParcelWithToken()
  {
    Parcel localParcel = Parcel.obtain();
    localParcel.writeInterfaceToken(this.descriptor);
    return localParcel;
  }

  // the code argument is sent as the transaction code
  public final void transact(int paramInt, Parcel paramParcel)
    throws RemoteException
  {
    Parcel localParcel = Parcel.obtain();
    try
    {
      this.remote.transact(paramInt, paramParcel, localParcel, 0);
      localParcel.readException();
      return;
    }
    finally
    {
      // The caller's request parcel is recycled here as well, so it must not be used after
      // transact returns or throws.
      paramParcel.recycle();
      localParcel.recycle();
    }
  }
}
