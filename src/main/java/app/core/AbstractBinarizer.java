package app.core;

import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

/**
 * This class hierarchy provides a set of methods to convert luminance data to 1 bit data.
 */

public abstract class AbstractBinarizer {
    public final LuminanceSource source;

    /**
     * Width and height are always read from this source.
     */
    public AbstractBinarizer(LuminanceSource source) {
            this.source = source;
    }

    /**
     * Returns one row of black and white bits at y; the given row may be passed in for reuse.
     */
    public abstract BitArray getBlackRow(int y, BitArray row);

    /**
     * Converts luminance data to 1 bit data.
     *
     * @return The 2D array of bits for the image.
     */
    public abstract BitMatrix getBlackMatrix();

    /**
     * Creates a new binarizer of this implementation's type for the given source.
     *
     * @param source The LuminanceSource this Binarizer will operate on.
     * @return A new concrete Binarizer implementation object.
     */
    public abstract AbstractBinarizer createBinarizer(LuminanceSource source);

    /**
     * Width and height are taken straight from the source, not cached.
     */
    public final int getWidth() {
        return source.getWidth();
    }

    public final int getHeight() {
        return source.getHeight();
    }

    public final LuminanceSource getLuminanceSource() {
        return source;
    }

}
