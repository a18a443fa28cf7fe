/*
 * Corner size equal to a base CornerSize plus a fixed offset, never below zero. Nested offsets are
 * flattened at construction, so an instance always wraps a non-offset shape.
 */
package app.core;

import com.google.android.material.shape.CornerSize;
import android.graphics.RectF;

import java.util.Arrays;

public final class OffsetShape implements CornerSize {
    public final float offset;
    public final CornerSize shape;

    public OffsetShape(float fl, CornerSize shape) {
        CornerSize shape2 = shape;
        float fl2 = fl;
        // Folds wrapped offsets together: OffsetShape(2, OffsetShape(3, base)) stores offset 5 and
        // shape base.
        while (shape2 instanceof OffsetShape) {
            fl2 += ((OffsetShape) shape2).offset;
            shape2 = ((OffsetShape) shape2).shape;
        }

        this.shape = shape2;
        this.offset = fl2;
    }

    @Override
    public float getCornerSize(RectF rectF) {
        // Clamped at zero: a base of 4 with offset -6 gives 0, not -2.
        return Math.max(0.0F, this.shape.getCornerSize(rectF) + this.offset);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof OffsetShape)) {
            return false;
        } else {
            OffsetShape shape = (OffsetShape) obj;
            // Equal only when both the base shape and the summed offset match, which flattening
            // makes consistent.
            return this.shape.equals(shape.shape) && this.offset == shape.offset ? true : false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares.
        return Arrays.hashCode(new Object[]{this.shape, this.offset});
    }
}
