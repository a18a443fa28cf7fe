/*
 * Wraps another Drawable, passing drawing, sizing, state, level and bounds on to it, and tints it
 * with a color filter. Tint list and mode live in a TintState that also keeps the wrapped
 * drawable's constant state, so getConstantState can hand it out and the second constructor can
 * rebuild a wrapper from it. Each state, tint-list or tint-mode change runs updateTint, which sets
 * a filter only when the color or mode differs from the cached one. mutate gives the wrapper its
 * own TintState.
 */
package app.core;

import androidx.core.graphics.drawable.WrappedDrawable;
import androidx.core.graphics.drawable.TintAwareDrawable;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

public class TintDrawableWrapper extends Drawable implements Drawable.Callback, TintAwareDrawable, WrappedDrawable {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
    /**
     * Makes mutate run its work once per wrapper.
     */
    public boolean mutated;
    /**
     * tintColor, tintMode and hasColorFilter cache the last filter applied, so updateTint can skip
     * setting an identical one.
     */
    public int tintColor;
    public PorterDuff.Mode tintMode;
    public TintState tintState;
    public boolean hasColorFilter;
    public Drawable wrappedDrawable;

    public TintDrawableWrapper(Drawable drawable) {
        // At this point this.tintState is still null, so the new TintState is built from null.
        tintState = newTintState();
        setWrappedDrawable(drawable);
    }

    /**
     * Shares the given state; the wrapped drawable is made from its stored constant state, or
     * stays null if it has none.
     */
    public TintDrawableWrapper(TintState tintState, Resources resources) {
        this.tintState = tintState;
        updateFromConstantState(resources);
    }

    /**
     * Returns true only when a new filter was set; clearing the filter or finding the cached one
     * unchanged returns false.
     */
    public final boolean updateTint(int[] iArr) {
        if (!isTintEnabled()) {
            return false;
        }
        TintState tintState = this.tintState;
        ColorStateList colorStateList = tintState.tintList;
        PorterDuff.Mode mode = tintState.tintMode;
        if (colorStateList == null || mode == null) {
            this.hasColorFilter = false;
            clearColorFilter();
        } else {
            // Picks the list's color for the given state, falling back to its default: a list with
            // pressed mapped to red and default gray gives red for a pressed state.
            int colorForState = colorStateList.getColorForState(iArr, colorStateList.getDefaultColor());
            if (!(this.hasColorFilter && colorForState == this.tintColor && mode == this.tintMode)) {
                // Drawable's int-and-mode overload builds a filter and passes it to
                // setColorFilter(ColorFilter), which this class forwards to the wrapped drawable.
                setColorFilter(colorForState, mode);
                this.tintColor = colorForState;
                this.tintMode = mode;
                this.hasColorFilter = true;
                return true;
            }
        }
        return false;
    }

    public final Drawable getWrappedDrawable() {
        return this.wrappedDrawable;
    }

    public void draw(Canvas canvas) {
        this.wrappedDrawable.draw(canvas);
    }

    public boolean isTintEnabled() {
        return true;
    }

    public int getChangingConfigurations() {
        int i = 0;
        TintState tintState = this.tintState;
        // The result is the union of this drawable's, the wrapped drawable's and the tint state's
        // configuration bits; it requires a non-null wrapped drawable.
        int changingConfigurations = (super.getChangingConfigurations() | i) | this.wrappedDrawable.getChangingConfigurations();

        if (tintState != null) {
            i = tintState.getChangingConfigurations();
        }
        changingConfigurations |= i;
        return changingConfigurations;
    }

    public ConstantState getConstantState() {
        TintState tintState = this.tintState;
        if (tintState != null) {
            if (tintState.canConstantState()) {
                // The configuration bits are stored before the state is handed out, so drawables
                // built from it carry them.
                this.tintState.changingConfigurations = getChangingConfigurations();
                return this.tintState;
            }
        }
        // Null tells callers that this wrapper cannot be copied through a constant state.
        return null;
    }

    public Drawable getCurrent() {
        return this.wrappedDrawable.getCurrent();
    }

    public int getIntrinsicHeight() {
        return this.wrappedDrawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return this.wrappedDrawable.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return this.wrappedDrawable.getMinimumHeight();
    }

    public int getMinimumWidth() {
        return this.wrappedDrawable.getMinimumWidth();
    }

    public int getOpacity() {
        return this.wrappedDrawable.getOpacity();
    }

    public boolean getPadding(Rect rect) {
        return this.wrappedDrawable.getPadding(rect);
    }

    public int[] getState() {
        return this.wrappedDrawable.getState();
    }

    public Region getTransparentRegion() {
        return this.wrappedDrawable.getTransparentRegion();
    }

