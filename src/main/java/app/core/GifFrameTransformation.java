package app.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import java.security.MessageDigest;

/**
 * Applies a bitmap transformation to the frame held in BitmapHolder and returns the same resource.
 */
public class GifFrameTransformation implements Converter2<BitmapHolder> {
  public final Converter2<Bitmap> transformation;

  public GifFrameTransformation(Converter2<Bitmap> transformation) {
    this.transformation = ArgChecks.checkNotNull(transformation);
  }

  @Override
  public DrawableResource2<BitmapHolder> transform(Context context, DrawableResource2<BitmapHolder> resource, int outWidth,
      int outHeight) {
    BitmapHolder bitmapHolder = resource.get();
    BitmapPool bitmapPool = Glide.get(context).getBitmapPool();

    DrawableResource2<Bitmap> original = new BitmapResource(bitmapHolder.getBitmap(), bitmapPool);
    DrawableResource2<Bitmap> transformed = transformation.transform(context, original, outWidth, outHeight);

    // Recycles the original only when the transformation returned a new resource. Recycling a
    // returned original would free the frame it still uses.
    if (!original.equals(transformed)) {
      original.recycle();
    }

    Bitmap transformedFrame = transformed.get();
    bitmapHolder.set(transformation, transformedFrame);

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
