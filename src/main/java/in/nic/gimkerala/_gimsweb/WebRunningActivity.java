/*
 * Shows a screen for an active web session and ends that session when asked. webExit runs logout,
 * which marks the web service unavailable in preferences. logout then posts the stored session id
 * and logout token as JSON to the stored logout URL through a process-wide Volley queue. Both the
 * response and the error callback end in clearWebSession, which stops the web service, blanks the
 * stored session keys and closes the activity. Until the server answers or the ten-second timeout
 * fires, the screen stays open. skip closes the screen and leaves the session untouched.
 */
package in.nic.gimkerala._gimsweb;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.SandesHomeActivity;
import app.core.AppLogger;
import app.core.PreferenceStore2;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRunningActivity extends SandesHomeActivity {
    /**
     * Created once when the class is first loaded, from the application context rather than an
     * activity. It outlives each activity instance and is shared by every user of this static
     * field.
     */
    public static RequestQueue volleyRequestQueue =
            Volley.newRequestQueue(GIMApplication.getAppContext());
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_running);
        Toolbar toolbars = findViewById(R.id.toolbar);
        setToolbar(toolbars);

    }

    /**
     * Click handler that only closes the screen; the stored web session keys stay as they are.
     */
    public void skip(View view) {
        finish();
    }

    public void webExit(View view) {
        logout();
    }


    /**
     * Sends the request asynchronously and returns at once; the activity is finished later from a
     * callback, not here.
     */
    public void logout() {
        // Set before the request is built, so the flag reads false even when the request is never
        // sent or the server call fails.
        PreferenceStore2.putBoolean("WEB_WS_AVAILABLE", false, getApplicationContext());

        try {

            String lUrl = PreferenceStore2.getString("WEB_LOGOUT_URL", "",
                    getApplicationContext());

            AppLogger.logError("WEB_LOGOUT_URL "+lUrl,null);
            Map<String, String> params = new HashMap<>();
            // "-" is sent as a placeholder when no session id or logout token was stored.
            params.put("wsid", PreferenceStore2.getString("WEB_SESSION_ID", "-",
                    getApplicationContext()));
            params.put("logout_token", PreferenceStore2.getString("WEB_LOGOUT_TOKEN", "-",
                    getApplicationContext()));
            params.put("from", "APP");
            AppLogger.logError("WEB_LOGOUT_URL "+params.toString(),null);
            // The params map becomes the JSON body, for example
            // {"wsid":"<id>","logout_token":"<token>","from":"APP"}.
            final JsonObjectRequest loginReq = new JsonObjectRequest
                    (
                            Request.Method.POST,
                            lUrl,
                            new JSONObject(params),
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.has("status")) {
                                            if (!response.getString("status").equals("error")) {
                                                if (response.getString("status").
                                                        equals("success")) {
                                                    if(response.has("data")){


                                                    }

                                                }
                                            }
                                        }

                                        // Runs for any parsed response whatever its status, so a
                                        // reply reporting an error still clears the local session.
                                        clearWebSession();

                                    } catch (JSONException je) {
                                        // A JSON read failure also clears the session, so no reply
                                        // leaves the local session in place.
                                        clearWebSession();
                                        AppLogger.logError(je.getLocalizedMessage(), je);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError err) {
                                    String errMsg = "";
                                    // networkResponse is null when no HTTP response arrived, as on
                                    // a timeout or a lost connection. The catch then leaves errMsg
                                    // empty, and logging and clearing still go ahead.
                                    try {
                                        errMsg = new String(err.networkResponse.data, StandardCharsets.UTF_8);
                                    } catch (Exception e) {
                                        AppLogger.logError(e.getMessage(), e);
                                    }
                                    AppLogger.logError("Logout web api "+errMsg, err);
                                    clearWebSession();
                                }
                            }
                    ) {
                        // Overrides the headers to declare a UTF-8 JSON body.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Content-Type", "application/json; charset=utf-8");
                            return params;
                        }
                    };
            // Uses a 10000 ms socket timeout and 0 retries, so the request is tried once. The 2.5
            // backoff multiplier has no effect when there are no retries.
            RetryPolicy policy = new DefaultRetryPolicy(
                    10000,
                    0,
                    2500.0F);
            // The tag lets holders of the queue cancel these requests with cancelAll("Volley").
            loginReq.setTag("Volley");
            loginReq.setRetryPolicy(policy);
            volleyRequestQueue.add(loginReq);
        } catch (Exception e) {
            AppLogger.logError(e.getLocalizedMessage(), e);
        }


    }
    /**
     * stopWebService comes from the parent class. The keys are overwritten with empty strings
     * rather than removed. WEB_READY is set false before finish closes the activity, so a second
     * call only repeats the same writes.
     */
    public void clearWebSession() {
        stopWebService();
        PreferenceStore2.putString("WEB_SESSION_ID", "", getApplicationContext());
        PreferenceStore2.putString("WEB_SESSION_SECRET", "", getApplicationContext());
        PreferenceStore2.putString("WEB_SESSION_QR_SECRET", "", getApplicationContext());
        PreferenceStore2.putString("WEB_SESSION_COOKIE", "", getApplicationContext());
        PreferenceStore2.putString("WEB_SESSION_TIME", "", getApplicationContext());
        PreferenceStore2.putString("WEB_LOGOUT_URL", "", getApplicationContext());
        PreferenceStore2.putString("WEB_WS_URL", "", getApplicationContext());
        PreferenceStore2.putString("WEB_LOGOUT_TOKEN", "", getApplicationContext());
        PreferenceStore2.putBoolean("WEB_READY", false, getApplicationContext());
        finish();
    }
}
