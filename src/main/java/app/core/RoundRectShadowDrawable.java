/*
 * Draws a rounded rectangle with a soft drop shadow, shaped like a card. Corner radius, shadow
 * size and maximum shadow size are rounded and stored, and any change sets dirty; draw then
 * rebuilds the inset bounds and the corner path before painting. The shadow is one quarter-ring
 * path for the top-left corner plus edge rectangles, reused for all four corners by translating
 * and rotating the canvas. The background itself is painted through the static shadowPainter,
 * which must be assigned before the first draw. getPadding reports how far content must sit inside
 * the bounds to clear the shadow.
 */
package app.core;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundRectShadowDrawable extends Drawable
{

    public static final double COS_45 = Math.cos(Math.toRadians(45));

    /**
     * Vertical shadow extent is 1.5 times the horizontal, so the shadow looks cast downward; it
     * scales the vertical padding, the bounds inset and shadowOffset.
     */
    private static final float SHADOW_MULTIPLIER = 1.5f;

    public static Painter shadowPainter;

    public final int insetShadow;
    public final int shadowStartColor;
    public final int shadowEndColor;

    /**
     * Inner rectangle where the background is drawn: the drawable's bounds inset by the maximum
     * shadow size, recomputed by updateBounds.
     */
    public final RectF bounds;
    public float maxShadowSize;

    public float shadowSize;
    public float cornerRadius;
    public Paint backgroundPaint;
    public Paint cornerShadowPaint;

    public Paint edgeShadowPaint;
    public float shadowOffset;

    public ColorStateList color;
    public Path path;

    /**
     * While true, the next draw recomputes bounds and the shadow path; set by any size, radius,
     * bounds or colour-state change.
     */
    public boolean dirty = true;

    public boolean addPaddingForCorners = true;

    public boolean shadowClamped = false;

    public RoundRectShadowDrawable(Resources resources, ColorStateList color, float radius,
                                   float shadowSize, float maxShadowSize) {

        shadowStartColor = resources.getColor(androidx.cardview.R.color.cardview_shadow_start_color);
        shadowEndColor = resources.getColor(androidx.cardview.R.color.cardview_shadow_end_color);
        // insetShadow must be read before setShadowSizes runs below, because shadowOffset is
        // derived from it.
        insetShadow = resources.getDimensionPixelSize(ImageResIds.ICON_RES);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        applyColor(color);

        cornerShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        this.cornerRadius = (int) (radius + .5f);
        bounds = new RectF();
        // The edge paint copies the corner paint's flags and fill style, then drops anti-aliasing.
        edgeShadowPaint = new Paint(cornerShadowPaint);
        edgeShadowPaint.setAntiAlias(false);
        setShadowSizes(shadowSize, maxShadowSize);
    }

    public void setAddPaddingForCorners(boolean addPaddingForCorners) {
        this.addPaddingForCorners = addPaddingForCorners;
        invalidateSelf();
    }

    /**
     * Casts the value to an even integer.
     */
    public final int toEvenInt(float value) {
        // Rounds half up, then drops odd results by one: 5.6 gives 6, 4.5 gives 5 and then 4.
        // Inputs are non-negative here, so i % 2 is never -1.
        int i = (int) (value + .5f);
        if (i % 2 == 1) {
            return i - 1;
        }
        return i;
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        cornerShadowPaint.setAlpha(alpha);
        edgeShadowPaint.setAlpha(alpha);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        dirty = true;
    }

    public final void setShadowSizes(float shadowSize, float verticalShadowSize) {
        // Negative sizes are rejected before rounding.
        if (shadowSize < 0f) {
            throw new IllegalArgumentException("Invalid shadow size " + shadowSize +
                    ". Must be >= 0");
        }
        if (verticalShadowSize < 0f) {
            throw new IllegalArgumentException("Invalid max shadow size " +
                    verticalShadowSize + ". Must be >= 0");
        }
        shadowSize = toEvenInt(shadowSize);
        verticalShadowSize = toEvenInt(verticalShadowSize);
        // The shadow may not exceed the maximum: with sizes 6 and 4 the shadow becomes 4 and
        // shadowClamped is set.
        if (shadowSize > verticalShadowSize) {
            if (!shadowClamped) {
                shadowClamped = true;
            }
            shadowSize = verticalShadowSize;
        }
        // Returning early when nothing changed avoids rebuilding the path and a needless redraw.
        if (this.shadowSize == shadowSize && maxShadowSize == verticalShadowSize) {
            return;
        }
        this.shadowSize = shadowSize;
        maxShadowSize = verticalShadowSize;
        // For shadow size 4 and inset 2: 4 * 1.5 + 2 = 8, and adding .5 before the int cast rounds
        // this to 8.
        shadowOffset = (int) (shadowSize * SHADOW_MULTIPLIER + insetShadow + .5f);
        dirty = true;
        invalidateSelf();
    }

    // Setting a new color will have no affect on shadow
    public void setColor(ColorStateList color) {
        applyColor(color);
        invalidateSelf();
    }

    // Shadow color is not configurable, stateful colors not used on shadow
    public final void applyColor(ColorStateList color) {
        // A null list becomes transparent, so the background paint always has a colour and later
        // calls on color never see null.
        this.color = (color == null) ? ColorStateList.valueOf(Color.TRANSPARENT) : color;
        backgroundPaint.setColor(this.color.getColorForState(getState(), this.color.getDefaultColor()));
    }

    @Override
    public boolean onStateChange(int[] state) {
        final int newColor = color.getColorForState(state, color.getDefaultColor());
        // Returning false when the resolved colour is unchanged tells the Drawable framework no
        // redraw is needed.
        if (backgroundPaint.getColor() == newColor) {
            return false;
        }
        backgroundPaint.setColor(newColor);
        dirty = true;
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return (color != null && color.isStateful()) || super.isStateful();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the background is filtered; the shadow paints keep their colours.
        backgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the shadow gradients blend with what lies beneath.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        if (dirty) {
            updateBounds(getBounds());
            dirty = false;
        }
        // The shadow is drawn shifted down by half the shadow size and the shift is undone before
        // the background is drawn, so the card stays at its bounds while its shadow shows more
        // below it.
        canvas.translate(0, shadowSize / 2);
        drawShadow(canvas);
        canvas.translate(0, (-shadowSize / 2));
        shadowPainter.drawRoundRect(canvas, bounds, cornerRadius, backgroundPaint);
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public float getMaxShadowSize() {
        return maxShadowSize;
    }

    public float getMinWidth() {
        // For maxShadowSize 4, radius 8 and inset 2: width content = max(4, 8 + 2 + 2) = 12, so
        // the minimum width is 24 + (4 + 2) * 2 = 36.
        final float content = Math.max(maxShadowSize, cornerRadius + insetShadow + maxShadowSize / 2);
        // Horizontal counterpart of getMinHeight; the vertical version scales the shadow terms by
        // 1.5.
        return 2 * content + (maxShadowSize + insetShadow) * 2;
    }

    public float getMinHeight() {
        final float content = Math.max(maxShadowSize,
                cornerRadius + insetShadow + maxShadowSize * SHADOW_MULTIPLIER / 2);
        // For maxShadowSize 4, radius 8 and inset 2: content = max(4, 8 + 2 + 3) = 13, so the
        // minimum height is 26 + (6 + 2) * 2 = 42.
        return 2 * content + (maxShadowSize * SHADOW_MULTIPLIER + insetShadow) * 2;
    }

    public void setCornerRadius(float radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Invalid radius " + radius + ". Must be >= 0");
        }
        // Rounds half up to a whole pixel, so radii 7.6 and 8.4 both become 8 and the second call
        // returns early.
        radius = (int) (radius + .5f);
        if (cornerRadius == radius) {
            return;
        }
        cornerRadius = radius;
        dirty = true;
        invalidateSelf();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Rounds up so content never overlaps the shadow: max shadow 4 and radius 8 give 6 + (1 -
        // 0.7071) * 8 ≈ 8.34, so 9 vertically, and 4 + 2.34 ≈ 6.34, so 7 horizontally.
        final int vOffset = (int) Math.ceil(calculateVerticalPadding(maxShadowSize, cornerRadius,
                addPaddingForCorners));
        final int hOffset = (int) Math.ceil(calculateHorizontalPadding(maxShadowSize,
                cornerRadius, addPaddingForCorners));
        padding.set(hOffset, vOffset, hOffset, vOffset);
        return true;
    }

    public void getShadowPadding(Rect padding) {
        getPadding(padding);
    }

    public static float calculateVerticalPadding(float maxShadowSize, float cornerRadius,
                                                 boolean addPaddingForCorners) {
        float padding = maxShadowSize * SHADOW_MULTIPLIER;
        if (addPaddingForCorners) {
            // When padding for corners, this adds the gap between the rounded corner and its
            // square, (1 - cos 45°) times the radius, so content stays inside the curve.
            return (float) (padding + (1 - COS_45) * cornerRadius);
        } else {
            return padding;
        }
    }

    public static float calculateHorizontalPadding(float maxShadowSize, float cornerRadius,
                                                   boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
        } else {
            return maxShadowSize;
        }
    }

    public void setMaxShadowSize(float size) {
        // Goes through setShadowSizes so the current shadow is clamped to the new maximum.
        setShadowSizes(shadowSize, size);
    }

    public void setShadowSize(float size) {
        setShadowSizes(size, maxShadowSize);
    }

    public ColorStateList getColor() {
        return color;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Builds the top-left corner's shadow as a quarter ring centred on the origin: inner radius
     * cornerRadius, outer radius cornerRadius + shadowOffset. The path starts at (-r, 0), steps
     * outward, follows the outer arc from 180° to 270°, and returns along the inner arc.
     */
    public final void buildShadowPath() {
        final float radius = cornerRadius;
        final RectF bounds = new RectF(-radius, -radius, radius, radius);
        final RectF boundsOffset = new RectF(bounds);
        boundsOffset.inset(-shadowOffset, -shadowOffset);

        // The path is reused across rebuilds and reset instead of being allocated again.
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(-cornerRadius, 0);
        path.rLineTo(-shadowOffset, 0);
        // top left
        path.arcTo(boundsOffset, 180f, 90f, false);
        path.arcTo(bounds, 270f, -90f, false);
        path.close();

        // Fraction of the gradient radius covered by the card: radius 8 with offset 8 gives 0.5,
        // so the start colour fills out to the rounded edge and fades to the end colour over the
        // ring.
        float centerTranslate = cornerRadius / (cornerRadius + shadowOffset);
        cornerShadowPaint.setShader(new RadialGradient(0, 0, cornerRadius + shadowOffset,
                new int[]{shadowStartColor, shadowStartColor, shadowEndColor},
                new float[]{0f, centerTranslate, 1f}, Shader.TileMode.CLAMP));
        // The edge gradient runs from shadowOffset inside the edge line y = -cornerRadius to
        // shadowOffset outside it, staying at the start colour up to that line at the midpoint,
        // matching the corner ring.
        edgeShadowPaint.setShader(new LinearGradient(0, -cornerRadius + shadowOffset, 0,
                -cornerRadius - shadowOffset, new int[]{shadowStartColor, shadowStartColor,
                shadowEndColor}, new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
        edgeShadowPaint.setAntiAlias(false);
    }

    public final void drawShadow(Canvas canvas) {
        float cornerRadius = this.cornerRadius;
        float side = -cornerRadius - shadowOffset;
        // Distance from each bounds corner to the centre of its corner arc. Radius 8, inset 2 and
        // shadow 4 give 12; on a width of 100 the straight edge shadow is then 100 - 24 = 76 long.
        float offsetY = cornerRadius + insetShadow + (shadowSize / 2);
        float horizontalSize = 2 * offsetY;
        // Edge strips are skipped when the bounds are too small to leave a straight part between
        // two corners.
        boolean drawHorizontalEdges = (bounds.width() - horizontalSize) > 0;
        boolean drawVerticalEdges = (bounds.height() - horizontalSize) > 0;

        // LT
        int saved = canvas.save();
        canvas.translate(bounds.left + offsetY, bounds.top + offsetY);
        canvas.drawPath(path, cornerShadowPaint);
        if (drawHorizontalEdges) {
            canvas.drawRect(0, side, bounds.width() - horizontalSize, -cornerRadius, edgeShadowPaint);
        }
        canvas.restoreToCount(saved);
        // RB
        saved = canvas.save();
        canvas.translate(bounds.right - offsetY, bounds.bottom - offsetY);
        // Rotating the canvas lets the one top-left path and edge layout serve each corner: 180°
        // for bottom-right, 270° for bottom-left, 90° for top-right.
        canvas.rotate(180);
        canvas.drawPath(path, cornerShadowPaint);
        if (drawHorizontalEdges) {
            canvas.drawRect(0, side, bounds.width() - horizontalSize, -cornerRadius + shadowOffset, edgeShadowPaint);
        }
        canvas.restoreToCount(saved);
        // LB
        saved = canvas.save();
        canvas.translate(bounds.left + offsetY, bounds.bottom - offsetY);
        canvas.rotate(270f);
        canvas.drawPath(path, cornerShadowPaint);
        if (drawVerticalEdges) {
            canvas.drawRect(0, side, bounds.height() - horizontalSize, -cornerRadius, edgeShadowPaint);
        }
        canvas.restoreToCount(saved);
        // RT
        saved = canvas.save();
        canvas.translate(bounds.right - offsetY, bounds.top + offsetY);
        canvas.rotate(90f);
        canvas.drawPath(path, cornerShadowPaint);
        if (drawVerticalEdges) {
            canvas.drawRect(0, side, bounds.height() - horizontalSize, -cornerRadius, edgeShadowPaint);
        }
        canvas.restoreToCount(saved);
    }

    public final void updateBounds(Rect bounds) {
        // Insets by the maximum shadow size horizontally and 1.5 times it vertically, the same
        // amounts getPadding uses before rounding up: bounds 0,0,100,100 with maximum 4 become
        // 4,6,96,94.
        final float verticalOffset = SHADOW_MULTIPLIER * maxShadowSize;
        this.bounds
                .set(bounds.left + maxShadowSize, bounds.top + verticalOffset,
                        bounds.right - maxShadowSize, bounds.bottom - verticalOffset);
        buildShadowPath();
    }

    /**
     * Draws the rounded rectangle background.
     */
    public interface Painter {

        /**
         * Supplied from outside through the static shadowPainter, so one drawing method for the
         * card background is shared by all instances.
         */
        public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint);
    }
}
