package app.core;

import com.bumptech.glide.load.engine.Resource;
import android.graphics.drawable.Drawable;

/**
 * Resource implementation for {@link Drawable}s.
 */
public final class DrawableResource extends com.bumptech.glide.load.resource.drawable.DrawableResource<Drawable> {
  /**
   * Returns a new {@link DrawableResource} wrapping the given {@link Drawable}
   * if non-null, returns null otherwise.
   */
  public static Resource<Drawable> wrap(Drawable drawable) {
    return drawable != null ? new DrawableResource(drawable) : null;
  }

  public DrawableResource(Drawable drawable) {
    super(drawable);
  }

  @Override
  public Class<Drawable> getResourceClass() {
    return (Class<Drawable>) drawable.getClass();
  }

  @Override
  public int getSize() {
    return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
  }

  @Override
  public void recycle() {
    // Do nothing.
  }
}
