/*
 * Small Base64, HMAC and SHA-256 helpers built on the Android Base64 codec and the standard Java
 * crypto classes. The string-returning helpers catch any exception, log it through AppLogger and
 * return null instead of throwing. The raw HMAC helper instead passes key and algorithm errors on
 * to its caller.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static String decodeBase64ToUtf8(String base64) {
        // Base64.DEFAULT accepts padded input that may contain line breaks, and the decoded bytes
        // are read as UTF-8.
        byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
        String decodedString = null;
        try {
            decodedString = new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return decodedString;
    }

    public static String hmacSha256Base64(String message, String secretKey) {
        try {
            // Key and message bytes use the platform default charset, and the MAC is encoded
            // without line breaks. A null key or message throws inside the try, so the result is
            // null.
            return Base64.encodeToString(hmacSha256Raw("HmacSHA256", secretKey.getBytes(), message.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return null;
    }

    public static byte[] hmacSha256Raw(String algo, byte[] secret, byte[] value) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(algo);
        SecretKeySpec k = new SecretKeySpec(secret, algo);
        mac.init(k);
        return mac.doFinal(value);
    }

    public static byte[] base64Decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    public static String sha256HalfBase64(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(message.getBytes(StandardCharsets.UTF_8));
            // Only bytes 16 to 31 of the 32-byte digest are kept, so the result is 16 bytes, which
            // is 24 Base64 characters with padding.
            byte[] half = Arrays.copyOfRange(hash, 16, 32);
            return Base64.encodeToString(half, Base64.NO_WRAP);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return null;
        }
    }
}
