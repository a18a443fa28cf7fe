/*
 * Carries an activity and the forwarder it came from; run passes the wrapped activity and the
 * task's timestamp to the service looked up for the forwarder's app, reporting the activity as
 * destroyed.
 */
package app.core;

import android.app.Activity;

public final class ActivityDestroyTask extends BaseTask {
    public final ActivityLifecycleForwarder source;
    public final Activity activity;

    public ActivityDestroyTask(ActivityLifecycleForwarder source, Activity data) {
        super(source.app, true);
        this.source = source;
        this.activity = data;
    }

    @Override
    public final void run() {
        Preconditions3.checkNotNull(ThreadConfig.getService(source.app)).onActivityDestroyed(ObjectWrapper.wrap(activity), timestamp);
    }
}
