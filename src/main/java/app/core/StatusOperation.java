/*
 * Single-method contract: run a call against a GoogleApiClient and return its pending Status
 * result.
 */
package app.core;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface StatusOperation {
    PendingResult<Status> execute(GoogleApiClient apiClient);
}
