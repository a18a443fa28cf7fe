/*
 * Carries one connection failure to its owner. When run, execute stops the owner's sign-in
 * controller with the stored ConnectionResult, while the superclass keeps the callbacks listener.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;

import javax.annotation.concurrent.GuardedBy;

public final class ConnectionFailureTask extends ResultCallbackTask {
    public final ConnectionOwner connectionOwner;
    public final ConnectionResult connectionResult;

    public ConnectionFailureTask(ConnectionOwner connectionOwner, ConnectionCallbacks connectionListener, ConnectionResult failureResult) {
        super(connectionListener);
        this.connectionOwner = connectionOwner;
        this.connectionResult = failureResult;
    }

    /**
     * Per the annotation, callers must hold mLock while running this.
     */
    @GuardedBy("mLock")
    @Override
    public final void execute() {
        SignInConnectionController.stopWithErrorStatic(this.connectionOwner.signInController, this.connectionResult);
    }
}
