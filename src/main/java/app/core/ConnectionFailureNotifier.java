package app.core;

import com.google.android.gms.common.ConnectionResult;

import javax.annotation.concurrent.GuardedBy;

/**
 * Reports to callback a ConnectionResult with code 16 and no pending intent.
 */
public final class ConnectionFailureNotifier extends ResultCallbackTask {
   public final ServiceClient.ConnectionProgressListener callback;

   /**
    * Callers must hold mLock, so callback runs while it is held.
    */
   @Override
   @GuardedBy("mLock")
   public final void runTask() {
      this.callback.onConnectionProgress(new ConnectionResult(16, null));
   }

   public ConnectionFailureNotifier(ConnectionOwner owner, ConnectionCallbacks callbacks, ServiceClient.ConnectionProgressListener callback) {
      super(callbacks);
      this.callback = callback;
   }
}
