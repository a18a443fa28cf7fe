/*
 * Keeps the stored JWT access token fresh. refreshTokenIfExpired returns early unless the user is
 * logged in and either force is set or enough time has passed since the stored access time, then
 * calls refreshAccessToken. That method throttles attempts through the shared lastRefreshTime and
 * posts the refresh payload to the stored "auth-refresh" URL. On success it saves the new tokens
 * and timestamp to preferences and broadcasts a refresh intent.
 */
package app.core;

import android.content.Intent;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Init.LoginVectors;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionManager {
    public static long lastRefreshTime;

    static {
        Volley.newRequestQueue(GIMApplication.getAppContext(), new HurlStack(null, TlsSocketFactory.getSocketFactory()));
    }

    public static void refreshTokenIfExpired(boolean force) {
        boolean isLoggedIn = PreferenceStore2.getBoolean("LOGGED_IN", false, GIMApplication.getAppContext());
        if (!isLoggedIn) return;

        if (!force) {
            long lastTime = PreferenceStore2.getLong("JWT_ACCESS_TIME", 0L, GIMApplication.getAppContext());
            // A missing JWT_ACCESS_TIME defaults to 0, so the elapsed time passed in is the whole
            // current epoch time in milliseconds.
            if(MessageTypeHelper.convertMillis((System.currentTimeMillis() - lastTime)) < 42L) {
                return;
            }
        }

        boolean result = refreshAccessToken();
        AppLogger.log("Token" + result, null);
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time, and one that waited then
     * meets the 30-second check below with the time the previous caller just set.
     */
    public static synchronized boolean refreshAccessToken() {
        if ((System.currentTimeMillis() - lastRefreshTime) < 30000L) {
            return false;
        }
        // The timestamp is taken before the request, so a failed or thrown attempt at time t also
        // makes every call before t + 30000 ms return false.
        lastRefreshTime = System.currentTimeMillis();
        try {
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    LoginVectors.getRefreshVector(GIMApplication.getAppContext()));

            long timeout = 5;
            String baseUrl = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "auth-refresh"));
            OkHttpClient.Builder builder = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create());
            // A new client is built for each attempt, with certificate pinning and 5-second
            // connect, read and write timeouts.
            OkHttpClient client = builder.connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS).build();

            Request request = new Request.Builder()
                    .url(baseUrl)
                    .header("Authorization", "Bearer " + UserSession.getToken())
                    .header("Content-Type", "application/json; charset=utf-8")
                    .post(body).build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseData = response.body().string();
                JSONObject jsb = new JSONObject(responseData);
                response.close();
                // Success needs status equal to "success" ignoring case and a data object; a
                // missing token or refresh_token field throws JSONException, which the catch below
                // turns into false.
                if (jsb.has("status") && jsb.getString("status").equalsIgnoreCase("success")) {
                    if (jsb.has("data")) {
                        String accessToken = jsb.getJSONObject("data").getString("token");
                        PreferenceStore2.putLong("JWT_ACCESS_TIME", System.currentTimeMillis(), GIMApplication.getAppContext());
                        PreferenceStore.putString(GIMApplication.getAppContext(), "JWT_ACCESS", accessToken);
                        AppLogger.log("Access Token Refreshed.", null);
                        String refreshToken = jsb.getJSONObject("data").getString("refresh_token");
                        // An empty refresh_token leaves the previously stored refresh token in
                        // place.
                        if(!refreshToken.isEmpty()) {
                            PreferenceStore.putString(GIMApplication.getAppContext(), "JWT_REFRESH", refreshToken);
                        }

                        Intent refreshIntent = new Intent("in.nic.gimkerala.REFRESH_GROUP_TAB");
                        // Limits delivery to receivers in this app's own package, and the
                        // permission argument narrows it further to receivers holding that
                        // permission.
                        refreshIntent.setPackage(GIMApplication.getAppContext().getPackageName());
                        GIMApplication.getAppContext().sendBroadcast(refreshIntent, "in.nic.gimkerala.GIMPERMISSION");
                        return true;
                    } else {
                        AppLogger.log("Invitation failed " + response.body().string(), null);
                        return false;
                    }
                } else {
                    AppLogger.log("Invitation failed " + response.body().string(), null);
                    return false;
                }
            } else {
                AppLogger.log("Refresh token failed ", null);
                return false;
            }
        } catch (Exception e) {
            AppLogger.log("Refresh token failed " + e.getLocalizedMessage(), e);
            return false;
        }
    }
}
