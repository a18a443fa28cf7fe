/*
 * Chooses Glide's connectivity monitor according to the network-state permission, so building a
 * monitor never requires that permission to be granted.
 */
package com.bumptech.glide.manager;

import android.content.Context;
import android.util.Log;
import androidx.core.content.ContextCompat;

public class ConnectivityMonitorFactoryCopy implements ConnectivityMonitorFactory {
    @Override
    public ConnectivityMonitor build(Context context, ConnectivityMonitor.ConnectivityListener listener) {
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        context, "android.permission.ACCESS_NETWORK_STATE");
        // 0 is PERMISSION_GRANTED. Without the permission, a no-op monitor is returned instead of
        // one reading network state.
        boolean hasPermission = permissionCheck == 0;

        Log.isLoggable("ConnectivityMonitor", Log.DEBUG);

        return hasPermission
                ? new DefaultConnectivityMonitor(context, listener) : new NullConnectivityMonitor();
    }
}
