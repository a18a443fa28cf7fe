/*
 * A Glide decoder that turns an InputStream into a Bitmap resource. It reads the stream into a
 * ByteBuffer, wraps that as an ImageDecoder source and hands it to Glide's
 * BitmapImageDecoderResourceDecoder.
 */
package app.core;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;
import com.bumptech.glide.load.ResourceDecoder;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
   public final BitmapImageDecoderResourceDecoder bitmapDecoder = new BitmapImageDecoderResourceDecoder();

   @Override
   public boolean handles(InputStream source, Options options) {
      return true;
   }

   @Override
   public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
      // The whole stream is read into memory first. ImageDecoder requires Android API level 28 or
      // higher.
      ImageDecoder.Source decoderSource = ImageDecoder.createSource(ByteBufferUtil.fromStream(source));
      return this.bitmapDecoder.decode(decoderSource, width, height, options);
   }
}
