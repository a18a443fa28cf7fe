/*
 * Builds a color filter that applies a tint list, in a given blending mode, to a drawable's
 * current state.
 */
package app.core;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableTintHelper {

    public static PorterDuffColorFilter createTintFilter(
            Drawable drawable,
            ColorStateList tintList,
            PorterDuff.Mode tintMode) {
        // Without both a tint list and a mode, no filter is made.
        if (tintList == null || tintMode == null) {
            return null;
        }
        // A state with no matching color falls back to transparent.
        int color = tintList.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
