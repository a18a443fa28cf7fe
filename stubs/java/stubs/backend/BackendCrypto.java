package stubs.backend;

import app.core.StringUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in support (back-end replacement): the crypto the app's sign-in expects of its server.
 * The session cipher is the app's own (app.core.StringUtil), so that what is encrypted here is
 * what the app decrypts; hashes, HMACs, signatures and tokens use the JDK.
 */
public final class BackendCrypto {
    public static final SecureRandom RANDOM = new SecureRandom();

    private BackendCrypto() {
    }

    public static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text.trim());
    }

    public static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    public static String randomText(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        }
        return sb.toString();
    }

    /** Encrypts with the app's session cipher: key bytes and IV bytes as the app passes them. */
    public static byte[] encrypt(byte[] iv, byte[] key, byte[] plain) {
        try {
            return StringUtil.encryptAes(iv, key, plain);
        } catch (Exception e) {
            throw new IllegalStateException("session cipher failed", e);
        }
    }

    public static byte[] decrypt(byte[] iv, byte[] key, byte[] data) {
        try {
            return StringUtil.decryptAes(iv, key, data);
        } catch (Exception e) {
            throw new IllegalArgumentException("session cipher failed", e);
        }
    }

    /** A 32-byte session key; the app uses bytes 16..32 of it as the IV. */
    public static String encryptWithSession(byte[] sessionKey, String plain) {
        return b64(encrypt(Arrays.copyOfRange(sessionKey, 16, 32), sessionKey, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptWithSession(byte[] sessionKey, String base64) {
        return new String(decrypt(Arrays.copyOfRange(sessionKey, 16, 32), sessionKey, unb64(base64)), StandardCharsets.UTF_8);
    }

    /** The new session key as the init, OTP and verify responses carry it ("sek"). */
    public static String wrapSessionKey(byte[] sessionKey) {
        String h = BackendSettings.get("link.H");
        byte[] key = h.getBytes(StandardCharsets.UTF_8);
        byte[] iv = h.substring(h.length() / 2).getBytes(StandardCharsets.UTF_8);
        return b64(encrypt(iv, key, sessionKey));
    }

    public static String hmacBase64(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return b64(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of the last 16 bytes of the body's SHA-256: the app derives its header names from it. */
    public static String sha256HalfBase64(String message) {
        byte[] hash = sha256(message.getBytes(StandardCharsets.UTF_8));
        return b64(Arrays.copyOfRange(hash, 16, 32));
    }

    /** The name of the header that carries the request's HMAC: the code of the hash's first char. */
    public static String signatureHeaderName(String body) {
        return String.valueOf((int) sha256HalfBase64(body).charAt(0));
    }

    public static String sign(String privateKeyBase64, byte[] message) {
        try {
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(unb64(privateKeyBase64)));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(message);
            return b64(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException("signing failed", e);
        }
    }

    private static javax.crypto.spec.SecretKeySpec payloadKey(String privateKeyBase64, byte[] publicKeyX509) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("EC");
        javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
        agreement.init(kf.generatePrivate(new PKCS8EncodedKeySpec(unb64(privateKeyBase64))));
        agreement.doPhase(kf.generatePublic(new java.security.spec.X509EncodedKeySpec(publicKeyX509)), true);
        return new javax.crypto.spec.SecretKeySpec(sha256(agreement.generateSecret()), "AES");
    }

    /**
     * Opens a value the app sealed for this server with app.core.EncryptedPayload.encrypt(cpu_k, v):
     * base64(ephemeral X.509 key (91 bytes) | IV (12) | AES-GCM text), key SHA-256(ECDH).
     */
    public static String openPayload(String value) throws Exception {
        byte[] data = unb64(value);
        if (data.length <= 91 + 12) {
            throw new IllegalArgumentException("value too short");
        }
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, payloadKey(BackendSettings.get("server.ecdh.private"), Arrays.copyOfRange(data, 0, 91)),
                new javax.crypto.spec.GCMParameterSpec(128, Arrays.copyOfRange(data, 91, 103)));
        return new String(cipher.doFinal(data, 103, data.length - 103), StandardCharsets.UTF_8);
    }

    /** Seals a value for a user (EncryptedPayload.decrypt(cpu_k, v) opens it): base64(IV | AES-GCM text). */
    public static String sealFor(String userPublicKeyBase64, String value) throws Exception {
        byte[] iv = randomBytes(12);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, payloadKey(BackendSettings.get("server.ecdh.private"), unb64(userPublicKeyBase64)),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return b64(out);
    }

    /** The plain value of a field the app may send sealed or plain. */
    public static String openOrPlain(String value) {
        try {
            return openPayload(value);
        } catch (Exception e) {
            return value;
        }
    }

    private static String b64url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** An HS256 JSON web token over the given claims. */
    public static String jwt(JsonObject claims) {
        String header = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64url(claims.toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + jwtSignature(header + "." + payload);
    }

    private static String jwtSignature(String signed) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(BackendSettings.get("jwt.secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return b64url(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a token whose signature holds (expired or not), else null. */
    public static JsonObject jwtClaims(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = jwtSignature(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** XMPP passwords derive from a secret, so accounts outlive a restart of the replacement. */
    public static String xmppPassword(String localpart) {
        return hmacBase64(localpart, BackendSettings.get("xmpp.secret")).replaceAll("[^A-Za-z0-9]", "").substring(0, 20);
    }
}
