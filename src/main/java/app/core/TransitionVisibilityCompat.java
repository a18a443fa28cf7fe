/*
 * On API 28 exactly, defers to the superclass. Elsewhere it calls View.setTransitionVisibility
 * directly, until that call throws NoSuchMethodError.
 */
package app.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class TransitionVisibilityCompat extends LayoutViewCompat {

  @SuppressLint("NewApi")
  @Override
  public void setTransitionVisibility(View view, int visibility) {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
      super.setTransitionVisibility(view, visibility);
    } else if (useSetTransitionVisibility) {
      try {
        view.setTransitionVisibility(visibility);
      } catch (NoSuchMethodError e) {
        // Method unavailable; don't try again.
        useSetTransitionVisibility = false;
      }
    }
  }

  /**
   * The flag is static, so one failure disables direct calls for every instance from then on.
   */
  public static boolean useSetTransitionVisibility = true;
}
