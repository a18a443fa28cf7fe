/*
 * Adapts a non-null Drawable to Glide's Resource and Initializable interfaces; checkNotNull
 * rejects null at construction. get returns a new Drawable built from the wrapped one's constant
 * state when it has one, so each caller gets its own instance, and otherwise returns the wrapped
 * instance itself. initialize asks the bitmap behind a BitmapDrawable, or the first frame of a
 * GifDrawable, to prepare for drawing ahead of time; other drawables are left alone.
 */
package app.core;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public abstract class DrawableWrapper<T extends Drawable> implements Resource<T>, Initializable {

    public final T drawable;

    public DrawableWrapper(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState != null) {
            @SuppressWarnings("unchecked")
            T result = (T) constantState.newDrawable();
            return result;
        } else {
            return this.drawable;
        }
    }

    @Override
    public void initialize() {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap.prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            Bitmap bitmap = ((GifDrawable) drawable).getFirstFrame();
            bitmap.prepareToDraw();
        }
    }

}
