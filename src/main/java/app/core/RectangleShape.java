/*
 * Builds a rectangle outline during a drag. startShape fixes one corner, and moveShape moves the
 * opposite corner. The path is rebuilt only after the point moves at least touchTolerance on
 * either axis since the last rebuild.
 */
package app.core;

import android.graphics.Path;

public class RectangleShape extends AbstractShape {

    /**
     * Point of the last rebuild. Both start at 0, so the first move is measured from the origin.
     */
    public float lastX, lastY;

    @Override
    public String getTag() {
        return "RectangleShape";
    }

    @Override
    public void stopShape() {
        getTag();
    }

    @Override
    public void startShape(float x, float y) {
        getTag();
        String s = "startShape@ " + x + "," + y;
        this.left = x;
        this.top = y;
    }

    public final Path createRectanglePath() {

        Path path = new Path();
        path.moveTo(left, top); // used for first point
        path.lineTo(left, bottom);
        path.lineTo(right, bottom);
        path.lineTo(right, top);
        path.close(); // connects the first point with the last point
        return path;
    }

    @Override
    public void moveShape(float x, float y) {
        this.right = x;
        this.bottom = y;

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= this.touchTolerance || dy >= this.touchTolerance) {
            this.path = createRectanglePath();
            lastX = x;
            lastY = y;
        }
    }
}
