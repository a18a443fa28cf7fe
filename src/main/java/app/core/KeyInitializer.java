/*
 * Builds a device-registration payload when constructed. It holds device details, a fingerprint
 * from computeSecret and a v2 public key, which is either reused from preferences or newly
 * generated with a random base key and vector. The payload is serialized with Gson and passed once
 * through JSONObject. The handshake key comes from a keyed hash over that string, and a second
 * hash's first character sets keyPrefix and chooses which random-valued extra headers are added.
 * Callers read the results through the getters; calling initialize again rebuilds them all.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.Gim.Init.InitVectors;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;

public class KeyInitializer {
    /**
     * Static, so initialize and saveKeyPair use the context from whichever instance was
     * constructed most recently.
     */
    public static Context appContext;

    public String handshakeKey;

    public String keySuffix;

    public String keyTag;
    public String initPayload;

    public String keyPrefix;

    /**
     * getExtraHeaders returns this live map rather than a copy, so callers see each rebuild made
     * by initialize.
     */
    public Map<String, String> extraHeaders = new HashMap();
    public JSONObject initJson;

    public KeyInitializer(Context context) {
        appContext = context;
        initialize();
    }

    public String getKeySuffix() {
        return this.keySuffix;
    }

    public String getKeyTag() {
        return this.keyTag;
    }

    public String getKeyPrefix() {
        return this.keyPrefix;
    }

    public String getHandshakeKey() {
        return this.handshakeKey;
    }

    /**
     * Gives minimal big-endian two's-complement bytes: 1 gives {0x01}, 255 gives {0x00, 0xFF}, and
     * -1 gives {0xFF}.
     */
    public byte[] intToBytes(int num) {
        return BigInteger.valueOf((long) num).toByteArray();
    }

    public final void initialize() {
        // The decoy headers belong to this payload's hash: one left from an earlier call could
        // carry the signature header's name and replace it.
        this.extraHeaders.clear();
        InitVectors hm = new InitVectors();
        // BRAND is preferred; MANUFACTURER is read only when BRAND is null.
        String manufacter = Build.BRAND;
        if (manufacter == null) {
            manufacter = Build.MANUFACTURER;
            if (" - " + manufacter == null) {
                manufacter = "";
            }
        }
        hm.setManufacturer(manufacter);
        hm.setOs("Android");
        hm.setOs_version("" + Build.VERSION.SDK_INT);
        String manu = Build.MODEL;
        if (manu == null) {
            manu = "";
        }
        hm.setModel(manu);
        hm.setApp_version(AppInfo.getAppVersion(appContext));
        // computeSecret gets a fresh random UUID as its base key on every call.
        hm.setFingerprint(computeSecret(appContext, UUID.randomUUID().toString()));
        boolean prepInit = true;
        String lastPriKey = PreferenceStore.getString(appContext, "MY_LAST_PRI_KEY").trim();
        String oldPubkey = PreferenceStore.getString(appContext, "MY_LAST_PUB_KEY").trim();
        // A saved pair is considered only when both trimmed strings are longer than 10 characters;
        // the length tests already cover the empty checks.
        if (!lastPriKey.isEmpty() && lastPriKey.length() > 10 && !oldPubkey.isEmpty() && oldPubkey.length() > 10) {
            AppLogger.log("E2EE:- (PREP_INIT) 1 " + ("oldPubkey " + oldPubkey), (Throwable)null);
            // Only a 124-character saved public key is reused as the v2 key; any other length sets
            // the migration flag and falls through to generating a new pair.
            if (oldPubkey.length() == 124) {
                hm.setV2PubK(oldPubkey);
                hm.setE2ee("v2");
                // Copies the saved pair, with the last base key and vector, into the current
                // slots, so the reused key keeps the secrets stored alongside it.
                saveKeyPair(oldPubkey, lastPriKey);
                prepInit = false;
            } else {
                PreferenceStore2.putBoolean("E2EE_MIGRATED", true, appContext);
                AppLogger.log("E2EE:- MIGRATED TO V2 (PREPINIT)", (Throwable)null);
            }
        }

        // Runs whenever no saved pair was reused, storing the new pair together with a fresh
        // 32-byte random base key and vector, each Base64 encoded.
        if (prepInit) {
            try {
                KeyPairHolder k = new KeyPairHolder();
                String priKey = k.getPrivateKeyString();
                String pubKey = k.getPublicKeyString();
                hm.setV2PubK(pubKey);
                hm.setE2ee("v2");
                PreferenceStore.putString(appContext, "MY_PRI_KEY", priKey);
                PreferenceStore.putString(appContext, "MY_PUB_KEY", pubKey);
                PreferenceStore2.putBoolean("V2_PUBLIC_KEY_GENERATED", true, appContext);
                SecureRandom random = new SecureRandom();
                byte[] arr = new byte[32];
                random.nextBytes(arr);
                PreferenceStore.putString(appContext, "BASE_KEY", Base64.encodeToString(arr, 2));

                SecureRandom random1 = new SecureRandom();
                byte[] arr1 = new byte[32];
                random1.nextBytes(arr1);
                PreferenceStore.putString(appContext, "VECTOR", Base64.encodeToString(arr1, 2));

            } catch (Exception e) {

                // The failure is only logged, so the payload is still built with whatever key
                // fields were set before it.
                AppLogger.log(e.getMessage(), e);
            }
        }


        try {
            // If the Wi-Fi service or its connection info can't be read, the exception is logged
            // and the MAC field stays unset.
            WifiInfo wifiInfo = ((WifiManager) appContext.getSystemService("wifi")).getConnectionInfo();
            if (wifiInfo.getMacAddress() != null) {
                hm.setWifi_mac(wifiInfo.getMacAddress());
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // Both IMEI fields carry the fixed value NP; no IMEI is read.
        hm.setImei1("NP");
        hm.setImei2("NP");
        hm.setDevice_id(AppInfo.getDeviceId(appContext));
        this.initPayload = new Gson().toJson(hm);
        try {
            // The JSONObject round trip makes initPayload exactly the string hashed below; if
            // parsing fails, the Gson string is hashed instead and initJson keeps its previous
            // value, null on the first call.
            this.initJson = new JSONObject(this.initPayload);
            this.initPayload = this.initJson.toString();
        } catch (JSONException e2) {
            AppLogger.log(e2.getMessage(), e2);
        }
        // The key for this hash comes from link.linkTo('H'), the same string that later becomes
        // keyTag.
        String k2 = CryptoUtils.hmacSha256Base64(this.initPayload, link.linkTo('H'));
        AppLogger.log("HKEYINIT", null);

        String hkp = CryptoUtils.sha256HalfBase64(this.initPayload);
        this.handshakeKey = k2;
        // keyPrefix is the decimal code of the hash's first character: a hash that starts with 'A'
        // gives "65".
        this.keyPrefix = String.valueOf((int) hkp.charAt(0));
        String hss = link.linkTo('H');
        this.keyTag = hss;
        // keySuffix is the back half of keyTag: for length 8 it is the last 4 characters, and for
        // length 9 the last 5.
        this.keySuffix = hss.substring(hss.length() / 2);
        // Extra headers whose keys are derived from the characters of the payload hash
        if (hkp.charAt(0) % 2 == 0) {
            // char plus char plus int is integer arithmetic, so each key is a decimal sum: 'B'
            // (66) and 'C' (67) give 66+67+1 = "134". The hash must be long enough for the indexes
            // used, up to its fifth character.
            this.extraHeaders.put(String.valueOf(hkp.charAt(0) + hkp.charAt(1) + 1), UUID.randomUUID().toString());
        }
        if (hkp.charAt(0) % 3 == 0) {
            this.extraHeaders.put(String.valueOf(hkp.charAt(0) + hkp.charAt(2) + 2), UUID.randomUUID().toString());
        }
        if (hkp.charAt(0) % 5 == 0) {
            this.extraHeaders.put(String.valueOf(hkp.charAt(0) + hkp.charAt(3) + 3), UUID.randomUUID().toString());
        }
        if (hkp.charAt(0) % 7 == 0) {
            this.extraHeaders.put(String.valueOf(hkp.charAt(0) + hkp.charAt(4) + 4), UUID.randomUUID().toString());
        }
        // This branch and the first are mutually exclusive, so each call adds at least one header;
        // an odd code such as 105 adds four (%3, %5, %7 and this one). Equal sums overwrite
        // earlier entries.
        if (hkp.charAt(0) % 2 != 0) {
            this.extraHeaders.put(String.valueOf(hkp.charAt(0) + hkp.charAt(1) + 2), UUID.randomUUID().toString());
        }
    }

    /**
     * If deviceid is still, or becomes, exactly "0", a Base64 random UUID is returned; otherwise
     * the value from encryptToBase64 is returned, or "0" when any step in the try threw.
     */
    public final String computeSecret(Context context, String baseKey) {
        String deviceid = "0";
        String ad;
        try {
            deviceid = link.linkTo('R');
            deviceid = AppInfo.getDeviceId(context);
            ad = StringUtil.encryptToBase64(deviceid, link.linkTo('Y'), baseKey);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            ad = "0";
        }
        return deviceid.equals("0") ? new String(Base64.encode(UUID.randomUUID().toString().getBytes(), 0), StandardCharsets.UTF_8) : ad;
    }

    public String getInitPayload() {
        return this.initPayload;
    }

    public JSONObject getInitJson() {
        return this.initJson;
    }

    public Map<String, String> getExtraHeaders() {
        return this.extraHeaders;
    }

    /**
     * Copies the given pair and the trimmed LAST_BASE_KEY and LAST_VECTOR values into the current
     * preference slots as they stand.
     */
    public final void saveKeyPair(String pubKey, String priKey) {
        String base = PreferenceStore.getString(appContext, "LAST_BASE_KEY").trim();
        String vector = PreferenceStore.getString(appContext, "LAST_VECTOR").trim();
        PreferenceStore.putString(appContext, "MY_PUB_KEY", pubKey);
        PreferenceStore.putString(appContext, "MY_PRI_KEY", priKey);
        PreferenceStore.putString(appContext, "BASE_KEY", base);
        PreferenceStore.putString(appContext, "VECTOR", vector);
    }
}
