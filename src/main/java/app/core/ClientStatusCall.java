/*
 * A Status call whose doExecute casts the client's service to zal and passes zae a zaa callback.
 * That callback's zab wraps the integer code in a new Status and hands it to setResult.
 * createFailedResult returns the failure status unchanged. The operation argument is not stored.
 */
package app.core;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.service.zaa;
import com.google.android.gms.common.internal.service.zah;
import com.google.android.gms.common.internal.service.zal;

final class ClientStatusCall extends ApiResultCall<Status> {

    ClientStatusCall(StatusOperation operation, GoogleApiClient client) {
        super(client);
    }

    @Override
    protected void doExecute(zah client) throws RemoteException {
        ((zal) client.getService()).zae(new zaa() {
            @Override
            public void zab(int statusCode) {
                setResult(new Status(statusCode));
            }
        });
    }

    @Override
    protected Status createFailedResult(Status status) {
        return status;
    }
}
