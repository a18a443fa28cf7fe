/*
 * Abstract drawing shape whose path and bounds fields are public and shared with subclasses, which
 * implement the start, move and stop steps for each touch coordinate.
 */
package app.core;

import android.graphics.Path;

/**
 * A shape whose path is rebuilt from its bounds as the touch point moves.
 */
public abstract class AbstractShape {
    public Path path = new Path();
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float touchTolerance = 4f;

    public abstract String getTag();

    public abstract void startShape(float x, float y);

    public abstract void moveShape(float x, float y);

    public abstract void stopShape();
}
