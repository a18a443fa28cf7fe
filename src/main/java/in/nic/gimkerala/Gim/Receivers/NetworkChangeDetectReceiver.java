/*
 * Records a network change with AnalyticsTracker when Wi-Fi or mobile data is available, querying
 * ConnectivityManager directly instead of reading the broadcast's extras.
 */
package in.nic.gimkerala.Gim.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.AnalyticsTracker;

public class NetworkChangeDetectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Despite its name, activeNetwork holds the Wi-Fi entry and activeNetwork2 the mobile
        // entry, not the network currently in use.
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo activeNetwork2 = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // devices without a radio of one type report null for it
        if((activeNetwork != null && activeNetwork.isAvailable()) || (activeNetwork2 != null && activeNetwork2.isAvailable())){
            // The check uses isAvailable, not isConnected, so tracking runs when either type could
            // connect.
            AnalyticsTracker.track(context, "NetworkChangeDetectReceiver");
        }



    }

}
