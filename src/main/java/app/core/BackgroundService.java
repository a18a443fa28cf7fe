/*
 * Started service that, on each start command while LOGGED_IN is set, connects XMPP on a new
 * thread and returns START_STICKY, so the system restarts it if it is killed.
 */
package app.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;

/**
 * Keeps the XMPP connection up while the app runs in the background (before API 26); logout stops
 * it.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            // onStartCommand runs on the main thread, so the network connect is moved onto its own
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GIMXMPPConnection.getInstance(getApplicationContext()).connect();
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }
                }
            }).start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
}
