/*
 * Ends a call from a broadcast naming its sender: closes the signalling client, rebroadcasts a
 * DISCONNECT signal for that sender within this app, then cancels notification 1071.
 */
package in.nic.gimkerala.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.NotificationHelper;

public class BroadCast extends BroadcastReceiver{
    public String sender;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without "b_from" are ignored, so nothing is closed or sent.
        if(intent.hasExtra("b_from")){
            sender = intent.getStringExtra("b_from");
            SignallingClient2.getInstance().close(" Broadcast receiver");
            Intent intent1 = new Intent("in.nic.gimkerala.CALL_SIGNAL");
            // Restricts delivery to this app's own receivers, which must also hold the permission
            // given below.
            intent1.setPackage(context.getApplicationContext().getPackageName());
            intent1.putExtra("b_from", sender);
            intent1.putExtra("b_call_signal_type", "DISCONNECT");
            context.getApplicationContext().sendBroadcast(intent1,"in.nic.gimkerala.GIMPERMISSION");
            NotificationHelper.cancelNotification(context.getApplicationContext(),1071);


        }

    }


}
