/*
 * StartedTask for an activity start: notifyStarted looks up the service registered for the host's
 * app and passes it the wrapped activity together with this task's key.
 */
package app.core;

import android.app.Activity;

public final class ActivityStartedTask extends StartedTask {

    public final Activity activity;
    public final ActivityLifecycleForwarder host;

    public ActivityStartedTask(ActivityLifecycleForwarder host, Activity activity) {
        super(host.app, true);
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void notifyStarted() {
        // Throws if no service is registered for the forwarder's app.
        Preconditions3.checkNotNull(ThreadConfig.getService(this.host.app))
            .onActivityStarted(ObjectWrappers.wrap(this.activity), this.key);
    }
}
