/*
 * Records a connected network with AnalyticsTracker, using the NetworkInfo carried in the
 * broadcast itself.
 */
package in.nic.gimkerala.Gim.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.AnalyticsTracker;

public class NetworkChangeDetectReceiverWifi extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        // A broadcast without the extra is ignored; the network type is not checked, so any
        // connected type triggers tracking.
        if(networkInfo!=null){
            if(networkInfo.isConnected()){
                AnalyticsTracker.track(context, "NetworkChangeDetectReceiverWIFI");
            }
        }

    }

}
