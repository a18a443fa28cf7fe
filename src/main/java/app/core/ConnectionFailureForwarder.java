/*
 * Adapts a GoogleApiClient.OnConnectionFailedListener to the BaseGmsClient failure listener type,
 * so one callback can be passed where the other is expected.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class ConnectionFailureForwarder implements BaseGmsClient.BaseOnConnectionFailedListener {
    public final GoogleApiClient.OnConnectionFailedListener callback;

    public ConnectionFailureForwarder(GoogleApiClient.OnConnectionFailedListener callback) {
        this.callback = callback;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // The ConnectionResult is passed unchanged, on the calling thread.
        this.callback.onConnectionFailed(result);
    }
}
