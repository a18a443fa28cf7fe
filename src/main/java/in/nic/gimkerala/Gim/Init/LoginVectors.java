/*
 * Builds JSON request bodies that describe this app install and, for login, derives a signature
 * and a key map from the body. Two static helpers return standalone payloads for an update check
 * and a token refresh. An instance is filled through the setters, and then generateLoginVector
 * serializes the registration fields plus device info. It signs that text with an HMAC that takes
 * a Base64 salt, and derives key and v5Keys from a hash of the same text. getVector, getKey,
 * getV5Keys and getjSonBody hold meaningful results only after that call.
 */
package in.nic.gimkerala.Gim.Init;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.core.AppInfo;
import app.core.AppLogger;
import app.core.CryptoUtils;
import app.core.UserSession;

import org.json.JSONObject;

public class LoginVectors {
        private String regType = "";
        private String email = "";
        private String mobileCountryCode = "";
        private String mobile = "";
        private String aAdhar = "";
        /**
         * Not read by generateLoginVector, which takes the app version and device id from AppInfo
         * instead.
         */
        private String app_version;
        private String device_id;
        private String vector = "";
        private String key;
        private String body = "";
        private JSONObject jSonBody;
        public Context context;

        public LoginVectors(Context context) {
            this.context = context;
        }

        /**
         * Any failure while filling the object is logged, and the partly filled object is returned
         * rather than thrown.
         */
        public static JSONObject getUpdateCheckVector(Context context) {
            JSONObject json = new JSONObject();
            try {
                json.put("app_version", AppInfo.getAppVersion(context));
                json.put("device_id", AppInfo.getDeviceId(context));
                json.put("os", "Android");
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            return json;
        }

        public static String getRefreshVector(Context context) {
            JSONObject json = new JSONObject();
            try {
                json.put("app_version", AppInfo.getAppVersion(context));
                json.put("device_id", AppInfo.getDeviceId(context));
                String accessToken = UserSession.getAccessToken();
                // The token is added only when it is non-empty. If getAccessToken throws or
                // returns null, the catch below logs it, and the string still carries app_version
                // and device_id.
                if (!accessToken.isEmpty()) json.put("access_token", accessToken);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            return json.toString();
        }

        /**
         * saltBytes must not be null, because its length is logged before use.
         */
        public void generateLoginVector(byte[] saltBytes) {
            JSONObject json = new JSONObject();
            try {
                json.put("reg_type", getRegType());
                json.put("email", getEmail());
                json.put("mobile_country_code", getMobileCountryCode());
                json.put("mobile", getMobile());
                json.put("aadhaar", getaAdhar());

                JSONObject device_info = new JSONObject();
                device_info.put("app_version", AppInfo.getAppVersion(context));
                device_info.put("device_id", AppInfo.getDeviceId(context));
                json.put("device_info", device_info);

                jSonBody = json;
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }

            AppLogger.log("JSON" + getjSonBody().toString() + "----", null);

            // The signature and hash are computed over this exact string, so adding or changing
            // any put above changes vector, key and v5Keys.
            body = json.toString();
            AppLogger.log("NO OF BYTES : " + saltBytes.length, null);
            // NO_WRAP keeps the Base64 salt on one line with no trailing newline before it is
            // passed to the HMAC.
            String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);

            // ── Generate vector & v5 keys using CryptoUtils ──
            String vector = CryptoUtils.hmacSha256Base64(body, salt);
            String hash = CryptoUtils.sha256HalfBase64(body);
            this.vector = vector;
            // key is the decimal code of the hash's first character; for example, a first
            // character 'A' (65) gives "65".
            key = String.valueOf((int) hash.charAt(0));

            AppLogger.log("key : " + key, null);

            // Each map key is the sum of two character codes plus a small offset, written as a
            // decimal string. With first character 'A' (65) and fourth character 'B' (66), the %5
            // branch stores under "134". Exactly one of the even and odd branches always runs, so
            // every call adds at least one random UUID value, and a repeated key overwrites the
            // earlier entry. The hash needs at least two characters, and five when its first code
            // is divisible by 7.
            if (hash.charAt(0) % 2 == 0)
                v5Keys.put(String.valueOf(hash.charAt(0) + hash.charAt(1) + 1), UUID.randomUUID().toString());
            if (hash.charAt(0) % 3 == 0)
                v5Keys.put(String.valueOf(hash.charAt(0) + hash.charAt(2) + 2), UUID.randomUUID().toString());
            if (hash.charAt(0) % 5 == 0)
                v5Keys.put(String.valueOf(hash.charAt(0) + hash.charAt(3) + 3), UUID.randomUUID().toString());
            if (hash.charAt(0) % 7 == 0)
                v5Keys.put(String.valueOf(hash.charAt(0) + hash.charAt(4) + 4), UUID.randomUUID().toString());
            if (!(hash.charAt(0) % 2 == 0))
                v5Keys.put(String.valueOf(hash.charAt(0) + hash.charAt(1) + 2), UUID.randomUUID().toString());
        }

        public String getRegType() {
            return regType;
        }
        public void setRegType(String type) {
            this.regType = type;
        }

        public String getApp_version() {
            return app_version;
        }
        public void setApp_version(String app_version) {
            this.app_version = app_version;
        }

        public String getDevice_id() {
            return device_id;
        }
        public void setDevice_id(String device_id) {
            this.device_id = device_id;
        }

        public String getEmail() {
            return email;
        }
        public void setEmail(String email) {
            this.email = email;
        }

        public String getMobileCountryCode() {
            return mobileCountryCode;
        }
        public void setMobileCountryCode(String mobileCountryCode) {
            this.mobileCountryCode = mobileCountryCode;
        }

        public String getMobile() {
            return mobile;
        }
        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getVector() {
            return vector;
        }
        public void setVector(String hash) {
            this.vector = hash;
        }

        public JSONObject getjSonBody() {
            return jSonBody;
        }

        public String getKey() {
            return key;
        }

        public String getaAdhar() {
            return aAdhar;
        }
        public void setaAdhar(String aAdhar) {
            this.aAdhar = aAdhar;
        }

        public Map<String, String> v5Keys = new HashMap<String, String>();
        public Map<String, String> getV5Keys() {
            return v5Keys;
        }
    }
