/*
 * Lets a CoordinatorLayout child be shifted by offsets. onLayoutChild first lets the parent lay
 * the child out as usual. A ViewOffsetHelper then takes the new layout position and applies its
 * stored offsets. Offsets asked for before the helper exists wait in the pending fields and take
 * effect only when onLayoutChild next runs.
 */
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Behavior that keeps a {@link ViewOffsetHelper} for its child and applies
 * offsets set before the first layout once the child is laid out.
 */
public class ViewOffsetBehaviorCopy<V extends View> extends CoordinatorLayout.Behavior<V> {
  /**
   * Null until the first onLayoutChild, and each method checks it to choose between applying an
   * offset now and deferring it.
   */
  public ViewOffsetHelper viewOffsetHelper;
  /**
   * Top offset asked for before the helper exists, where 0 means none is waiting.
   */
  public int pendingTopOffset;
  public int pendingLeftOffset;

  public ViewOffsetBehaviorCopy() {
    pendingTopOffset = 0;
    pendingLeftOffset = 0;
  }

  public ViewOffsetBehaviorCopy(Context context, AttributeSet attrs) {
    super(context, attrs);
    pendingTopOffset = 0;
    pendingLeftOffset = 0;
  }

  @Override
  public boolean onLayoutChild(
      CoordinatorLayout importance,
      V child,
      int layoutDirection
  ) {
    // The parent lays the child out before the helper reads its position, so offsets start from
    // the fresh layout.
    layoutChild(importance, child, layoutDirection);
    if (viewOffsetHelper == null) {
      viewOffsetHelper = new ViewOffsetHelper(child);
    }
    // The helper is created once and reused across layouts, so offsets stored in it survive later
    // layouts.
    viewOffsetHelper.onViewLayout();
    // Runs after onViewLayout, so stored offsets are added to the new position rather than an old
    // one.
    viewOffsetHelper.applyOffsets();
    // Offsets set before the first layout are applied once here and then cleared. A pending 0
    // counts as nothing pending.
    if (pendingTopOffset != 0) {
      viewOffsetHelper.setTopAndBottomOffset(pendingTopOffset);
      pendingTopOffset = 0;
    }
    if (pendingLeftOffset != 0) {
      viewOffsetHelper.setLeftAndRightOffset(pendingLeftOffset);
      pendingLeftOffset = 0;
    }
    // Returning true tells CoordinatorLayout this behavior has laid out the child itself.
    return true;
  }

  /**
   * Returns the helper's top and bottom offset, or 0 before the first layout.
   */
  public int getTopAndBottomOffset() {
    return viewOffsetHelper == null ? 0 : viewOffsetHelper.getTopAndBottomOffset();
  }

  /**
   * Hook called by onLayoutChild before any offset is applied, and by default it defers to
   * CoordinatorLayout's normal child layout.
   */
  public void layoutChild(
      CoordinatorLayout layout,
      V child,
      int layoutDirection
  ) {
    layout.onLayoutChild(child, layoutDirection);
  }

  /**
   * Applies the offset through the helper, or keeps it until the next layout
   * if there is no helper yet.
   */
  public boolean setTopAndBottomOffset(int offset) {
    // Once a layout has run, the helper applies the offset at once and its return value is passed
    // through.
    if (viewOffsetHelper != null) {
      return viewOffsetHelper.setTopAndBottomOffset(offset);
    }
    // Only the top offset is deferred here. The next onLayoutChild applies it.
    pendingTopOffset = offset;
    // false means the offset was stored for later, not applied now.
    return false;
  }
}
