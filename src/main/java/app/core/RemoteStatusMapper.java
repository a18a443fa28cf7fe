/*
 * Turns a RemoteException into a Status that carries code 8 and the exception's localized message.
 * It also declares abstract hooks that subclasses implement for dispatching and sending callbacks,
 * setting a Status result and handling runtime errors. toStatus only delegates to
 * remoteExceptionToStatus.
 */
package app.core;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

public abstract class RemoteStatusMapper {

    public RemoteStatusMapper(int type) {
    }

    public static Status toStatus(RemoteException e) {
        return remoteExceptionToStatus(e);
    }

    public static Status remoteExceptionToStatus(RemoteException e) {
        StringBuilder sb = new StringBuilder();
        // The message gets a type prefix only when the flag is on and the exception is a
        // TransactionTooLargeException; otherwise the Status text is the bare message.
        if (Flags.isEnabled() && (e instanceof TransactionTooLargeException)) {
            sb.append("TransactionTooLargeException: ");
        }
        sb.append(e.getLocalizedMessage());
        return new Status(8, sb.toString());
    }

    public abstract void dispatchCallback(ApiManager.ApiClientState<?> state) throws DeadObjectException;

    public abstract void sendCallback(Responder responder, boolean flag);

    public abstract void setStatusResult(Status status);

    public abstract void handleError(RuntimeException runtimeException);
}
