/*
 * Converts strings to UTF-8 bytes and back, first passing the argument, and for encoding also the
 * resulting array, to Preconditions2 null checks.
 */
package app.core;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class Utf8Kt {
  public static final byte[] encodeUtf8(String asUtf8ToByteArray) {
      Preconditions2.checkNotNullParameter(asUtf8ToByteArray, "$this$asUtf8ToByteArray");
      byte[] bytes = asUtf8ToByteArray.getBytes(Charsets.UTF_8);
      Preconditions2.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
      return bytes;
  }

  public static final String decodeUtf8(byte[] toUtf8String) {
      Preconditions2.checkNotNullParameter(toUtf8String, "$this$toUtf8String");
      Charset charset = Charsets.UTF_8;
      // Malformed bytes turn into replacement characters here instead of throwing.
      return new String(toUtf8String, charset);
  }
}
