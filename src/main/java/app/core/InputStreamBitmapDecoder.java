package app.core;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamBitmapDecoder implements DataDecoder<InputStream, Bitmap> {
   public final ImageSourceBitmapDecoder bitmapDecoder = new ImageSourceBitmapDecoder();

   /**
    * Accepts every stream. Failures show up only in decode.
    */
   @Override
   public boolean handles(InputStream source, Callback4 options) {
      return true;
   }

   @Override
   public DrawableResource2<Bitmap> decode(InputStream source, int width, int height, Callback4 options) throws IOException {
      // ImageDecoder has no InputStream source, so the stream goes through ByteBufferReader.read
      // first.
      ImageDecoder.Source decoderSource = ImageDecoder.createSource(ByteBufferReader.read(source));
      return this.bitmapDecoder.decode(decoderSource, width, height, options);
   }
}
