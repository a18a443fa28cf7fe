/*
 * Signs the user out. logoutWithApi posts a logout request to the server on a background AsyncTask
 * and disconnects XMPP, then on the UI thread clears the local session and opens WelcomeActivity1.
 * logout does the local part alone: it cancels notification 1000, calls PreferenceStore2.logout,
 * starts the welcome screen with FLAG_ACTIVITY_CLEAR_TOP and finishes a MainActivity caller. When
 * the LOGGED_IN preference is false, logoutWithApi skips the server call and only opens the
 * welcome screen.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionCleaner {
    public static void logoutAndRedirect(Context context) {
        logout(context);
    }

    public static void logoutWithApi(Context context) {
        BaseDialogFragment progressDialogFragment = new ProgressDialogFragment();
        if (context instanceof SandesHomeActivity) {

            // The progress dialog is shown only when the caller is a SandesHomeActivity; other
            // contexts get none.
            progressDialogFragment.showDialog(((SandesHomeActivity) context).getDialogFragmentManager(), "Please wait...");
        }
        // Without a login there is no session to end on the server, so the method redirects and
        // returns before it reads the logout URL.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, GIMApplication.getAppContext())) {
            Intent i = new Intent(context, WelcomeActivity1.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
            return;
        }

        String APILOGOUTURL = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "auth-logout"));

        AppLogger.log("LOGOUT: Executing LogoutTask", null);

        // The network call must not run on the main thread, so it goes through the AsyncTask, and
        // the local logout follows in onPostExecute.
        new LogoutTask(context).execute(APILOGOUTURL);
    }

    public static void logout(Context context) {
        try {
            AppLogger.log("LOGOUT: Executing 141", null);

            NotificationHelper.cancelNotification(GIMApplication.getAppContext(), 1000);

            PreferenceStore2.logout(GIMApplication.getAppContext( ), false, "Manual logout");
            AppLogger.log("LOGOUT: Executing 145", null);


            AppLogger.log("LOGOUT: Executing 150", null);
            Intent i = new Intent(GIMApplication.getAppContext( ), WelcomeActivity1.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

            // Finish the current activity if it is MainActivity
            if (context instanceof MainActivity) {
                ((MainActivity) context).finish();

            }
        } catch (Exception e) {
            // Any failure in the local logout is logged and swallowed, so the caller never sees an
            // exception.
            AppLogger.log(e.getMessage(), e);
        }
    }

    // Static AsyncTask class
    public static class LogoutTask extends AsyncTask<String, String, String> {

        /**
         * Held weakly so that a pending task does not keep a finished activity in memory;
         * onPostExecute checks it for null.
         */
        public WeakReference<Context> contextRef;


        public LogoutTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public String doInBackground(String... params) {
            String result = "Success";

            try {

                AppLogger.log("Logout - Calling API", null);

                // The body carries app version, device id and refresh token, while the access
                // token goes in the Authorization header.
                JSONObject logoutReq = new JSONObject();
                logoutReq.put("app_version", AppInfo.getAppVersion(GIMApplication.getAppContext()));
                logoutReq.put("device_id", AppInfo.getDeviceId(GIMApplication.getAppContext()));
                logoutReq.put("refresh_token", UserSession.getRefreshToken());

                // A new client is built for each call, with 10-second connect and read timeouts
                // and a 30-second write timeout.
                OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create())
                        .connectTimeout(10L, TimeUnit.SECONDS) // Override connect timeout
                        .readTimeout(10L, TimeUnit.SECONDS)  // Override read timeout
                        .writeTimeout(30L, TimeUnit.SECONDS)  // Override write timeout
                        .build();


// Build request body
                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        logoutReq.toString()
                );

// Build request
                Request request = new Request.Builder()
                        .url(params[0])
                        .header("Authorization", "Bearer " + UserSession.getAccessToken())
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .post(body)
                        .build();

// Execute the request
                Response response = client.newCall(request).execute();


                // A non-2xx reply closes the response and returns Failed at once, skipping the
                // XMPP disconnect below; onPostExecute still runs the local logout either way.
                if (response.isSuccessful()) {
                    AppLogger.log("Logout - API Status " + response.body().string(), null);
                } else {
                    response.close();
                    return "Failed";
                }

            } catch (IOException e) {
                // Exceptions here are only logged, so result stays Success and the task goes on to
                // disconnect XMPP.
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }

            AppLogger.log("Logout - Disconnection XMPP ", null);

            // Kept in its own try so a disconnect failure cannot stop the task from returning its
            // result.
            try {
                GIMXMPPConnection.disconnectManually();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }

            AppLogger.log("Logout - DISCONNECTED XMPP ", null);

            return result;
        }

        @Override
        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(String result) {
            // Handle the result on the UI thread

            AppLogger.log("LOGOUT: Executing LogoutTask PostExecute", null);

            // The result string is not consulted, so the local session is cleared whatever the
            // server answered.
            Context context = contextRef.get();
            if (context != null) {
                AppLogger.log("LOGOUT: Executing LogoutTask Logout(context)", null);

                logoutAndRedirect(context);

            } else {

                // When the original context was collected, the welcome screen starts from the
                // application context and the local logout steps are not run.
                Intent i = new Intent(GIMApplication.getAppContext(), WelcomeActivity1.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                GIMApplication.getAppContext().startActivity(i);
                AppLogger.log("LOGOUT: Executing LouginActivity Start)", null);

            }
        }
    }

}
