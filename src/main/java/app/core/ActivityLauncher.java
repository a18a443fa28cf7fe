/*
 * Launches an activity for a result: launch starts the stored intent from the stored activity with
 * the stored request code.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher extends LaunchAction {

  public final Intent intent;
  public final Activity activity;
  public final int requestCode;

  public ActivityLauncher(Intent intent, Activity activity, int requestCode) {
    this.intent = intent;
    this.activity = activity;
    this.requestCode = requestCode;
  }

  @Override
  public final void launch() {
    // A null intent makes launch do nothing.
    if(this.intent != null) {
      activity.startActivityForResult(intent, requestCode);
    }
  }
}
