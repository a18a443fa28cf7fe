/*
 * Runs as a task that sends an activity-paused event for the stored activity, tagged with this
 * task's eventType, to the config that ThreadConfig.getConfig returns for the forwarder's app.
 * That config must not be null.
 */
package app.core;

import android.app.Activity;

public final class ActivityPausedTask extends BaseTask {
  public final ActivityLifecycleForwarder forwarder;
  public final Activity activity;
  public ActivityPausedTask(ActivityLifecycleForwarder forwarder, Activity activity) {
    super(forwarder.app, true);
    this.forwarder = forwarder;
    this.activity = activity;
  }

  @Override
  public final void run() {
    Preconditions3.checkNotNull(ThreadConfig.getConfig(this.forwarder.app)).onActivityPaused(ActivityHelper.toWrapper(this.activity), this.eventType);
  }
}
