/*
 * Turns a bounds-dependent corner size into a plain float, then hands it to addCorner along with
 * the same path, angle and interpolation.
 */
package app.core;

import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapePath;
import android.graphics.RectF;

public class CornerPathHelper {
  public void addCornerInRect(ShapePath shapePath,
                              float angle,
                              float interpolation,
                              RectF bounds,
                              CornerSize corner)
  {
    // Resolving against the bounds first lets one CornerSize yield a different absolute size for
    // each rectangle.
    float cornerSize = corner.getCornerSize(bounds);
    addCorner(shapePath, angle, interpolation, cornerSize);
  }

  public void addCorner(
      ShapePath path,
      float angle,
      float interpolation,
      float cornerSize) {
    throw null;
  }

}
