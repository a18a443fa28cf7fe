/*
 * A zabg subclass built from a zabf and a BaseGmsClient progress callback. Its zaa override calls
 * onReportServiceBinding with a new ConnectionResult carrying code 16 and a null PendingIntent.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;

import javax.annotation.concurrent.GuardedBy;

public final class ConnectionFailureNotifier extends zabg {
   public final BaseGmsClient.ConnectionProgressReportCallbacks callback;

   @Override
   @GuardedBy("mLock")
   public final void zaa() {
      this.callback.onReportServiceBinding(new ConnectionResult(16, null));
   }

   public ConnectionFailureNotifier(zaao owner, zabf callbacks, BaseGmsClient.ConnectionProgressReportCallbacks callback) {
      super(callbacks);
      this.callback = callback;
   }
}
