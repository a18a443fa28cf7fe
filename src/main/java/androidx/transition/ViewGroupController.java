/*
 * Adds and removes child views through the overlay view group inherited from ViewOverlayApi14, and
 * wrap turns the overlay that ViewOverlayApi14.createFrom builds for a view group into this type.
 */
package androidx.transition;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A {@link ViewOverlayApi14} that adds and removes views through its {@code mOverlayViewGroup}. */
public class ViewGroupController extends ViewOverlayApi14 implements ViewGroupOverlayImpl {

  public ViewGroupController(Context context, ViewGroup viewGroup, View modalRoot) {
    super(context, viewGroup, modalRoot);
  }

  public static ViewGroupController wrap(ViewGroup viewGroup) {
    // The cast throws ClassCastException if createFrom returns an overlay of another class.
    return (ViewGroupController) ViewOverlayApi14.createFrom(viewGroup);
  }

  @Override
  public void add(View child) {
    mOverlayViewGroup.add(child);
  }

  @Override
  public void remove(View child) {
    mOverlayViewGroup.remove(child);
  }
}
