package app.core;

import android.content.Context;
import android.util.Log;

public class ConnectivityMonitorFactory implements MonitorFactory {
    @Override
    public Callbacks createMonitor(Context context, Callbacks.Listener listener) {
        int permissionCheck =
                PermissionChecker.checkSelfPermission(
                        context, "android.permission.ACCESS_NETWORK_STATE");
        // 0 is PERMISSION_GRANTED. Without the permission, a no-op monitor is returned instead of
        // one reading network state.
        boolean hasPermission = permissionCheck == 0;

        Log.isLoggable("ConnectivityMonitor", Log.DEBUG);

        return hasPermission
                ? new NetworkConnectivityMonitor(context, listener) : new NoOpMonitor();
    }
}
