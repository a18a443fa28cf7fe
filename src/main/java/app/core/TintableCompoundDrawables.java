package app.core;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Supports setting a tint for compound drawables.
 */
public interface TintableCompoundDrawables {
	public void setSupportCompoundDrawablesTintList(ColorStateList tint);

	public void setSupportCompoundDrawablesTintMode(PorterDuff.Mode tintMode);
}
