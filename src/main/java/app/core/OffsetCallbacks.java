package app.core;

/**
 * Callbacks whose default implementations do nothing.
 */
public interface OffsetCallbacks {
  /**
   * Parameter order is vertical first, then horizontal.
   */
  default void onOffsetChanged(int verticalOffset, int horizontalOffset) {
  }

  default void onTransform(int from, int to, int target, float transform) {
  }

  default void onReset() {
  }
}
