/*
 * Relays each activity lifecycle callback to the host by wrapping the activity, and the bundle
 * when one is given, in a task passed to ThreadConfig.dispatch. Saving instance state is the only
 * callback that blocks: it waits briefly for the dispatched task to hand back a bundle.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards {@link Activity} lifecycle events to the host as dispatched tasks.
 */
public final class ActivityLifecycleForwarder
    implements Application.ActivityLifecycleCallbacks {

  /**
   * Host passed to every dispatch call; each task also receives this forwarder.
   */
  public final ThreadConfig app;

  public ActivityLifecycleForwarder(ThreadConfig app) {
    this.app = app;
  }

  @Override
  public final void onActivityResumed(Activity activity) {
    ThreadConfig.dispatch(app, new ActivityResumedTask(this, activity));
  }

  @Override
  public final void onActivityPaused(Activity activity) {
    ThreadConfig.dispatch(app, new ActivityPausedTask(this, activity));
  }

  @Override
  public final void onActivityStopped(Activity activity) {
    ThreadConfig.dispatch(app, new ActivityStoppedTask(this, activity));
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle bundle) {
    ThreadConfig.dispatch(app, new ActivityCreatedTask(this, bundle, activity));
  }

  @Override
  public final void onActivityStarted(Activity activity) {
    ThreadConfig.dispatch(app, new ActivityStartedTask(this, activity));
  }

  @Override
  public final void onActivityDestroyed(Activity activity) {
    ThreadConfig.dispatch(app, new ActivityDestroyTask(this, activity));
  }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    // A fresh waiter for each save means a late bundle from an earlier save goes to that earlier
    // waiter, not this one.
    BundleWaiter bundleWaiter = new BundleWaiter();
    ThreadConfig.dispatch(app, new ActivitySaveStateTask(this, activity, bundleWaiter));
    // Wait up to 50 for the saved state to be delivered.
    Bundle bundle = bundleWaiter.waitForBundle(50L);
    // A null result leaves outState as the activity filled it; otherwise the task's entries are
    // copied in, replacing equal keys.
    if (bundle != null) {
      outState.putAll(bundle);
    }
  }
}
