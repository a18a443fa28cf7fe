/*
 * An abstract HTTP response body read from an okio BufferedSource, whose subclasses supply the
 * source, media type and length. readString decodes the whole body and then closes the source.
 * close closes the source quietly. The nested Factory builds BufferedResponseBody instances from a
 * source or from a byte array copied into an okio Buffer.
 */
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

/**
 * A response body read from a BufferedSource. contentType may be null.
 */
public abstract class ResponseBody implements Closeable {
   /**
    * Shared factory. The marker constructor only delegates to the no-argument one.
    */
   public static final ResponseBody.Factory FACTORY = new ResponseBody.Factory(null);

   public abstract MediaType contentType();

   public abstract long contentLength();

   public abstract BufferedSource source();

   /**
    * Uses the media type's charset when it names one, and Charsets.UTF_8 otherwise.
    */
   public final Charset charset() {
      MediaType mediaType = this.contentType();
      Charset charset;
      if (mediaType != null) {
         charset = mediaType.charset(Charsets.UTF_8);
         if (charset != null) {
            return charset;
         }
      }

      charset = Charsets.UTF_8;
      return charset;
   }

   public final String readString() throws IOException {
      BufferedSource source = this.source();
      String result;
      try {
         // A byte-order mark at the start of the body wins over charset(). readBomAsCharset
         // consumes the mark, or returns the given charset when there is none.
         result = source.readString(Util.readBomAsCharset(source, this.charset()));
      } catch (Throwable e) {
         try {
            // The original error is rethrown after closeFinally closes the source. Any failure
            // while closing is attached to it as suppressed.
            throw e;
         } finally {
            CloseableKt.closeFinally(source, e);
         }
      }

      // Success path: with no pending cause, a failure while closing propagates to the caller.
      CloseableKt.closeFinally(source, null);
      return result;
   }

   @Override
   public void close() {
      // Unlike readString, errors from closing are swallowed here.
      Util.closeQuietly(this.source());
   }

   public static final class Factory {
      public Factory() {
      }

      public Factory(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      /**
       * The source is used as given, and contentLength is reported without checking it against the
       * source.
       */
      public final ResponseBody fromSource(BufferedSource $this$asResponseBody, MediaType contentType, long contentLength) {
         Preconditions2.checkNotNullParameter($this$asResponseBody, "$this$asResponseBody");
         return new BufferedResponseBody($this$asResponseBody, contentType, contentLength);
      }

      public final ResponseBody fromBytes(byte[] $this$toResponseBody, MediaType contentType) {
         Preconditions2.checkNotNullParameter($this$toResponseBody, "$this$toResponseBody");
         Buffer buffer = new Buffer();
         // Buffer.write copies the bytes and returns the same buffer, so later changes to the
         // array do not affect the body.
         return this.fromSource(buffer.write($this$toResponseBody), contentType, (long)$this$toResponseBody.length);
      }

      /**
       * Default-argument bridge: bit 0 of mask means contentType was omitted. For example, mask 1
       * discards the passed value and uses null.
       */
      public static ResponseBody fromBytesDefault(ResponseBody.Factory factory, byte[] bytes, MediaType contentType, int mask, Object marker) {
         if ((mask & 1) != 0) {
            contentType = null;
         }

         return factory.fromBytes(bytes, contentType);
      }
   }
}
