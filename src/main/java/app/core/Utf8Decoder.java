/*
 * Decodes one UTF-8 sequence of two to four signed bytes into dest at destInd. Bad continuation
 * bytes, overlong forms, surrogates and values past U+10FFFF all throw ErrorMessages.malformed().
 */
package app.core;

public final class Utf8Decoder {
  public static boolean isAscii(byte b) {
    return b >= 0;
  }

  public static boolean isMalformedContinuation(byte b) {
    // Continuation bytes 0x80 to 0xBF are -128 to -65 as signed bytes.
    return b > -65;
  }

  public static void decode3Bytes(byte b1, byte b2, byte b3, char[] dest, int destInd) throws ErrorMessages {
    if (isMalformedContinuation(b2) ||
        (b1 == -32 && b2 < -96) ||
        (b1 == -19 && b2 >= -96) ||
        isMalformedContinuation(b3)) {
      throw ErrorMessages.malformed();
    }
    dest[destInd] = (char) ((b1 & 15) << 12 | (b2 & 63) << 6 | (b3 & 63));
  }

  public static void decode2Bytes(byte b1, byte b2, char[] dest, int destInd) throws ErrorMessages {
    if (
        b1 < -62 || isMalformedContinuation(b2)) {
      throw ErrorMessages.malformed();
    }
    dest[destInd] = (char) (((b1 & 31) << 6) | (b2 & 63));
  }

  public static void decode4Bytes(byte b1, byte b2, byte b3, byte b4, char[] dest, int destInd) throws ErrorMessages {
    // With an F0 lead, the shifted sum turns negative for a second byte below 0x90, which is
    // overlong. With an F4 lead it reaches 1 at 0x90 or above.
    if (isMalformedContinuation(b2) || (((b1 << 28) + (b2 + 112)) >> 30) != 0 || isMalformedContinuation(b3) || isMalformedContinuation(b4)) {
      throw ErrorMessages.malformed();
    }
    int codePoint = (b1 & 7) << 18 | (b2 & 63) << 12 | (b3 & 63) << 6 | (b4 & 63);
    // 0xD7C0 folds the subtraction of 0x10000 into the high surrogate; U+1F600 yields 0xD83D, then
    // 0xDE00.
    dest[destInd] = (char) (0xD7C0 + (codePoint >>> 10));
    dest[destInd + 1] = (char) (0xDC00 + (codePoint & 1023));
  }
}
