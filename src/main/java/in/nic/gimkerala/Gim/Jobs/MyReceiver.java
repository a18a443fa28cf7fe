package in.nic.gimkerala.Gim.Jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AnalyticsTracker;
import app.core.AppLogger;

public class MyReceiver extends BroadcastReceiver {

    private static Thread alarmThread;

    /**
     * Runs until interrupted: tracks and sleeps five minutes repeatedly, and other exceptions from
     * sleep are only logged.
     */
    public static void runAlarmLoop(Context context) {
        while (true) {
            AppLogger.log("Alarm", null);

            AnalyticsTracker.track(context, "ALARM_RECEIVER");

            try {
                Thread.sleep(5 * 60 * 1000L);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    return;
                }
                AppLogger.log(e.getMessage(), e);
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Only one loop thread runs at a time; a later broadcast still checks once right away.
        synchronized (MyReceiver.class) {
            if (alarmThread == null || !alarmThread.isAlive()) {
                alarmThread = new Thread(() -> runAlarmLoop(context));
                alarmThread.start();
                return;
            }
        }
        AnalyticsTracker.track(context, "ALARM_RECEIVER");
    }
}
