/*
 * Encrypts and decrypts strings with AES, using key material hashed from two strings. encryptBytes
 * and decryptBytes derive a 16-byte IV from the MD5 of sourceKey and a 32-byte key from the
 * SHA-256 of algType, then pass both to encryptAes or decryptAes. The Base64 methods wrap these
 * for text. Decryption recovers only data encrypted with the same two strings, since both sides
 * derive an identical IV and key. md5Hex is a separate hex-digest helper.
 */
package app.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {
    public static String encryptToBase64(String sourceKey, String algType, String payload) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Text is encoded as UTF-8 before encryption, and the ciphertext comes back as Base64 text
        // using flag 0, Base64.DEFAULT.
        return new String(android.util.Base64.encode(encryptBytes(sourceKey, algType, payload.getBytes(StandardCharsets.UTF_8)), 0), StandardCharsets.UTF_8);
    }

    public static byte[] decryptBytes(String sourceKey, String algType, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(sourceKey.getBytes());
        byte[] iv = md5.digest();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(algType.getBytes());
        return decryptAes(iv, sha.digest(), data);
    }

    public static String md5Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes(StandardCharsets.US_ASCII), 0, input.length());
            byte[] hash = digest.digest();
            BigInteger bi = new BigInteger(1, hash);
            // The 16 digest bytes give the format "%032x". The zero padding restores leading zeros
            // that BigInteger drops, so a digest starting 0x0a prints as "0a…" rather than "a…".
            return String.format("%0" + (hash.length << 1) + 'x', bi);
        } catch (NoSuchAlgorithmException e) {
            AppLogger.error(e.getMessage(), e);
            // When MD5 is unavailable, the error is logged and an empty result is returned instead
            // of an exception being thrown.
            return "";
        }
    }

    public static String decryptFromBase64(String sourceKey, String algType, String payload) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Reverses encryptToBase64: it Base64-decodes with flag 0, decrypts, then decodes the
        // plaintext as UTF-8.
        return new String(decryptBytes(sourceKey, algType, android.util.Base64.decode(payload.getBytes(StandardCharsets.UTF_8), 0)), StandardCharsets.UTF_8);
    }

    public static byte[] decryptAes(byte[] keyHash, byte[] sourceHash, byte[] ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Despite the parameter names, keyHash becomes the IV and sourceHash becomes the AES key.
        IvParameterSpec iv = new IvParameterSpec(keyHash);
        SecretKeySpec key = new SecretKeySpec(sourceHash, "AES");
        // The transformation name is read from an encoded constant through CryptoUtils; encryptAes
        // uses the same constant.
        Cipher cipher = Cipher.getInstance(CryptoUtils.decodeBase64ToUtf8("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));
        // Mode 2 is Cipher.DECRYPT_MODE. doFinal processes the whole ciphertext in one call, and
        // any failure surfaces as one of the declared exceptions.
        cipher.init(2, key, iv);
        return cipher.doFinal(ciphertext);
    }

    public static byte[] encryptBytes(String sourceKey, String algType, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(sourceKey.getBytes());
        byte[] iv = md5.digest();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(algType.getBytes());
        return encryptAes(iv, sha.digest(), data);
    }

    public static byte[] encryptAes(byte[] keyHash, byte[] sourceHash, byte[] plainData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec iv = new IvParameterSpec(keyHash);
        SecretKeySpec key = new SecretKeySpec(sourceHash, "AES");
        Cipher cipher = Cipher.getInstance(CryptoUtils.decodeBase64ToUtf8("QUVTL0NCQy9QS0NTNVBhZGRpbmc="));
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, key, iv);
        return cipher.doFinal(plainData);
    }
}
