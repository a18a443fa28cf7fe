package app.core;

import android.os.Bundle;
import android.os.Parcel;

public abstract class BundleReceiverStub extends BinderStub2 implements BundleListener {
    public BundleReceiverStub() {
        super("com.google.android.gms.measurement.api.internal.IBundleReceiver");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            this.onResult(ParcelUtils2.readFromParcel(data, Bundle.CREATOR));
            reply.writeNoException();
            return true;
        } else {
            return false;
        }
    }
}
