/*
 * Records a straight line for drawing: start stores the start point, lineTo moves the end point,
 * and toPath builds an android Path from start to end.
 */
package app.core;

import android.graphics.Path;

public class LineShape extends Shape {
    public float mLastX;
    public float mLastY;

    @Override
    public void reset() {
        getName();
    }

    @Override
    public String getName() {
        return "LineShape";
    }

    @Override
    public void start(float x, float y) {
        getName();
        new StringBuilder().append("startShape@ ").append(x).append(",").append(y);
        this.sx = x;
        this.sy = y;
    }

    public final Path toPath() {
        Path path = new Path();
        path.moveTo(this.sx, this.sy);
        path.lineTo(this.ex, this.ey);
        path.close();
        return path;
    }

    @Override
    public void lineTo(float x, float y) {
        this.ex = x;
        this.ey = y;
        // Rebuilds the path only when x or y has moved at least threshold from the last rebuild
        // point, which starts at 0, 0. Smaller moves update only ex and ey.
        float abs = Math.abs(x - this.mLastX);
        float abs2 = Math.abs(y - this.mLastY);
        float threshold = this.threshold;
        if (abs >= threshold || abs2 >= threshold) {
            this.path = toPath();
            this.mLastX = x;
            this.mLastY = y;
        }
    }
}
