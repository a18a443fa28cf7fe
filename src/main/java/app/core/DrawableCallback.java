/*
 * Receives the outcome of loading a drawable, through a success callback or a failure callback.
 */
package app.core;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
    void onDrawableFailed(Drawable drawable);

    void onDrawableLoaded(Drawable drawable);
}
