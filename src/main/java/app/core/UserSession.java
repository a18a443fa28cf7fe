package app.core;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The signed-in user's tokens, identity and keys, read from the login data stored in "PREF_GIM"
 * (WelcomeActivity2.handleLoginSuccess, DataResetHelper.saveProfile, SessionManager).
 */
public final class UserSession {

    private static volatile String activeChatJid = "";

    private UserSession() {
    }

    private static String pref(String key) {
        Context ctx = GIMApplication.getAppContext();
        String value = ctx.getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE).getString(key, "");
        return value == null ? "" : value.trim();
    }

    public static String getAccessToken() {
        return pref("JWT_ACCESS");
    }

    public static String getToken() {
        return getAccessToken();
    }

    public static String getAuthToken() {
        return getAccessToken();
    }

    /**
     * The bearer token header for an image on the API host that already receives the token (the
     * profile-sync endpoint's host); no header for an address on any other host.
     */
    public static Headers authHeadersFor(String url) {
        String apiHost = Uri.parse(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "profile-sync")).getHost();
        if (apiHost == null || !apiHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
            return Headers.DEFAULT;
        }
        return new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + getToken()).build();
    }

    public static String getRefreshToken() {
        return pref("JWT_REFRESH");
    }

    /** The bare JID of the account, as stored at login. */
    public static String getUserJid() {
        return pref("xmpp_jid").toLowerCase();
    }

    public static String getJid() {
        return getUserJid();
    }

    public static String getUserId() {
        return getUserJid();
    }

    public static String getCurrentJid() {
        return getUserJid();
    }

    /** The local part of the account's JID. */
    public static String getUserName() {
        String jid = getUserJid();
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    public static String getUsername() {
        return getUserName();
    }

    public static String getCurrentUserName() {
        return getUserName();
    }

    public static String getName() {
        return pref("GIM_PROFILE_NAME");
    }

    public static String getDisplayName() {
        return getName();
    }

    public static String getAuthorName() {
        return getName();
    }

    public static String getDesignation() {
        return pref("GIM_PROFILE_DESIGNATION");
    }

    public static String getEmail() {
        return pref("GIM_PROFILE_EMAIL");
    }

    public static String getEmailId() {
        return getEmail();
    }

    public static String getUserEmail() {
        return getEmail();
    }

    public static String getPhoneNumber() {
        return pref("GIM_PROFILE_MOBILE");
    }

    public static String getPhone() {
        return getPhoneNumber();
    }

    /** The backup key from the login credential; the local databases are keyed with it. */
    public static String getSessionKey() {
        return pref("BACKUP_KEY");
    }

    public static String getDatabaseKey() {
        return getSessionKey();
    }

    /** The "permission" claim of the access token (a bit set), 0 when absent. */
    public static long getFeatureFlags() {
        try {
            String[] parts = getAccessToken().split("\\.");
            if (parts.length < 2) {
                return 0L;
            }
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            return Long.parseLong(claims.optString("permission", "0").trim());
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return 0L;
        }
    }

    /** The JID of the chat open on screen, "" when none is. */
    public static String getActiveChatJid() {
        return activeChatJid;
    }

    public static void setActiveJid(String jid) {
        activeChatJid = jid == null ? "" : jid;
    }

    public static void setCurrentJid(String jid) {
        setActiveJid(jid);
    }

    /** Forgets the in-memory state; the stored login data is cleared by the callers. */
    public static void clear() {
        activeChatJid = "";
    }

    public static void logout() {
        clear();
    }

    public static void clearSession() {
        clear();
    }
}
