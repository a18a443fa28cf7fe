/*
 * Lets an animator drive a point property with one Float fraction, moving the target along a path.
 */
package app.core;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

public class PathProperty<T> extends Property<T, Float> {
    public final Property<T, PointF> targetProperty;
    public final float[] position;
    public final PointF currentPoint;
    public final PathMeasure pathMeasure;
    public final float pathLength;
    public float currentFraction;

    public PathProperty(Property<T, PointF> target, Path path) {
        super(Float.class, target.getName());

        position = new float[2];
        currentPoint = new PointF();

        targetProperty = target;
        pathMeasure = new PathMeasure(path, false);
        pathLength = pathMeasure.getLength();
    }

    @Override
    public Float get(T object) {
        return currentFraction;
    }

    /**
     * The fraction scales the path length to a distance, PathMeasure gives the point there, and
     * that point goes to targetProperty; with length 200, a value of 0.25 lands 50 along the path.
     * The same PointF object is reused on every call.
     */
    @Override
    public void set(T object, Float value) {
        currentFraction = value;
        pathMeasure.getPosTan(pathLength * value, position, null);

        currentPoint.x = position[0];
        currentPoint.y = position[1];
        targetProperty.set(object, currentPoint);
    }
}
