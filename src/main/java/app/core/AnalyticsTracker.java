/*
 * Keeps the XMPP connection alive whenever track is called, sharing two volatile static fields
 * across callers. track records the time and returns early unless LOGGED_IN is set. When the app
 * is not in the foreground, it starts GimMessageService and queues the service's stop a minute
 * later. It then connects on a worker thread unless one is already running. initialize clears the
 * timestamp and stops the service.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Services.GimMessageService;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Keep-connected trigger: each track call (from the worker, the job, the alarm, network changes,
 * push messages and the home screen) makes sure the XMPP connection is up, starting the message
 * service for a minute while the app is in the background.
 */
public class AnalyticsTracker {

    public static final long SERVICE_WINDOW_MS = 60 * 1000L;

    public static volatile long lastTrackedAt;
    public static volatile boolean connecting = false;

    public static void track(final Context context, String tag) {
        // The application context is preferred because the delayed stop and the worker thread
        // capture it and outlive this call.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Recorded before the login check, so even calls that do nothing else update it.
        lastTrackedAt = System.currentTimeMillis();
        AppLogger.log("track " + tag, null);
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, appContext)) {
            return;
        }
        if (!GIMApplication.isForeground()) {
            startService(appContext, "START");
            // Every background call queues its own STOP after 60,000 ms. A second call 30 s later
            // starts the service again and queues a STOP of its own.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService(appContext, "STOP");
                }
            }, SERVICE_WINDOW_MS);
        }
        // A call that arrives while a connect thread is running returns here, so that thread's
        // connect serves both callers.
        if (connecting) {
            return;
        }
        connecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GIMXMPPConnection gimConnection = GIMXMPPConnection.getInstance(appContext);
                    XMPPConnection connection = gimConnection.getXmppConnection();
                    // Connects only when there is no connection, or when it is not both connected
                    // and authenticated.
                    if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                        gimConnection.connect();
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                } finally {
                    // Cleared in finally, so a failed or throwing connect does not block later
                    // attempts.
                    connecting = false;
                }
            }
        }).start();
    }

    /** Resets the tracker and stops the message service (used at logout). */
    public static void initialize() {
        lastTrackedAt = 0;
        try {
            Context context = GIMApplication.getAppContext();
            if (context != null) {
                context.stopService(new Intent(context, GimMessageService.class));
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    public static void startService(Context context, String action) {
        try {
            Intent serviceIntent = new Intent(context, GimMessageService.class);
            serviceIntent.setAction(action);
            // Only START uses startForegroundService on API 26 and up; STOP always goes through
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "START".equals(action)) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            // Start failures are logged and swallowed, so startService never throws to track.
            AppLogger.log(e.getMessage(), e);
        }
    }
}
