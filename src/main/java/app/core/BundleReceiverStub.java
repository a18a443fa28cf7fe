/*
 * Receives a Bundle over Binder. The constructor registers the interface descriptor string, and
 * zza unpacks transaction code 1 into a Bundle and passes it to onResult.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import com.google.android.gms.internal.measurement.zzbn;
import com.google.android.gms.internal.measurement.zzbo;

public abstract class BundleReceiverStub extends zzbn implements BundleListener {
    public BundleReceiverStub() {
        super("com.google.android.gms.measurement.api.internal.IBundleReceiver");
    }

    @Override
    public final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        // Any other transaction code returns false, so the call is reported as not handled here.
        if (code == 1) {
            this.onResult((Bundle) zzbo.zza(data, Bundle.CREATOR));
            reply.writeNoException();
            return true;
        } else {
            return false;
        }
    }
}
