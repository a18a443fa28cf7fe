package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A {@link ViewGroupHolder} that adds and removes views through its {@code hostGroup}. */
public class ViewGroupController extends ViewGroupHolder implements ViewContainer {

  public ViewGroupController(Context context, ViewGroup viewGroup, View modalRoot) {
    super(context, viewGroup, modalRoot);
  }

  public static ViewGroupController wrap(ViewGroup viewGroup) {
    // The cast throws ClassCastException when the holder returned for this group is not a
    // ViewGroupController.
    return (ViewGroupController) ViewGroupHolder.from(viewGroup);
  }

  @Override
  public void add(View child) {
    hostGroup.add(child);
  }

  @Override
  public void removeView(View child) {
    hostGroup.remove(child);
  }
}
