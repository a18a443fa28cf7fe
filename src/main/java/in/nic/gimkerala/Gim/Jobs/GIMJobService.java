/*
 * Runs a short background job. onStartJob hands off to a worker thread and keeps the job open, and
 * the thread records an analytics event and sleeps five minutes in each round. After two completed
 * rounds the thread reports the job done. onStopJob sets the shared stopRequested flag, which the
 * thread checks before each round.
 */
package in.nic.gimkerala.Gim.Jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import app.core.AnalyticsTracker;
import app.core.AppLogger;

public class GIMJobService extends JobService {

    public boolean stopRequested = false;

    public static boolean isStopRequested(GIMJobService service) {
        return service.stopRequested;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        AppLogger.log("Job started", null);
        runPeriodicWork(params);
        // Returning true keeps the job active; jobFinished is called when the work completes
        // or from the exception path.
        return true;                                     /* Job continues running until stopped */
    }

    public final void runPeriodicWork(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // runs counts only sleeps that finished; an interrupted sleep does not advance
                    // it.
                    int runs = 0;
                    do {
                        AppLogger.log("run: Job", null);
                        // Returning here skips jobFinished, because onStopJob has already ended
                        // the job.
                        if (isStopRequested(GIMJobService.this)) return;

                        AnalyticsTracker.track(getApplicationContext(), "JOB_SERVICE");
                        try {
                            Thread.sleep(5 * 60 * 1000L);
                            runs++;
                        } catch (InterruptedException e) {
                            AppLogger.log(e.getMessage(), e);
                            Thread.currentThread()
                                    .interrupt();
                        }
                    } while (runs < 2);
                    // false tells the scheduler not to reschedule after two full rounds.
                    jobFinished(params, false);
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                    // true asks the scheduler to retry the job after an unexpected failure.
                    jobFinished(params, true);
                }
            }
        }).start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLogger.log("Job cancelled before completion", null);
        stopRequested = true;
        // Returning true asks the scheduler to reschedule the cancelled job.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
