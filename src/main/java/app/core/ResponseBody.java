package app.core;

import java.io.Closeable;
import java.nio.charset.Charset;

/**
 * A response body read from a ByteSource. contentType may be null.
 */
public abstract class ResponseBody implements Closeable {
   public static final ResponseBody.Factory FACTORY = new ResponseBody.Factory(null);

   public abstract MediaTypes contentType();

   public abstract long contentLength();

   public abstract ByteSource source();

   /**
    * Uses the media type's charset when it names one, and CharsetConstants.DEFAULT otherwise.
    */
   public final Charset charset() {
      MediaTypes mediaType = this.contentType();
      Charset charset;
      if (mediaType != null) {
         charset = mediaType.charset(CharsetConstants.DEFAULT);
         if (charset != null) {
            return charset;
         }
      }

      charset = CharsetConstants.DEFAULT;
      return charset;
   }

   /**
    * A byte order mark, if present, takes priority over charset().
    */
   public final String readString() {
      ByteSource source = this.source();
      String result;
      try {
         // The source is closed on both paths. On failure the original error is passed to
         // closeFinally and then rethrown.
         result = source.readString(IoUtils.readBomAsCharset(source, this.charset()));
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            CloseableUtils.closeFinally(source, e);
         }
      }

      CloseableUtils.closeFinally(source, null);
      return result;
   }

   @Override
   public void close() {
      // Errors while closing the source are swallowed.
      IoUtils.closeQuietly(this.source());
   }

   public static final class Factory {
      public Factory() {
      }

      public Factory(ConstructorMarker $constructor_marker) {
         this();
      }

      public final ResponseBody fromSource(ByteSource $this$asResponseBody, MediaTypes contentType, long contentLength) {
         Preconditions2.checkNotNullParameter($this$asResponseBody, "$this$asResponseBody");
         return new BufferedResponseBody($this$asResponseBody, contentType, contentLength);
      }

      public final ResponseBody fromBytes(byte[] $this$toResponseBody, MediaTypes contentType) {
         Preconditions2.checkNotNullParameter($this$toResponseBody, "$this$toResponseBody");
         MemoryBuffer buffer = new MemoryBuffer();
         // The content length is exactly the array length.
         return this.fromSource(buffer.write($this$toResponseBody), contentType, (long)$this$toResponseBody.length);
      }

      /**
       * Bit 0 of mask means contentType was not supplied, so null is used. marker is never read.
       */
      public static ResponseBody fromBytesDefault(ResponseBody.Factory factory, byte[] bytes, MediaTypes contentType, int mask, Object marker) {
         if ((mask & 1) != 0) {
            contentType = null;
         }

         return factory.fromBytes(bytes, contentType);
      }
   }
}
