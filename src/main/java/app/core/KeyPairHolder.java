/*
 * Generates an EC key pair on construction and hands it out either raw or as single-line Base64
 * text. Static helpers return random bytes from the same shared SecureRandom.
 */
package app.core;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * A fresh EC P-256 key pair, as the app stores its keys: the private key as Base64 PKCS#8, the
 * public key as Base64 X.509 (124 characters). Also the random bytes the E2EE and file crypto use.
 */
public class KeyPairHolder {

    /**
     * One SecureRandom serves the whole class: it seeds key generation and fills every randomBytes
     * array.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair keyPair;

    public KeyPairHolder() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            // Any failure, such as a missing EC provider or an unsupported curve, becomes an
            // unchecked exception, so a constructed holder always has a key pair.
            throw new IllegalStateException("EC key generation failed", e);
        }
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getPrivateKey() {
        // NO_WRAP keeps the Base64 text on one line with no inserted line breaks; the key is
        // encoded again on every call.
        return Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);
    }

    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Returns the same string as getPrivateKey; getPublicKeyString likewise equals getPublicKey.
     */
    public String getPrivateKeyString() {
        return getPrivateKey();
    }

    public String getPublicKeyString() {
        return getPublicKey();
    }

    public static byte[] randomBytes(int length) {
        // A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Random key material of the given length in bytes. */
    public static byte[] generateDigestKey(int length) {
        return randomBytes(length);
    }

    /**
     * Same as generateDigestKey: both only return randomBytes(length).
     */
    public static byte[] generateKey(int length) {
        return randomBytes(length);
    }
}
