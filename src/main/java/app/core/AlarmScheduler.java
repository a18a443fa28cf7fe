/*
 * Sets, cancels and toggles one alarm that broadcasts to MyReceiver, with an enabled flag in
 * PreferenceStore2 that defaults to on. scheduleCheck and cancel both build the same
 * PendingIntent, so cancel removes exactly what scheduleCheck set.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import in.nic.gimkerala.Gim.Jobs.MyReceiver;

/**
 * Schedules the next message check: a one-shot alarm that fires MyReceiver, which tracks (keeps
 * the connection). Soon when asked for an immediate check, else after the check interval; nothing
 * is scheduled while the check is disabled.
 */
public class AlarmScheduler {

    public static final String PREF_ENABLED = "ALARM_CHECK_ENABLED";
    public static final long CHECK_INTERVAL_MS = 15 * 60 * 1000L;
    public static final long FIRST_CHECK_DELAY_MS = 5 * 1000L;
    public static final int REQUEST_CODE = 7301;

    public static void scheduleCheck(Context context, boolean immediate) {
        // An unset flag counts as enabled, so scheduling works even before setEnabled is ever
        // called.
        if (!PreferenceStore2.getBoolean(PREF_ENABLED, true, context)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        long delay = immediate ? FIRST_CHECK_DELAY_MS : CHECK_INTERVAL_MS;
        // Setting again with an equal PendingIntent replaces the pending alarm, so at most one
        // check waits. An immediate check fires about 5,000 ms later, otherwise 900,000 ms (15
        // minutes).
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent(context));
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceStore2.setBoolean(PREF_ENABLED, enabled, context);
        // Enabling schedules nothing by itself; a later scheduleCheck call starts the cycle again.
        if (!enabled) {
            cancel(context);
        }
    }

    public static boolean isEnabled(Context context) {
        return PreferenceStore2.getBoolean(PREF_ENABLED, true, context);
    }

    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent(context));
        }
    }

    public static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, MyReceiver.class);
        // The fixed request code and target class give an equal PendingIntent on every call, which
        // is what lets cancel match it.
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
