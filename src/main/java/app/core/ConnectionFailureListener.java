package app.core;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionFailureListener extends ApiClient.ConnectionFailedListener {
    /**
     * Adds the Api and a boolean flag to the failure callback.
     */
    void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean z);
}
