/*
 * Failure listener with an extra overload that also receives the failing Api and a boolean flag.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public interface ConnectionFailureListener extends GoogleApiClient.OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean z);
}
