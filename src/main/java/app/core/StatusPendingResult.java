package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/** A pending result whose failed result is the given {@link Status} itself. */
public class StatusPendingResult extends BasePendingResult {

  public StatusPendingResult(ApiClient googleApiClient) {
    super(googleApiClient);
  }

  @Override
  public StatusResult createFailedResult(Status status) {
    return status;
  }
}
