/*
 * Exposes one shared ByteString key, decoded from hex once at class load.
 */
package app.core;

import okio.ByteString;

public final class CacheKeys {
  public static final ByteString DEFAULT_KEY = ByteString.Companion.decodeHex(("000000ffff"));


  public static final ByteString getDefaultKey(){
    return DEFAULT_KEY;
  }
}
