package in.nic.gimkerala.Gim.Jobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AnalyticsTracker;
import app.core.AppLogger;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Never returns: tracks and sleeps five minutes forever, and exceptions from sleep are only
     * logged.
     */
    public static void runAlarmLoop(Context context) {
        while (true) {
            AppLogger.log("Alarm", null);

            AnalyticsTracker.track(context, "ALARM_RECEIVER");

            try {
                Thread.sleep(5 * 60 * 1000L);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Each broadcast starts another endless thread; they accumulate rather than replace one
        // another.
        new Thread(() -> runAlarmLoop(context)).start();
    }
}
