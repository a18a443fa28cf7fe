/*
 * A Glide bitmap transformation that rounds an image's corners with a fixed radius through
 * TransformationUtils.roundedCorners, taking bitmaps from the given pool. Instances with the same
 * radius are equal, hash alike and write the same disk cache key, so Glide can reuse cached
 * results between them.
 */
package app.core;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.google.common.base.Charsets;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class RoundedCornersTransformation extends BitmapTransformation {
    public final int roundingRadius;
    /**
     * Identifier bytes written first into every disk cache key this class produces.
     */
    public static final byte[] ID = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Charsets.UTF_8);

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, this.roundingRadius);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RoundedCornersTransformation)) {
            return false;
        } else {
            return this.roundingRadius == ((RoundedCornersTransformation)other).roundingRadius;
        }
    }

    @Override
    public int hashCode() {
        // Mixes a fixed seed with the radius hash, so equal radii give equal hashes, consistent
        // with equals.
        return Hashing.combineHash(-569625254, Hashing.hashInt(this.roundingRadius));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID);
        // Appends the radius as four big-endian bytes, so a radius of 8 adds 00 00 00 08 and
        // different radii give different keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(this.roundingRadius).array());
    }

    public RoundedCornersTransformation(int roundingRadius) {
        // A radius of zero or less is rejected with an IllegalArgumentException.
        Preconditions.checkArgument(roundingRadius > 0, "roundingRadius must be greater than 0.");
        this.roundingRadius = roundingRadius;
    }
}
