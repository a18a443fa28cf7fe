/*
 * Declares callbacks for running Android job work: an Intent handler, a stop hook returning a
 * boolean, and jobFinished with a reschedule flag.
 */
package app.core;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobWorker {
    void jobFinished(JobParameters params, boolean needsReschedule);

    boolean onStopJob(int i);

    void onHandleWork(Intent intent);
}
