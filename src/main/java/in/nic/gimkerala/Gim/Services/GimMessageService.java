/*
 * Runs a started-only service that keeps the device awake while messages are checked. On Android O
 * and later, onCreate and each onStartCommand create the low-importance channel if it is absent
 * and put the service in the foreground with notification id 9. Before O, they instead start a
 * background thread that connects the GIMXMPPConnection singleton when it is not connected. The
 * intent action then decides the outcome: START acquires the partial wake lock made in onCreate,
 * and any other intent releases that lock and stops the service.
 */
package in.nic.gimkerala.Gim.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;

import app.core.AppInfo;
import androidx.core.app.NotificationCompat;
import app.core.WakeLockHelper;
import app.core.AppLogger;

import org.jivesoftware.smack.XMPPConnection;

public class GimMessageService extends Service {
    public PowerManager powerManager;
    /**
     * Created in onCreate on every API level with the tag GIMS:Service; it is acquired and
     * released only through WakeLockHelper in onStartCommand.
     */
    public PowerManager.WakeLock wakeLock;

    public GimMessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers reach the service only through startService or
        // startForegroundService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppInfo.init(getApplicationContext());
                Uri ringtoneUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.airtel_ringtone);
                NotificationChannel notificationChannel = new NotificationChannel("gim_alerts_check_foreground_12", "Checking Messages", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                if (((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getNotificationChannel("gim_alerts_check_foreground_12") == null) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }
                Intent originalIntent = new Intent(this, MainActivity.class);
                // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
                // PendingIntents on Android 12 and later.
                PendingIntent intent = PendingIntent.getActivity(this, 0,
                        originalIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                final NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "gim_alerts_check_foreground_12")
                        .setContentTitle("GIM Kerala")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentText("Sandes checking for messages")
                        .setContentIntent(intent);

                // startForeground must follow soon after startForegroundService, which
                // FirebaseMessageService uses for START; onStartCommand reuses id 9, so the same
                // notification is updated rather than a second one added.
                startForeground(9, notification.build());

                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GIMS:Service");

            } else {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GIMS:Service");

                // The connect attempt runs on a new thread so that onCreate returns at once on the
                // main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // State is read from the singleton, so a connection already open
                            // elsewhere in the process is reused rather than opened again.
                            if (!GIMXMPPConnection.getInstance(getApplicationContext()).getXmppConnection().isConnected()) {
                                GIMXMPPConnection.getInstance(getApplicationContext()).connect();
                            }
                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);

                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppInfo.init(getApplicationContext());
                Uri ringtoneUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.airtel_ringtone);
                NotificationChannel notificationChannel = new NotificationChannel("gim_alerts_check_foreground_12", "Checking Messages", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                if (((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getNotificationChannel("gim_alerts_check_foreground_12") == null) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                }

                Intent originalIntent = new Intent(this, MainActivity.class);
                PendingIntent intent2 = PendingIntent.getActivity(this, 0,
                        originalIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                final NotificationCompat.Builder notification2 = new NotificationCompat.Builder(this, "gim_alerts_check_foreground_12")
                        .setContentTitle("GIM Kerala")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentText("Sandes checking for messages")
                        .setContentIntent(intent2);
                // Each start on O and later repeats startForeground, STOP included, so the
                // notification is posted again before stopForeground removes it below.
                startForeground(9, notification2.build());
            } else {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XMPPConnection connection = GIMXMPPConnection.getInstance(getApplicationContext()).getXmppConnection();
                            // A missing connection object is handled like a disconnected one; both
                            // lead to connect.
                            if (connection == null || !connection.isConnected()) {
                                GIMXMPPConnection.getInstance(getApplicationContext()).connect();
                            }
                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);

                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        try {
            // Only an intent whose action is exactly START keeps the service running, and the
            // comparison is case-sensitive.
            if (intent != null && intent.getAction() != null && "START".equals(intent.getAction())) {
                // Each START passes this same lock instance to WakeLockHelper.
                WakeLockHelper.acquireWakeLock(wakeLock);
            } else {
                // any other start, including a sticky restart without intent, stops the service
                try {
                    WakeLockHelper.releaseWakeLock(wakeLock);
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Passing true also removes the notification with id 9.
                    stopForeground(true);
                }
                stopSelf();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // START_STICKY lets the system recreate the service after killing it; onCreate then runs
        // again, which creates a new wake lock and, before O, tries to reconnect.
        return Service.START_STICKY;
    }
}
