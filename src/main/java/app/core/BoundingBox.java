/*
 * Holds a region of a ZXing BitMatrix given by four corner points and the integer extremes taken
 * from them. The constructor accepts one missing side and rebuilds it along an image edge. merge
 * joins the first pair of one box with the second pair of another. shiftBy stretches one pair
 * vertically, clamped to the image. All fields are final, so every change yields a new box.
 */
package app.core;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

public final class BoundingBox {
    public final BitMatrix image;
    public final int maxX;
    public final int maxY;
    public final int minX;
    public final int minY;
    public final ResultPoint bottomLeft;

    public final ResultPoint bottomRight;
    public final ResultPoint topLeft;

    public final ResultPoint topRight;

    /**
     * A side is absent when either of its points is null. The first two points form the side
     * rebuilt at x = 0, and the last two form the side rebuilt at the right edge. Throws
     * NotFoundException if both sides are absent.
     */
    public BoundingBox(BitMatrix bitMatrix, ResultPoint resultPoint, ResultPoint resultPoint2, ResultPoint resultPoint3, ResultPoint resultPoint4) throws NotFoundException {
        boolean leftUnspecified = resultPoint == null || resultPoint2 == null;
        boolean rightUnspecified = resultPoint3 == null || resultPoint4 == null;
        if (leftUnspecified && rightUnspecified) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The first side is missing, so the y values of the third and fourth points are copied
        // onto x = 0. For example, (40, 12) and (42, 90) give (0, 12) and (0, 90).
        if (leftUnspecified) {
            resultPoint2 = new ResultPoint(0.0f, resultPoint3.getY());
            ResultPoint resultPoint5 = new ResultPoint(0.0f, resultPoint4.getY());
            resultPoint = resultPoint2;
            resultPoint2 = resultPoint5;
        } else if (rightUnspecified) {
            // The second side is missing, so its points go to column width - 1; a 200-wide image
            // puts them at x = 199.
            ResultPoint resultPoint6 = new ResultPoint((float) (bitMatrix.getWidth() - 1), resultPoint.getY());
            ResultPoint resultPoint7 = new ResultPoint((float) (bitMatrix.getWidth() - 1), resultPoint2.getY());
            resultPoint3 = resultPoint6;
            resultPoint4 = resultPoint7;
        }
        this.image = bitMatrix;
        this.topLeft = resultPoint;
        this.topRight = resultPoint2;
        this.bottomLeft = resultPoint3;
        this.bottomRight = resultPoint4;
        // minX and maxX come from the first and second pairs, minY and maxY from the first and
        // second point of each pair. The int cast truncates, so 12.7 becomes 12.
        this.minX = (int) Math.min(resultPoint.getX(), resultPoint2.getX());
        this.maxX = (int) Math.max(resultPoint3.getX(), resultPoint4.getX());
        this.minY = (int) Math.min(resultPoint.getY(), resultPoint3.getY());
        this.maxY = (int) Math.max(resultPoint2.getY(), resultPoint4.getY());
    }

    public BoundingBox(BoundingBox boundingBox) {
        this.image = boundingBox.image;
        this.topLeft = boundingBox.getTopLeft();
        this.topRight = boundingBox.getTopRight();
        this.bottomLeft = boundingBox.getBottomLeft();
        this.bottomRight = boundingBox.getBottomRight();
        this.minX = boundingBox.getMinX();
        this.maxX = boundingBox.getMaxX();
        this.minY = boundingBox.getMinY();
        this.maxY = boundingBox.getMaxY();
    }

    /**
     * Returns the other box when either box is null. Otherwise it keeps the first box's image and
     * first pair, takes the second box's second pair, and reruns the constructor's checks.
     */
    public static BoundingBox merge(BoundingBox boundingBox, BoundingBox boundingBox2) throws NotFoundException {
        if (boundingBox == null) {
            return boundingBox2;
        }
        return boundingBox2 == null ? boundingBox : new BoundingBox(boundingBox.image, boundingBox.topLeft, boundingBox.topRight, boundingBox2.bottomLeft, boundingBox2.bottomRight);
    }

    public int getMinX() {
        return this.minX;
    }

    /**
     * True edits topLeft and topRight, false edits bottomLeft and bottomRight. A positive first
     * amount moves one point up and a positive second amount moves the other down. Zero or
     * negative amounts leave the point alone.
     */
    public BoundingBox shiftBy(int i, int i2, boolean z) throws NotFoundException {
        ResultPoint resultPoint2 = this.topLeft;
        ResultPoint resultPoint3 = this.topRight;
        ResultPoint resultPoint4 = this.bottomLeft;
        ResultPoint resultPoint5 = this.bottomRight;
        ResultPoint resultPoint6;
        if (i > 0) {
            resultPoint6 = z ? resultPoint2 : resultPoint4;
            // y is truncated before subtracting and floored at row 0. For example, y 5.6 shifted
            // by 8 gives max(5 - 8, 0) = 0.
            ResultPoint resultPoint7 = new ResultPoint(resultPoint6.getX(), Math.max((int) resultPoint6.getY() - i, 0));
            if (z) {
                resultPoint2 = resultPoint7;
            } else {
                resultPoint4 = resultPoint7;
            }
        }
        if (i2 > 0) {
            resultPoint6 = z ? resultPoint3 : resultPoint5;
            // Capped at the last row: with height 100, y 95 shifted by 10 gives min(105, 99) = 99.
            ResultPoint resultPoint8 = new ResultPoint(resultPoint6.getX(), Math.min((int) resultPoint6.getY() + i2, this.image.getHeight() - 1));
            if (z) {
                resultPoint3 = resultPoint8;
            } else {
                resultPoint5 = resultPoint8;
            }
        }
        return new BoundingBox(this.image, resultPoint2, resultPoint3, resultPoint4, resultPoint5);
    }

    public int getMinY() {
        return this.minY;
    }

    public ResultPoint getBottomRight() {
        return this.bottomRight;
    }

    public ResultPoint getTopLeft() {
        return this.topLeft;
    }

    public ResultPoint getTopRight() {
        return this.topRight;
    }

    public int getMaxX() {
        return this.maxX;
    }

    public ResultPoint getBottomLeft() {
        return this.bottomLeft;
    }

    public int getMaxY() {
        return this.maxY;
    }
}
