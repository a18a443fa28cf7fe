package app.core;

import com.google.android.gms.common.ConnectionResult;

/**
 * Passes connection failures on unchanged to the callback it wraps.
 */
public final class ConnectionFailureForwarder implements BaseServiceClient.ConnectionFailedListener {
    public final ConnectionFailedCallback callback;

    public ConnectionFailureForwarder(ConnectionFailedCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // callback must not be null, or every failure raises a NullPointerException here.
        this.callback.onConnectionFailed(result);
    }
}
