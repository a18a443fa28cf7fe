/*
 * Base type whose onLoadCleared hook does nothing unless a subclass overrides it.
 */
package app.core;

import android.graphics.drawable.Drawable;

public abstract class DrawableTarget {

    public void onLoadCleared(Drawable drawable) { }
}
