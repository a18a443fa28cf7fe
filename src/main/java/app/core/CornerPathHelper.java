package app.core;

import android.graphics.RectF;

public class CornerPathHelper {
  /**
   * Resolves the corner's size against these bounds first, so addCorner receives an absolute size.
   */
  public void addCornerInRect(PathCanvas shapePath,
                              float angle,
                              float interpolation,
                              RectF bounds,
                              Shape corner)
  {
    float cornerSize = corner.computeCornerSize(bounds);
    addCorner(shapePath, angle, interpolation, cornerSize);
  }

  public void addCorner(
      PathCanvas path,
      float angle,
      float interpolation,
      float cornerSize) {
    throw null;
  }

}
