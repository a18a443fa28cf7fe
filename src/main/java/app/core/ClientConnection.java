/*
 * Declares what a connection to a Google Play services client must offer: starting, stopping and
 * restarting it, reporting whether it is connected and its ConnectionResult, writing a diagnostic
 * dump, and taking API calls or actions.
 */
package app.core;

import com.google.android.gms.common.ConnectionResult;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface ClientConnection {
    void connect();

    void disconnect();

    void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args);

    ConnectionResult getConnectionResult();

    boolean isConnected();

    <A extends com.google.android.gms.common.api.Api.AnyClient, T extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<? extends com.google.android.gms.common.api.Result, A>> T submit(T call);

    boolean enqueue(Action action);

    void reconnect();
}
