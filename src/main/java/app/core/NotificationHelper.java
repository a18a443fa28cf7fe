/*
 * Posts, refreshes and cancels the app's notifications through the system NotificationManager.
 * Before posting, it creates four channels on first use, so each notification gets the sound and
 * importance of its channel. Unread-message notifications share one id and a static counter,
 * lastUnreadCount, which decides whether a refresh alerts again; the clear and cancel methods
 * reset it. A call push becomes a full-screen notification whose PendingIntent carries the push's
 * values as extras. Almost every method catches and logs its own failures, so callers rarely see
 * an exception.
 */
package app.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.NotificationDirect;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Jobs.GIMJobService;
import in.nic.gimkerala.Gim.Jobs.MyReceiver;
import in.nic.gimkerala.Gim.Services.GIMWorker;
import in.nic.gimkerala.R;
import in.nic.gimkerala.webrtc.BroadCast;
import in.nic.gimkerala.webrtc.CallReceiveActivity;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Posts and clears the app's notifications: general and unread-message notifications, the
 * incoming-call notification raised from a call push, the ongoing-call notification, and the
 * alarm that wakes the message check.
 */
public class NotificationHelper {

    /**
     * Channel ids. On Android O and later, a notification posted to a channel that doesn't exist
     * is not shown, so every posting method calls ensureChannels first.
     */
    public static final String CHANNEL_MESSAGES = "gim_messages";
    public static final String CHANNEL_SILENT = "gim_messages_silent";
    public static final String CHANNEL_CALLS = "gim_calls";
    public static final String CHANNEL_ONGOING_CALL = "gim_ongoing_call";

    /**
     * Notification ids. Most of them also serve as PendingIntent request codes, so each
     * notification keeps its own PendingIntent, which FLAG_UPDATE_CURRENT refreshes in place.
     */
    public static final int UNREAD_NOTIFICATION_ID = 8;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 1070;
    public static final int ONGOING_CALL_NOTIFICATION_ID = 1071;
    /**
     * These are the request code of the wake-up broadcast and the id of the periodic job. Reusing
     * them makes each new schedule replace the previous one instead of adding another.
     */
    public static final int ALARM_REQUEST_CODE = 7300;
    public static final int JOB_ID = 7302;

    /**
     * Unread count as of the last showUnreadMessages call. It is static, so the whole process
     * shares it, and it starts at 0 again after a process restart.
     */
    public static int lastUnreadCount = 0;

