/*
 * Base for drawable shapes. Its fields hold a Path, start (sx, sy) and end (ex, ey) coordinates,
 * and a threshold preset to 4; subclasses supply all the behaviour.
 */
package app.core;

import android.graphics.Path;

/**
 * A shape drawn from a start point to the latest touch point.
 */
public abstract class Shape {
    public Path path = new Path();
    public float sx;
    public float sy;
    public float ex;
    public float ey;
    public float threshold = 4f;

    public abstract void reset();

    public abstract String getName();

    public abstract void start(float x, float y);

    public abstract void lineTo(float x, float y);
}
