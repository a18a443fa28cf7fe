/*
 * Implements StatusOperation by wrapping itself and the client in a ClientStatusCall and
 * submitting it through client.execute.
 */
package app.core;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class RevokeAccountCall implements StatusOperation {

    @Override
    public final PendingResult<Status> execute(GoogleApiClient client) {
        return client.execute(new ClientStatusCall(this, client));
    }

}
