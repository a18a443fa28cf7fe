/*
 * hexify turns bytes into lowercase hex, two characters per byte with the high nibble first, and
 * md5 uses it to render a UTF-8 MD5 digest as 32 characters.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonUtils {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String hexify(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 becomes 255 and
            // prints "ff", while 0x1F becomes 31 and prints "1f".
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(chars);
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return hexify(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // The checked NoSuchAlgorithmException is rethrown unchecked, so callers need no try
            // block; a null text throws NullPointerException at getBytes.
            throw new IllegalStateException(e);
        }
    }
}
