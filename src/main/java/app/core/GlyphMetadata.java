/*
 * Immutable width and height pair, exposed both as public final fields and through getters, with
 * no range checks.
 */
package app.core;

/**
 * Size of one glyph as drawn at its source size.
 */
public final class GlyphMetadata {
    public final int width;
    public final int height;

    public GlyphMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
