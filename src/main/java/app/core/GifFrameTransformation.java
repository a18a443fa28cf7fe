/*
 * Applies a Bitmap transformation to an animated GIF by transforming its first frame and
 * registering the same transformation on the drawable for the frames it draws. Equality, hashing
 * and the disk cache key all delegate to the wrapped transformation, so two wrappers around equal
 * transformations are treated as the same.
 */
package app.core;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.Transformation;
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import java.security.MessageDigest;

public class GifFrameTransformation implements Transformation<GifDrawable> {
  public final Transformation<Bitmap> transformation;

  public GifFrameTransformation(Transformation<Bitmap> transformation) {
    // Null is rejected here, so the other methods use the field without checks.
    this.transformation = Preconditions.checkNotNull(transformation);
  }

  @Override
  public Resource<GifDrawable> transform(Context context, Resource<GifDrawable> resource, int outWidth,
      int outHeight) {
    GifDrawable bitmapHolder = resource.get();
    BitmapPool bitmapPool = Glide.get(context).getBitmapPool();

    // The first frame is wrapped in a pooled resource so it can go back to the bitmap pool.
    Resource<Bitmap> original = BitmapResource.obtain(bitmapHolder.getFirstFrame(), bitmapPool);
    Resource<Bitmap> transformed = transformation.transform(context, original, outWidth, outHeight);

    // A transformation that changes nothing may return the same resource; recycling it would free
    // the bitmap handed to the drawable.
    if (!original.equals(transformed)) {
      original.recycle();
    }

    Bitmap transformedFrame = transformed.get();
    bitmapHolder.setFrameTransformation(transformation, transformedFrame);

    // The drawable is updated in place, so the incoming resource is returned unchanged.
    return resource;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GifFrameTransformation) {
      GifFrameTransformation other = (GifFrameTransformation) o;
      return transformation.equals(other.transformation);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return transformation.hashCode();
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    transformation.updateDiskCacheKey(messageDigest);
  }
}
