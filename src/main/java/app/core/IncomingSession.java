/*
 * Derives a shared secret from elliptic-curve keys and, if an OtpSecretHolder accepts it, keeps
 * the resulting values together with the caller's ciphertext, signature, encryption key, HMAC key
 * and delimiter. All of the work happens in the constructor: ECDH between one private key and one
 * or two public keys, Base64 encoding of the secret, then validation through OtpSecretHolder. The
 * rest of the class is plain getters and setters, several of which return the same fields under
 * other names.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

public class IncomingSession {

    public java.lang.String iv;
    public boolean success;

    public java.lang.String nonce;

    public long requestTime;

    public java.lang.String token;
    public java.lang.String hmacKey;
    public java.lang.String userId;
    public long timestamp;
    public char delimiter;

    /**
     * mode is unboxed, so it must not be null; true runs a second agreement against clientSecret.
     * All key strings are decoded as Base64 without line wrapping.
     */
    public IncomingSession(String ownIdentity, String ownSecret, String clientSecret, String clientId, long ownValue, String cipherText, String signature, String encryptionKey, String hmacKey, char sequence, Boolean mode) throws NoSuchAlgorithmException {
        String encoded;

        Charset UTF_8 = StandardCharsets.UTF_8;
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        // The private key is decoded from clientId as PKCS#8, while ownSecret below is decoded as
        // an X.509 public key; both go through the EC key factory.
        byte[] ownKeyBytes = Base64.decode(clientId.getBytes(), Base64.NO_WRAP);
        PrivateKey ownPriv = null;
        try {
            ownPriv = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(ownKeyBytes));
        } catch (InvalidKeySpecException e) {
            AppLogger.error(e.getMessage(), e);
        }

        byte[] clientPubBytes = Base64.decode(ownSecret.getBytes(), Base64.NO_WRAP);
        X509EncodedKeySpec clientPubKeySpec = new X509EncodedKeySpec(clientPubBytes);
        KeyFactory clientKeyFactory = KeyFactory.getInstance("EC");
        PublicKey clientPub = null;
        try {
            clientPub = clientKeyFactory.generatePublic(clientPubKeySpec);
        } catch (InvalidKeySpecException e) {
            AppLogger.error(e.getMessage(), e);
        }

        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        try {
            ka.init(ownPriv);
            ka.doPhase(clientPub, true);
        } catch (Exception e) {
            AppLogger.error("KeyAgreement.getInstance(\"ECDH\")", e);
        }

        // generateSecret follows doPhase with lastPhase true, which completes the single-step
        // two-party agreement.
        byte[] sharedKey = ka.generateSecret();
        byte[] firstHalf = sharedKey;

        // With mode set, the same private key is agreed with a second public key, and the two
        // secrets are concatenated before encoding. If each secret is 32 bytes, the combined 64
        // bytes encode to 88 characters.
        if (mode) {
            byte[] clientPubBytes2 = Base64.decode(clientSecret.getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec clientPubKeySpec2 = new X509EncodedKeySpec(clientPubBytes2);
            KeyFactory clientKeyFactory2 = KeyFactory.getInstance("EC");
            PublicKey clientPub2 = null;
            try {
                clientPub2 = clientKeyFactory2.generatePublic(clientPubKeySpec2);
            } catch (InvalidKeySpecException e) {
                AppLogger.error(e.getMessage(), e);
            }

            KeyAgreement ka2 = KeyAgreement.getInstance("ECDH");
            try {
                ka2.init(ownPriv);
                ka2.doPhase(clientPub2, true);
            } catch (Exception e) {
                AppLogger.error("KeyAgreement.getInstance ECDH Two", e);
            }

            byte[] sharedKey2 = ka2.generateSecret();
            byte[] secondHalf = sharedKey2;
            byte[] combined = new byte[firstHalf.length + secondHalf.length];
            System.arraycopy(firstHalf, 0, combined, 0, firstHalf.length);
            System.arraycopy(secondHalf, 0, combined, firstHalf.length, secondHalf.length);
            encoded = Base64.encodeToString(combined, Base64.NO_WRAP);
        } else {
            encoded = Base64.encodeToString(sharedKey, Base64.NO_WRAP);
        }
        // userId and requestTime first hold the encoded secret and ownValue, because the
        // validation call reads them back through the getters. When validation fails, they keep
        // these values.
        setUserId(encoded);
        setRequestTime(ownValue);

        try {
            OtpSecretHolder otpSecret = new OtpSecretHolder(ownIdentity, getRequestTime(), getUserId());
            // Only a valid result overwrites them with the holder's sequence, secret and decrypted
            // value, and then stores the remaining arguments, status code 1 and success. An
            // exception leaves success false, and the fields assigned after validation stay unset.
            if (otpSecret.isValid()) {
                setRequestTime(otpSecret.getSequence());
                setUserId(otpSecret.getOtpSecret());
                setToken(otpSecret.getDecryptedValue());
                setTimestamp(System.currentTimeMillis());
                setHmacKey(hmacKey);
                setPayload(cipherText);
                setIv(signature);
                setNonce(encryptionKey);
                setDelimiter(sequence);
                setStatusCode(1);
                setSuccess(true);
            } else {
                setSuccess(false);
            }
        } catch (Exception e) {
            setSuccess(false);
            AppLogger.error(e.getMessage(), e);
        }
    }

    public String getNonce() {
        return nonce;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public java.lang.String payload;


    public void setPayload(java.lang.String payload) {
        this.payload = payload;
    }


    public char getDelimiter() {
        return delimiter;
    }

    public long getRequestTime() {
        return this.requestTime;
    }

    public int statusCode;


    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public java.lang.String getHmacKey() {
        return hmacKey;
    }


    public java.lang.String getPayload() {
        return payload;
    }


    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;

    }

    public void setHmacKey(java.lang.String hmacKey) {
        this.hmacKey = hmacKey;
    }

    public java.lang.String getIv() {
        return iv;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNonce(java.lang.String nonce) {
        this.nonce = nonce;
    }

    public void setIv(java.lang.String iv) {
        this.iv = iv;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public final void setToken(java.lang.String token) {
        this.token = token;
    }

    public java.lang.String getToken() {
        return this.token;
    }

    public final void setUserId(java.lang.String userId) {
        this.userId = userId;
    }

    public java.lang.String getUserId() {
        return this.userId;
    }


    public boolean isSuccess() {
        return success;
    }

    /**
     * isDecrypted and isSuccess report the same flag.
     */
    public boolean isDecrypted() {
        return success;
    }

    /**
     * The accessors from here on are aliases. Plain text is the token, session id is the
     * ciphertext payload, device id is the signature stored in iv, and jid is the encryption key
     * stored in nonce. Vhost is the HMAC key, root key is userId and sequence is requestTime.
     */
    public String getPlainText() {
        return token;
    }

    public String getSessionId() {
        return payload;
    }

    public String getDeviceId() {
        return iv;
    }

    /**
     * The delimiter char becomes a one-character string; an unset delimiter gives the NUL
     * character.
     */
    public String getChannelType() {
        return String.valueOf(delimiter);
    }

    public String getJid() {
        return nonce;
    }

    public String getVhost() {
        return hmacKey;
    }

    public String getRootKey() {
        return userId;
    }

    public long getSequence() {
        return requestTime;
    }

    /**
     * Always 1, whatever the session state.
     */
    public long getIsCurrent() {
        return 1;
    }

    public long getTimeStamp() {
        return timestamp;
    }
}
