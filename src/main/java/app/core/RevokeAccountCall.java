package app.core;

import com.google.android.gms.common.api.Status;

public final class RevokeAccountCall implements StatusResultApi {

    @Override
    public final PendingResult<Status> execute(ApiClient client) {
        // Wraps this call and the client in a status call, which the client runs.
        return client.execute(new ClientStatusCall(this, client));
    }

}
