/*
 * Runs as a WorkManager job. While both login flags are set, it records a GIMWORKER event, raises
 * DataResetHelper's reset flag and schedules a check through AlarmScheduler.
 */
package in.nic.gimkerala.Gim.Services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import app.core.AlarmScheduler;
import app.core.AnalyticsTracker;
import app.core.DataResetHelper;
import app.core.AppLogger;
import app.core.PreferenceStore2;

public class GIMWorker extends Worker {

    public GIMWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        GIMWorker.this.runGimCheck();
        // Success is returned whatever runGimCheck did, so WorkManager never retries this work.
        return Result.success();
    }

    public void runGimCheck() {
        AppLogger.log("gimcheck work called", null);
        // When LOGGED_IN or LOGGED_IN_EJ is false or unset, the worker only logs.
        if (PreferenceStore2.getBoolean("LOGGED_IN", false, GIMApplication.getAppContext()) && PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, GIMApplication.getAppContext())) {
            AnalyticsTracker.track(getApplicationContext(), "GIMWORKER");
            DataResetHelper.setResetFlag(true);
            AlarmScheduler.scheduleCheck(GIMApplication.getAppContext(), true);
        }
    }
}
