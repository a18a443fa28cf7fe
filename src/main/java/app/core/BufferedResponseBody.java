package app.core;

/**
 * Returns source, content type and length exactly as given, with no checks. A null contentType
 * makes charset() fall back to the default.
 */
public final class BufferedResponseBody extends ResponseBody {
   public final ByteSource source;
   public final MediaTypes contentType;
   public final long contentLength;

   @Override
   public long contentLength() {
      return this.contentLength;
   }

   @Override
   public MediaTypes contentType() {
      return this.contentType;
   }

   @Override
   public ByteSource source() {
      return this.source;
   }

   /**
    * contentLength is stored as passed. It is not checked against the source.
    */
   public BufferedResponseBody(ByteSource source, MediaTypes contentType, long contentLength) {
      super();
      this.source = source;
      this.contentType = contentType;
      this.contentLength = contentLength;
   }
}
