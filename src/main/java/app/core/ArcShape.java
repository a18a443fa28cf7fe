/*
 * Draws a corner as one straight segment: the path starts on the y axis at interpolation * radius,
 * with shadow angles 180 and 180 - angle, then runs a line to the point at that distance and
 * angle.
 */
package app.core;

import com.google.android.material.shape.ShapePath;
import com.google.android.material.shape.CornerTreatment;

/**
 * An edge path made of an arc followed by a line.
 */
public class ArcShape extends CornerTreatment {
  public float cornerRadius = -1;

  @Override
  public void getCornerPath(ShapePath pathBuilder, float angle, float interpolation, float radius) {
    pathBuilder.reset(0, interpolation * radius, 180, 180 - angle);
    final double sin = Math.sin(Math.toRadians(angle));
    // Equals cos(angle); for angle 90, radius 10 and interpolation 1 the line ends at (10, 0).
    final double cos = Math.sin(Math.toRadians(90 - angle));
    final float arcX = (float) (sin * radius * interpolation);
    final float arcY = (float) (cos * radius * interpolation);
    pathBuilder.lineTo(arcX, arcY);
  }
}
