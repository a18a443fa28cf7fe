/*
 * Holds width, height, scale and baseline in public fields that are set directly and only read by
 * the getters.
 */
package app.core;

public class ViewMetrics {
    public int baseline;
    public float scale;
    public int width;
    public int height;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public float getScale() {
        return this.scale;
    }

    public int getBaseline() {
        return this.baseline;
    }
}
