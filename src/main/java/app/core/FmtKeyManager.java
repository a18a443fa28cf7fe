/*
 * Produces and checks HMAC-SHA256 codes and public-key signatures. hmacString and hmacBytes make a
 * fresh random HMAC key, hash the message, sign the raw HMAC with the private key stored under
 * ORG_PRI_KEY, and leave the Base64 HMAC, signature and key text in the public fields. migrateKeys
 * has to succeed first: it uploads a public key, checks the server's signature on it against the
 * key in R.string.cpu, and only then stores the key pair and sets FMT_V2_MIGRATED. The verify and
 * hash methods catch every exception and log it, so failures show up as false or as fields not
 * updated.
 */
package app.core;

import android.util.Base64;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FmtKeyManager {

    /**
     * Base64 no-wrap HMAC of the last hashed message; empty until hmacString or hmacBytes gets
     * past the MAC step.
     */
    public String hmac = "";
    /**
     * Base64 signature over the raw HMAC bytes, written by rsaSign; it keeps its previous value
     * when signing fails.
     */
    public String signature = "";
    /**
     * The HMAC key text; its bytes were the MAC key, so holding it is enough to recompute hmac.
     */
    public String key = "";


    /**
     * Hashes and signs at construction; the no-argument form leaves all three fields empty.
     */
    public FmtKeyManager(byte[] message) {
        hmacBytes(message);
    }

    public FmtKeyManager(String message) {
        hmacString(message);
    }

    public FmtKeyManager() {
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public String getHmac() {
        return hmac;
    }

    /**
     * Recomputes HMAC-SHA256 of message under secretKey and needs three checks to pass: the Base64
     * result equals incomingHmac, legacyPublicKey verifies as a signature by the R.string.cpu key
     * over the Base64-decoded publicKey, and incomingLegacySignature verifies under publicKey over
     * the decoded HMAC. All three are computed before returning, so the log shows each of them,
     * for example "truefalsetrue".
     */
    public boolean verifyFull(String message, String secretKey, String incomingHmac, String legacyPublicKey, String incomingLegacySignature, String publicKey) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            String hmac = Base64.encodeToString(mac.doFinal(message.getBytes()), Base64.NO_WRAP);
            boolean verifyHmac = incomingHmac.equals(hmac);
            boolean verifySignaturePubKey = verifySignature(GIMApplication.getInstance().getString(R.string.cpu), legacyPublicKey, publicKey);

            boolean verifyLegacySignatureHmac = verifySignatureLegacy(hmac, incomingLegacySignature, publicKey);
            AppLogger.log("" + verifyHmac + verifySignaturePubKey + verifyLegacySignatureHmac, null);

            return verifyHmac && verifySignaturePubKey && verifyLegacySignatureHmac;
        } catch (Exception ex) {
            AppLogger.log("" + ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Verifies the signature over the Base64-decoded message bytes, not the message text, using a
     * Base64 X.509-encoded public key. Bad Base64 or an unusable key throws inside the try and
     * gives false.
     */
    public boolean verifySignature(String staticPublicKey, String signature, String message) {
        try {
            byte[] msgBytes = Base64.decode(message, Base64.NO_WRAP);
            byte[] tsigBytes = Base64.decode(signature, Base64.NO_WRAP);
            byte[] publicKeyBytes = Base64.decode(staticPublicKey.getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec ks = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("");
            PublicKey pubKey = kf.generatePublic(ks);
            Signature st = Signature.getInstance("");
            st.initVerify(pubKey);
            st.update(msgBytes);
            AppLogger.log("FMT data server: My public bytes: " + msgBytes.length + " tsigbytes: " + tsigBytes.length, null);
            return st.verify(tsigBytes);
        } catch (Exception ex) {
            AppLogger.log("" + ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Same check as verifySignature with the HMAC as the message. A failed key parse is only
     * logged, leaving pubKey null, and initVerify is still reached.
     */
    public boolean verifySignatureLegacy(String hmac, String incomingSignature, String publicKeyText) {
        try {
            byte[] msgBytes = Base64.decode(hmac.getBytes(), Base64.NO_WRAP);
            byte[] tsigBytes = Base64.decode(incomingSignature, Base64.NO_WRAP);
            byte[] publicKeyBytes = Base64.decode(publicKeyText.getBytes(), Base64.NO_WRAP);
            X509EncodedKeySpec ks = new X509EncodedKeySpec(publicKeyBytes);
            PublicKey pubKey = null;
            try {
                KeyFactory kf = KeyFactory.getInstance("");
                pubKey = kf.generatePublic(ks);
            } catch (Exception e) {
                AppLogger.log("" + e.getMessage(), e);
            }
            Signature st = Signature.getInstance("");
            st.initVerify(pubKey);
            st.update(msgBytes);
            return st.verify(tsigBytes);
        } catch (Exception ex) {
            AppLogger.log("" + ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Key text is the Base64 of randomBytes(32) cut to 32 characters, and the ASCII bytes of that
     * text form the MAC key.
     */
    public void hmacString(String message) {
        try {
            int keyLength2 = 32;
            String generatedKey = Base64.encodeToString(KeyPairHolder.randomBytes(keyLength2), Base64.NO_WRAP);
            // With 32 random bytes the encoding has 44 characters, so the first 32 are kept. An
            // encoding shorter than 32 would make substring throw, and the catch would leave every
            // field untouched.
            generatedKey = generatedKey.substring(0, 32);
            SecretKeySpec signingKey = new SecretKeySpec(generatedKey.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            byte[] hmacBytes = mac.doFinal(message.getBytes());

            // Signing runs before setHmac and setKey. rsaSign catches its own signing errors, so
            // hmac and key are still set when signing fails. An exception from its preference read
            // escapes to the catch below and skips both setters.
            rsaSign(hmacBytes);

            setHmac(Base64.encodeToString(hmacBytes, Base64.NO_WRAP));

            setKey(generatedKey);

        } catch (Exception e) {
            AppLogger.log("" + e.getMessage(), e);
        }

    }

    /**
     * execute() blocks until a response or timeout, so this has to run off the main thread. After
     * one successful migration the flag makes it a no-op; until then each call builds a new
     * KeyPairHolder and sends its public key again.
     */
    public void migrateKeys() {
        try {
            if (Boolean.valueOf(PreferenceStore2.getBoolean("FMT_V2_MIGRATED", false, GIMApplication.getInstance()))) {
                return;
            }

            KeyPairHolder keyPairHolder = new KeyPairHolder();
            String privateKey = keyPairHolder.getPrivateKey();
            String publicKey = keyPairHolder.getPublicKey();
            // Pins certificates with DefaultRequestOptions.create() and allows 10 s to connect and
            // read and 30 s to write.
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS).build();
            JSONObject reqObject = new JSONObject();
            reqObject.put("public_key", publicKey);
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, reqObject.toString());
            // The endpoint comes from the stored auth-logout URL with its v5/api/employee/logout
            // path swapped for v5/api/fmt/publickey.
            Request request = new Request.Builder()
                    .url(String.format(PreferenceStore.getString(GIMApplication.getInstance(),
                            "auth-logout")).replace(
                            "v5/api/employee/logout",
                            "v5/api/fmt/publickey"))
                    .addHeader("Authorization",
                            "Bearer " + UserSession.getAuthToken())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .post(body)
                    .build();
            Response response = null;
            String responseBody = "";
            response = client.newCall(request).execute();
            // Nothing is stored unless the response succeeds, its status is success and
            // data.signature is present; otherwise the flag stays false.
            if (response.isSuccessful()) {
                responseBody = response.body().string();
                JSONObject jsonObject = new JSONObject(responseBody);
                response.close();
                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {

                    if (jsonObject.has("data")) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String signature = dataObject.getString("signature");
                        String serverPublickey = GIMApplication.getInstance().getString(R.string.cpu);
                        FmtKeyManager fmtKeyManager = new FmtKeyManager();
                        // The server signature has to verify under the R.string.cpu key over the
                        // decoded public key that was just sent.
                        boolean isTrusted = fmtKeyManager.verifySignature(serverPublickey, signature, publicKey);
                        if (isTrusted) {
                            PreferenceStore.putString(GIMApplication.getInstance(), "", signature);
                            // The flag is written together with the key pair, so a successful
                            // migration is what puts ORG_PRI_KEY in place for rsaSign.
                            PreferenceStore2.putBoolean("FMT_V2_MIGRATED", true, GIMApplication.getInstance());
                            PreferenceStore.putString(GIMApplication.getInstance(), "ORG_PRI_KEY", privateKey);
                            PreferenceStore.putString(GIMApplication.getInstance(), "ORG_PUB_KEY", publicKey);

                        }
                    }
                }
            }
        } catch (JSONException | IOException exception) {
            // Only JSON and I/O failures are caught here; runtime exceptions reach the caller.
            AppLogger.log("FMT 2.0 Migration exception", exception);
        }
    }

    /**
     * Signs with the private key read from ORG_PRI_KEY as Base64 PKCS#8 and stores the Base64
     * result. An invalid key spec is logged and leaves privateKey null, after which initSign is
     * still called inside the outer try.
     */
    public void rsaSign(byte[] message) {
        // This read and trim sit outside the try, so an exception here propagates to hmacString or
        // hmacBytes.
        String orgPriKey = PreferenceStore.getString(GIMApplication.getInstance(), "ORG_PRI_KEY").trim();
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("");
            PrivateKey privateKey = null;
            byte[] privateKeyBytes = Base64.decode(orgPriKey.getBytes(), Base64.NO_WRAP);
            try {
                privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            } catch (InvalidKeySpecException exception) {
                AppLogger.log(exception.getMessage(), exception);
            }
            Signature signature = Signature.getInstance("");
            signature.initSign(privateKey);
            signature.update(message);
            byte[] signatureBytes = signature.sign();
            setSignature(Base64.encodeToString(signatureBytes, Base64.NO_WRAP));
            AppLogger.log("" + message.length + " tsigbytes: " + signatureBytes.length, null);
        } catch (Exception exception) {
            AppLogger.log("" + exception.getMessage(), exception);
        }

    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Same steps as hmacString, but hashes the bytes as given instead of a string's
     * default-charset encoding.
     */
    public void hmacBytes(byte[] message) {
        try {
            int keyLength2 = 32;
            String generatedKey = Base64.encodeToString(KeyPairHolder.randomBytes(keyLength2), Base64.NO_WRAP);
            generatedKey = generatedKey.substring(0, 32);
            SecretKeySpec signingKey = new SecretKeySpec(generatedKey.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            byte[] hmacBytes = mac.doFinal(message);

            rsaSign(hmacBytes);

            setHmac(Base64.encodeToString(hmacBytes, Base64.NO_WRAP));

            setKey(generatedKey);

        } catch (Exception e) {
            AppLogger.log("" + e.getMessage(), e);
        }

    }

    public String getKey() {
        return key;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }


}
