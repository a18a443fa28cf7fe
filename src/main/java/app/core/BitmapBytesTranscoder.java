/*
 * Turns a decoded Bitmap resource into a Glide byte-array resource by compressing it with the
 * configured format and quality. The no-argument constructor picks JPEG at quality 100.
 */
package app.core;

import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    public final Bitmap.CompressFormat format;
    public final int quality;

    /** Sets the image to be compressed as a JPEG with maximum quality. */
    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> toTranscode, Options options) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is written fully into the in-memory stream before the source resource is
        // released.
        toTranscode.get().compress(format, quality, baos);
        // The input resource is recycled here, so a caller must not use it after transcode
        // returns.
        toTranscode.recycle();
        return new BytesResource(baos.toByteArray());
    }
}
