/*
 * Subclasses implement startShape, lineTo, end and draw over the single final Path. lastX, lastY
 * and tolerance are public fields left for them to read and update. tolerance starts at 4.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A shape drawn along a path that follows the touch points.
 */
public abstract class BaseShape {
    public final Path path = new Path();
    public float lastX;
    public float lastY;
    public float tolerance = 4f;

    public abstract String getName();

    public abstract void end();

    public abstract void startShape(float x, float y);

    public abstract void lineTo(float x, float y);

    public abstract void draw(Canvas canvas, Paint paint);
}
