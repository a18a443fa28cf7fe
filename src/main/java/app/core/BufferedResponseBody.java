/*
 * A ResponseBody that returns the source, media type and length given to its constructor.
 * ResponseBody.Factory builds instances of it from a source or from a byte array.
 */
package app.core;

import okhttp3.MediaType;
import okio.BufferedSource;

public final class BufferedResponseBody extends ResponseBody {
   public final BufferedSource source;
   public final MediaType contentType;
   /**
    * Reported as given. fromBytes passes the array length here.
    */
   public final long contentLength;

   @Override
   public long contentLength() {
      return this.contentLength;
   }

   @Override
   public MediaType contentType() {
      return this.contentType;
   }

   @Override
   public BufferedSource source() {
      return this.source;
   }

   public BufferedResponseBody(BufferedSource source, MediaType contentType, long contentLength) {
      super();
      this.source = source;
      this.contentType = contentType;
      this.contentLength = contentLength;
   }
}
