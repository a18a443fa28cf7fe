package app.core;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/** A pending result whose failed result is the given {@link Status} itself. */
public class StatusPendingResult extends BasePendingResult {

  public StatusPendingResult(GoogleApiClient googleApiClient) {
    super(googleApiClient);
  }

  @Override
  public Result createFailedResult(Status status) {
    return status;
  }
}