    public static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void ensureChannels(Context context) {
        // Channels exist only from Android O. On older versions the builder ignores the channel
        // id, and priority and defaults take its place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = manager(context);
        // Each channel is created only when it is missing, so repeated calls cost little and leave
        // the user's channel settings as they are.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES,
                    context.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH));
        }
        if (nm.getNotificationChannel(CHANNEL_SILENT) == null) {
            NotificationChannel silent = new NotificationChannel(CHANNEL_SILENT,
                    context.getString(R.string.channel_messages_silent), NotificationManager.IMPORTANCE_LOW);
            silent.setSound(null, null);
            nm.createNotificationChannel(silent);
        }
        if (nm.getNotificationChannel(CHANNEL_CALLS) == null) {
            NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS,
                    context.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
            // The calls channel rings with the device's default ringtone; null attributes leave
            // the audio attributes at the platform default.
            calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null);
            nm.createNotificationChannel(calls);
        }
        if (nm.getNotificationChannel(CHANNEL_ONGOING_CALL) == null) {
            NotificationChannel ongoing = new NotificationChannel(CHANNEL_ONGOING_CALL,
                    context.getString(R.string.channel_ongoing_call), NotificationManager.IMPORTANCE_LOW);
            ongoing.setSound(null, null);
            nm.createNotificationChannel(ongoing);
        }
    }

    /**
     * FLAG_IMMUTABLE gives the mutability flag that newer Android versions demand.
     * FLAG_UPDATE_CURRENT swaps in the extras of the latest intent when the same request code and
     * intent are reused.
     */
    public static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static void showMessageNotification(Context context, String title, String ticker, String summary,
                                               String text, int notificationId, Intent intent, boolean alert) {
        try {
            ensureChannels(context);
            // Without an intent, a tap just opens MainActivity.
            if (intent == null) {
                intent = new Intent(context, MainActivity.class);
            }
            // NEW_TASK is needed to start an activity from a notification. CLEAR_TOP clears any
            // activities above an existing instance of the target.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the notification id, so notifications with different ids never
            // overwrite each other's intents.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, pendingFlags());
            // alert picks the loud channel or the silent one. setOnlyAlertOnce(!alert) stops a
            // quiet refresh of a notification already showing from sounding again.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, alert ? CHANNEL_MESSAGES : CHANNEL_SILENT)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setTicker(ticker)
                    .setSubText(summary)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(!alert)
                    .setPriority(alert ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW);
            if (alert) {
                // Sound, vibration and lights come from the defaults. This matters below Android
                // O, where no channel supplies them.
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            manager(context).notify(notificationId, builder.build());
        } catch (Exception e) {
            // The failure is only logged: nothing is posted and the caller sees no exception.
            AppLogger.log(e.getMessage(), e);
        }
    }

    public static void showNotification(Context context, String title, String ticker, String summary,
                                        String text, int notificationId, Intent intent, boolean alert) {
        // Delegates unchanged to showMessageNotification.
        showMessageNotification(context, title, ticker, summary, text, notificationId, intent, alert);
    }

    /** Shows (or refreshes) the single notification that counts the unread chat messages. */
    public static void showUnreadMessages(Context context, boolean alert) {
        // Both stay at their defaults if the store throws, so a failed read counts as no unread
        // messages and removes the notification.
        int unread = 0;
        String[] latest = null;
        try {
            unread = new MessageStore2(context).getUnreadCount();
            // A second store instance reads the latest chat. If only this read fails, the count
            // still shows and a tap opens MainActivity.
            latest = new MessageStore2(context).getLatestUnreadChat();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // A count of zero or less clears both the notification and the counter, so the next unread
        // message alerts again.
        if (unread <= 0) {
            cancelNotification(context, UNREAD_NOTIFICATION_ID);
            lastUnreadCount = 0;
            return;
        }
        String text = unread == 1 ? context.getString(R.string.notification_one_unread)
                : context.getString(R.string.notification_unread, unread);
        // A tap opens the chat of the latest unread message through NotificationDirect.
        Intent intent = new Intent(context, latest != null ? NotificationDirect.class : MainActivity.class);
        if (latest != null) {
            intent.putExtra("EXTRA_CONTACT_JID", latest[0]);
            // Any value other than exactly "Y" is passed on as "N".
            intent.putExtra("IS_GROUP", "Y".equals(latest[1]) ? "Y" : "N");
        }
        // The notification alerts only when asked to and when the count grew. With lastUnreadCount
        // at 3, a count of 3 refreshes silently while a count of 4 alerts. After a drop from 5 to
        // 2, a rise to 3 alerts again.
        showMessageNotification(context, context.getString(R.string.app_name), text, null, text,
                UNREAD_NOTIFICATION_ID, intent, alert && unread > lastUnreadCount);
        // The count is stored after posting, so the next call compares against it.
        lastUnreadCount = unread;
    }

    public static boolean isShowing(Context context, int notificationId) {
        try {
            // getActiveNotifications lists only this app's notifications and matches here by id
            // alone, ignoring tags. Any failure is logged and reported as not showing.
            for (StatusBarNotification sbn : manager(context).getActiveNotifications()) {
                if (sbn.getId() == notificationId) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return false;
    }

    public static void clearUnreadNotifications(Context context) {
        cancelNotification(context, UNREAD_NOTIFICATION_ID);
        lastUnreadCount = 0;
    }

    public static void reset(Context context) {
        // Only the counter is reset; a posted unread notification stays, and the next alerting
        // showUnreadMessages call sounds for any count above zero.
        lastUnreadCount = 0;
    }

    public static void cancelNotification(Context context, int notificationId) {
        try {
            manager(context).cancel(notificationId);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    public static void cancel(Context context, int notificationId) {
        cancelNotification(context, notificationId);
    }

    public static void cancelAllNotifications(Context context) {
        try {
            // Removes every notification of this app, including the incoming-call and ongoing-call
            // ones.
            manager(context).cancelAll();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // The counter resets even when cancelAll failed.
        lastUnreadCount = 0;
    }

    /** Wakes the message check once, after the given delay in milliseconds. */
    public static void scheduleAlarm(Context context, long delayMillis) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, MyReceiver.class);
            // The fixed request code and identical intent give the same PendingIntent every time,
            // so a new call replaces the alarm set before it rather than adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, pendingFlags());
            // RTC_WAKEUP uses wall-clock time and wakes the device, so a delayMillis of 60000
            // fires about a minute from now. On Android KitKat and later, set() may deliver the
            // alarm later than asked.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /** Keeps the background checks scheduled: the alarm, the periodic job and the periodic work. */
    public static void updateAlarms(Context context, boolean immediate) {
        // This call sits outside the try, so an exception from AlarmScheduler reaches the caller
        // and skips the job and work scheduling.
        AlarmScheduler.scheduleCheck(context, immediate);
        // Scheduling with the same JOB_ID replaces the existing job and restarts its period. The
        // job and the work share one try, so when the job throws, the work is not enqueued on this
        // call. 15 * 60 * 1000 = 900000 ms is the shortest period JobScheduler honours.
        try {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, GIMJobService.class)).setPeriodic(15 * 60 * 1000L).build());
            // KEEP leaves work that is already enqueued alone, so repeated calls don't restart its
            // 15-minute period, which is WorkManager's minimum interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("GIMWorker", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(GIMWorker.class, 15, TimeUnit.MINUTES).build());
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Raises the incoming-call notification for a decrypted call push. The payload's values are
     * handed to CallReceiveActivity as the extras a CALL_SIGNAL broadcast carries.
     */
    public static void handleCallPush(Context context, JSONObject payload, String callVersion) {
        try {
            ensureChannels(context);
            Intent intent = new Intent(context, CallReceiveActivity.class);
            // Every payload value is copied into the intent. Booleans become boolean extras and a
            // numeric ts becomes a long under the message-time key. Everything else, other numbers
            // and nested JSON included, is stored as its string form, and JSON nulls are skipped.
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = payload.opt(key);
                // For {"b_from":"a","ts":42,"b_call_type_video":true} the extras are b_from "a", a
                // message time of 42L and b_call_type_video true. A ts sent as text stays under
                // "ts" as a string.
                if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Number && "ts".equals(key)) {
                    intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", ((Number) value).longValue());
                } else if (value != null && value != JSONObject.NULL) {
                    intent.putExtra(key, value.toString());
                }
            }
            // A payload that names the caller only in from, or sends b_from as null, still gets
            // b_from.
            if (!intent.hasExtra("b_from") && payload.has("from")) {
                intent.putExtra("b_from", payload.optString("from"));
            }
            // These two extras are set after the copy, so they override any payload keys of the
            // same name. On this path the receiver is never the initiator.
            intent.putExtra("b_call_version", callVersion);
            intent.putExtra("b_call_initiator", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String caller = intent.getStringExtra("b_from");
            String name = caller;
            // The display name comes from a JSON attributes string: {"name":"X"} shows X, and a
            // missing name shows the caller. Text that isn't valid JSON throws, and then no
            // notification is posted.
            String attributes = intent.getStringExtra("b_call_attributes");
            if (attributes != null && !attributes.isEmpty()) {
                JSONObject attr = new JSONObject(attributes);
                name = attr.optString("name", caller);
            }
            // With one fixed request code, a second call push replaces the extras of the first
            // intent instead of opening a separate one.
            PendingIntent fullScreen = PendingIntent.getActivity(context, INCOMING_CALL_NOTIFICATION_ID, intent, pendingFlags());
            // The full-screen intent lets the call screen open directly instead of only as a
            // notification. setTimeoutAfter removes the notification after 60000 ms on Android O
            // and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.notification_incoming_call))
                    .setContentText(name)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(fullScreen)
                    .setFullScreenIntent(fullScreen, true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(60 * 1000L);
            manager(context).notify(INCOMING_CALL_NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    public static void cancelCallNotification() {
        // The method takes no context, so it uses the application context. If that is not set yet,
        // nothing is cancelled.
        Context context = GIMApplication.getAppContext();
        if (context != null) {
            cancelNotification(context, INCOMING_CALL_NOTIFICATION_ID);
        }
    }

    /** The notification shown while a call runs; tapping returns to the call, the action hangs up. */
    public static void showOngoingCallNotification(Context context, String peerJid, Bundle data) {
        try {
            ensureChannels(context);
            Intent open;
            // From an activity, a tap returns to that same activity class, reordered to the front
            // rather than started again. Otherwise it opens the app's launcher intent, or
            // MainActivity when there is none.
            if (context instanceof Activity) {
                open = new Intent(context, context.getClass());
                open.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (open == null) {
                    open = new Intent(context, MainActivity.class);
                }
            }
            if (data != null) {
                // The call data is copied onto the reopening intent, so the reopened activity
                // receives the same extras.
                open.putExtras(data);
            }
            // SINGLE_TOP delivers the intent to an instance already on top instead of creating
            // another.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, ONGOING_CALL_NOTIFICATION_ID, open, pendingFlags());

            Intent hangUp = new Intent(context, BroadCast.class);
            hangUp.putExtra("b_from", peerJid);
            // Sharing the request code with the content intent is fine, because an activity
            // PendingIntent and a broadcast PendingIntent never match each other.
            PendingIntent hangUpIntent = PendingIntent.getBroadcast(context, ONGOING_CALL_NOTIFICATION_ID, hangUp, pendingFlags());

            // b_call_type_video only chooses the title; without data the call counts as a voice
            // call.
            boolean video = data != null && data.getBoolean("b_call_type_video", false);
            // setOngoing stops the user from swiping the notification away, so it must be removed
            // by cancelling ONGOING_CALL_NOTIFICATION_ID. The chronometer counts from this
            // builder's creation time, so posting again restarts it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ONGOING_CALL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(video ? R.string.notification_ongoing_video_call : R.string.notification_ongoing_call))
                    .setContentText(peerJid)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .setUsesChronometer(true)
                    .setContentIntent(contentIntent)
                    .addAction(0, context.getString(R.string.notification_hang_up), hangUpIntent);
            manager(context).notify(ONGOING_CALL_NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }
}
