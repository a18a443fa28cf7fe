/*
 * Acts as the drawable constant state: both forms of newDrawable hand this object to a new
 * TintDrawableWrapper.
 */
package app.core;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Shared state of a {@link TintDrawableWrapper}: the wrapped drawable's constant state and the
 * tint applied to it.
 */
public final class TintState extends Drawable.ConstantState {
    public int changingConfigurations;
    public Drawable.ConstantState constantState;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode = TintDrawableWrapper.DEFAULT_TINT_MODE;

    /**
     * A null orig leaves the defaults, which are no tint list and the wrapper's default mode. A
     * copy refers to the same list and constant state objects.
     */
    public TintState(TintState orig) {
        if (orig != null) {
            changingConfigurations = orig.changingConfigurations;
            constantState = orig.constantState;
            tintList = orig.tintList;
            tintMode = orig.tintMode;
        }
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        return new TintDrawableWrapper(this, res);
    }

    /**
     * The changes this state reacts to include those of the wrapped drawable's state when there is
     * one.
     */
    @Override
    public int getChangingConfigurations() {
        return changingConfigurations
                | (constantState != null ? constantState.getChangingConfigurations() : 0);
    }

    public boolean canConstantState() {
        return constantState != null;
    }
}