    public final void setWrappedDrawable(Drawable drawable) {
        Drawable drawable2 = this.wrappedDrawable;
        if (drawable2 != null) {
            // The old drawable is detached so its invalidation and scheduling requests no longer
            // reach this wrapper.
            drawable2.setCallback(null);
        }
        this.wrappedDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            // Visibility, state, level and bounds are copied from the new drawable; setState also
            // reapplies the tint for that state.
            setVisible(drawable.isVisible(), true);
            setState(drawable.getState());
            setLevel(drawable.getLevel());
            setBounds(drawable.getBounds());
            TintState tintState = this.tintState;
            if (tintState != null) {
                // Keeping the child's constant state lets getConstantState and the resources
                // constructor rebuild the same child later.
                tintState.constantState = drawable.getConstantState();
            }
        }
        invalidateSelf();
    }

    public void invalidateDrawable(Drawable drawable) {
        invalidateSelf();
    }

    public boolean isAutoMirrored() {
        return this.wrappedDrawable.isAutoMirrored();
    }

    public boolean isStateful() {
        ColorStateList colorStateList;
        if (isTintEnabled()) {
            TintState tintState = this.tintState;
            colorStateList = tintState != null ? tintState.tintList : null;
        } else {
            colorStateList = null;
        }
        // A tint list counts only while isTintEnabled is true and a TintState exists; otherwise
        // only the wrapped drawable decides.
        return (colorStateList != null && colorStateList.isStateful()) || this.wrappedDrawable.isStateful();
    }

    public void jumpToCurrentState() {
        this.wrappedDrawable.jumpToCurrentState();
    }

    public Drawable mutate() {
        // The mutated flag and the platform's check that super.mutate returns this keep the work
        // to one run.
        if (!this.mutated && super.mutate() == this) {
            // A new TintState copy means later tint changes stay off any other wrappers that
            // shared the old state.
            this.tintState = newTintState();
            Drawable drawable = this.wrappedDrawable;
            if (drawable != null) {
                drawable.mutate();
            }
            TintState tintState = this.tintState;
            if (tintState != null) {
                Drawable drawable2 = this.wrappedDrawable;
                // The constant state is read again after the child's mutate, so it describes the
                // mutated child.
                tintState.constantState = drawable2 != null ? drawable2.getConstantState() : null;
            }
            this.mutated = true;
        }
        return this;
    }

    /**
     * Built from the current state, which is null when called from the first constructor.
     */
    public final TintState newTintState() {
        return new TintState(this.tintState);
    }

    /**
     * Keeps the child's bounds equal to the wrapper's; a null child is skipped here, unlike most
     * delegating methods.
     */
    public void onBoundsChange(Rect rect) {
        Drawable drawable = this.wrappedDrawable;
        if (drawable != null) {
            drawable.setBounds(rect);
        }
    }

    public boolean onLevelChange(int i) {
        return this.wrappedDrawable.setLevel(i);
    }

    /**
     * scheduleDrawable, unscheduleDrawable and invalidateDrawable reach this wrapper through the
     * callback set on the child, and pass each request on as the wrapper's own.
     */
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long j) {
        scheduleSelf(runnable, j);
    }

    public void setAlpha(int i) {
        this.wrappedDrawable.setAlpha(i);
    }

    public void setAutoMirrored(boolean z) {
        this.wrappedDrawable.setAutoMirrored(z);
    }

    public void setChangingConfigurations(int i) {
        this.wrappedDrawable.setChangingConfigurations(i);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.wrappedDrawable.setColorFilter(colorFilter);
    }

    public void setDither(boolean z) {
        this.wrappedDrawable.setDither(z);
    }

    public void setFilterBitmap(boolean z) {
        this.wrappedDrawable.setFilterBitmap(z);
    }

    public boolean setState(int[] iArr) {
        boolean state = this.wrappedDrawable.setState(iArr);
        // The child's state is updated first; the result is true if either the child changed or a
        // new tint filter was set.
        return updateTint(iArr) || state;
    }

    public void setTint(int i) {
        // A single color becomes a list with only that color, so every state gets the same tint.
        setTintList(ColorStateList.valueOf(i));
    }

    public void setTintList(ColorStateList colorStateList) {
        this.tintState.tintList = colorStateList;
        // Writes straight into tintState, which must not be null, then reapplies the tint for the
        // current state; before mutate the change reaches every wrapper sharing that state.
        updateTint(getState());
    }

    public void setTintMode(PorterDuff.Mode mode) {
        this.tintState.tintMode = mode;
        updateTint(getState());
    }

    public boolean setVisible(boolean z, boolean z2) {
        return super.setVisible(z, z2) || this.wrappedDrawable.setVisible(z, z2);
    }

    /**
     * Does nothing when there is no state or no stored constant state, leaving the wrapped
     * drawable unchanged.
     */
    public final void updateFromConstantState(Resources resources) {
        TintState tintState = this.tintState;
        if (tintState != null) {
            ConstantState constantState = tintState.constantState;
            if (constantState != null) {
                setWrappedDrawable(constantState.newDrawable(resources));
            }
        }
    }

    public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        unscheduleSelf(runnable);
    }
}
