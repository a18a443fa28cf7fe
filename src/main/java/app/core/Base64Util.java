/*
 * Encodes bytes to single-line, unpadded URL-safe Base64; null input yields null.
 */
package app.core;

import android.util.Base64;

public final class Base64Util {
  public static String toBase64(byte[] decoded) {
    return (decoded == null) ? null : Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
