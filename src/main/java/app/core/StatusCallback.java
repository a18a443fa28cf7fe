/*
 * Reacts to a failed Google API client connection by completing the held StatusPendingResult with
 * a Status whose code is 8, whatever the ConnectionResult reports.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class StatusCallback implements GoogleApiClient.OnConnectionFailedListener {
    public final StatusPendingResult callback;

    public StatusCallback(GoogleApiClient manager, StatusPendingResult callback) {
        this.callback = callback;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        callback.setResult(new Status(8));
    }
}
