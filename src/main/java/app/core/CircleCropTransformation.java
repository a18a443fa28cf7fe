/*
 * Glide bitmap transformation that crops each image to a circle through
 * TransformationUtils.circleCrop, sized to the requested width and height.
 */
package app.core;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import android.graphics.Bitmap;

import java.security.MessageDigest;

/**
 * A transformation that crops images into circles.
 */
public class CircleCropTransformation extends BitmapTransformation {
    /**
     * Fed into the disk cache key, so cached results from this transformation stay apart from
     * those of other transformations.
     */
    public static final byte[] ID_BYTES = ("com.bumptech.glide.load.resource.bitmap."
            + "CircleCrop.1").getBytes(Key.CHARSET);

    /**
     * Every instance equals every other and shares one constant hash, so Glide treats them all as
     * one transformation.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CircleCropTransformation;
    }

    @Override
    public int hashCode() {
        return 1101716364;
    }

    @Override
    public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth,
                               int outHeight) {
        return TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
