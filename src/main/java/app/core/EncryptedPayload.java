/*
 * Instances carry a token, a derived key and the sequence they were built for. Every constructor
 * goes through StringUtil.encryptToBase64 plus a SHA-256 digest over the same secret text and
 * sequence or salt text, so token and key stay paired. The static encrypt and decrypt share
 * sharedKey, which hashes the ECDH secret into an AES key. Their public wrappers turn every
 * failure into a logged empty result.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import in.nic.gimkerala.Gim.Application.GIMApplication;

/**
 * EC P-256 public-key encryption of short values between the app and its server (Aadhaar input,
 * meeting passwords). encrypt: a fresh key pair, ECDH with the recipient's public key, SHA-256 of
 * the secret as AES-256-GCM key; result Base64(ephemeral X.509 public key (91 bytes) | IV (12) |
 * cipher text). decrypt: a value the sender encrypted for this device: ECDH of the stored MY_PRI_KEY
 * with the sender's public key, Base64(IV | cipher text).
 * An instance is a session token (E2eeSession): the reference value encrypted under a shared key
 * with the sequence time + 1 (StringUtil.encryptToBase64), which IncomingSession / OtpSecretHolder
 * open again; key is then SHA-256 of shared key and sequence, as the receiver derives it.
 */
public final class EncryptedPayload {

    /**
     * GCM nonce length in bytes; decrypt reads exactly this many leading bytes as the IV.
     */
    private static final int IV_LENGTH = 12;
    /**
     * One shared generator supplies both ephemeral key pairs and IVs, so each encrypt call gets a
     * fresh nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final long time;
    /**
     * Creation time in milliseconds, separate from time, which only serves as the sequence base.
     */
    private final long timestamp = System.currentTimeMillis();
    private final String token;
    private final String key;
    private final String encodedValue;

    /** A token of value for the holder of sharedKey (Base64), at time (the sequence less one). */
    public EncryptedPayload(String value, long time, String sharedKey, String label) throws Exception {
        this.time = time;
        // For example, time 41 gives the sequence text "42", which is used both in the token and
        // in the key digest.
        String sequence = String.valueOf(time + 1);
        this.token = StringUtil.encryptToBase64(sequence, sharedKey.trim(), value);
        // The key is SHA-256 over the shared key text directly followed by the sequence text, so
        // "K" and "42" hash "K42"; it is then Base64-encoded without line breaks.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((sharedKey + sequence).getBytes(StandardCharsets.UTF_8));
        this.key = Base64.encodeToString(digest, Base64.NO_WRAP);
        // The sequence-based constructors leave encodedValue empty; only the salt constructor
        // fills it.
        this.encodedValue = "";
    }

    /**
     * A message of the pairwise chain: encrypted under chainKey at sequence keyId + 1 (the
     * message's sequence, senderKeyId); key is then the chain's next key.
     */
    public EncryptedPayload(String value, String chainKey, String keyId, String label) throws Exception {
        // The trimmed keyId is parsed as the time, so "7" yields sequence 8; non-numeric text
        // throws NumberFormatException.
        this(value, Long.parseLong(keyId.trim()), chainKey, label);
    }

    /** A token of value under an agreed secret and a random salt; encodedValue is the salt. */
    public EncryptedPayload(String value, byte[] secret, byte[] salt) {
        // A time of 0 means getSequence and getSenderKeyId report 1 for salt-based tokens.
        this.time = 0;
        // The salt's Base64 text takes the place that the sequence text has in the other
        // constructor, both for the token and for the digest.
        this.encodedValue = Base64.encodeToString(salt, Base64.NO_WRAP);
        String secretText = Base64.encodeToString(secret, Base64.NO_WRAP);
        try {
            this.token = StringUtil.encryptToBase64(encodedValue, secretText, value);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((secretText + encodedValue).getBytes(StandardCharsets.UTF_8));
            this.key = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked because this constructor declares no exceptions.
            throw new IllegalStateException(e);
        }
    }

    public long getTime() {
        return time;
    }

    public long getSequence() {
        // Always time + 1, matching the sequence text the token was built with.
        return time + 1;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The sequence of this message, as its header carries it. */
    public String getSenderKeyId() {
        // The same number as getSequence, returned as text.
        return String.valueOf(time + 1);
    }

    /**
     * getEncodedPayload and getToken both return the same token.
     */
    public String getEncodedPayload() {
        return token;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public String getEncodedValue() {
        return encodedValue;
    }

    private static PublicKey publicKey(String base64) throws Exception {
        // Expects Base64 of an X.509-encoded EC public key; the input is trimmed before decoding.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(base64.trim(), Base64.NO_WRAP)));
    }

    private static PrivateKey privateKey(String base64) throws Exception {
        // Expects Base64 of a PKCS#8-encoded EC private key; the input is trimmed before decoding.
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(base64.trim(), Base64.NO_WRAP)));
    }

    private static SecretKeySpec sharedKey(PrivateKey own, PublicKey other) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(other, true);
        // The raw ECDH secret is hashed with SHA-256 to 32 bytes, which gives an AES-256 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        return new SecretKeySpec(digest, "AES");
    }

    /** The encrypted value, or "" (logged) when the key is unusable. */
    public static String encrypt(String recipientPublicKey, String value) {
        try {
            return encryptOrThrow(recipientPublicKey, value);
        } catch (Exception e) {
            // The exception is logged and swallowed, so callers must treat an empty result as
            // failure.
            AppLogger.log("encrypt failed: " + e.getMessage(), e);
            return "";
        }
    }

    /** The decrypted value, or "" (logged) when it does not open with this device's key. */
    public static String decrypt(String senderPublicKey, String value) {
        try {
            return decryptOrThrow(senderPublicKey, value);
        } catch (Exception e) {
            AppLogger.log("decrypt failed: " + e.getMessage(), e);
            return "";
        }
    }

    private static String encryptOrThrow(String recipientPublicKey, String value) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the P-256 curve; a new pair per call gives each value its own shared key.
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        KeyPair ephemeral = generator.generateKeyPair();
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM uses a 128-bit tag here, which doFinal appends to the cipher text.
        cipher.init(Cipher.ENCRYPT_MODE, sharedKey(ephemeral.getPrivate(), publicKey(recipientPublicKey)), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] pub = ephemeral.getPublic().getEncoded();
        // The output is laid out as ephemeral public key, then IV, then cipher text with tag; a
        // reader must know the key length to split it.
        byte[] out = new byte[pub.length + iv.length + body.length];
        System.arraycopy(pub, 0, out, 0, pub.length);
        System.arraycopy(iv, 0, out, pub.length, iv.length);
        System.arraycopy(body, 0, out, pub.length + iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decryptOrThrow(String senderPublicKey, String value) throws Exception {
        // The private key is read from preferences on every call; the sender's key arrives as an
        // argument, since this format carries no key prefix.
        String own = PreferenceStore.getString(GIMApplication.getAppContext(), "MY_PRI_KEY");
        byte[] data = Base64.decode(value.trim(), Base64.NO_WRAP);
        // Twelve bytes or fewer leave no cipher text, so the value is rejected before the cipher
        // runs; a truncated or altered body still fails later, at doFinal's tag check.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("value too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sharedKey(privateKey(own), publicKey(senderPublicKey)),
                new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, IV_LENGTH)));
        // Decrypts from offset 12 to the end; for example, 40 decoded bytes leave 28 bytes of
        // cipher text and tag, which yield 12 bytes of plaintext.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
