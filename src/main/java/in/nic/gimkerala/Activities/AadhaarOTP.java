/*
 * Carries out the second step of linking: it requests an OTP for the encrypted Aadhaar/VID, then
 * submits the OTP the user types. UpdateAadhaarTask runs on creation and fills otpId,
 * otpVerifyUrl, resendAttemptsLeft and otpInfo, and only its "OK" result enables the OTP field.
 * VerifyOtpTask posts the encrypted OTP and consent with that otpId to otpVerifyUrl; on success it
 * saves the returned profile, refreshes the token and closes the screen. Any other result goes to
 * showAlertDialog. That dialog's OK button closes the screen unless the message is "OTP
 * verification failed" and failedAttempts is still below 3.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.util.concurrent.TimeUnit;

import app.core.BaseActivity;
import app.core.SessionManager;
import okhttp3.RequestBody;
import app.core.EncryptedPayload;
import app.core.DataResetHelper;
import okhttp3.Response;
import app.core.PreferenceStore;
import app.core.DefaultRequestOptions;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.PreferenceStore2;

import org.json.JSONObject;

public class AadhaarOTP extends BaseActivity {
    public TextInputEditText otpEditText;
    public Button submitButton;

    /**
     * otpId, otpVerifyUrl, resendAttemptsLeft and otpInfo are written by UpdateAadhaarTask off the
     * UI thread and read later by VerifyOtpTask and onPostExecute; encVal, consent and pubKey come
     * from the starting intent.
     */
    public String resendAttemptsLeft, otpVerifyUrl = "", encVal, otpId = "", otpInfo, consent = "", pubKey = "";
    /**
     * Counts VerifyOtpTask calls that got a 2xx reply; showAlertDialog reads it to decide whether
     * a failed OTP may be retried.
     */
    public int failedAttempts = 0;

    /**
     * Static entry point the inner tasks use to reach the dialog on the given activity.
     */
    public static void showError(AadhaarOTP downloadTask, String msg) {
        downloadTask.showAlertDialog(msg);
    }

    public static void applyTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Any exception while building or showing the dialog is swallowed, so in that case no alert
     * appears and the screen stays open.
     */
    public final void showAlertDialog(final String message) {

        try {
            final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(AadhaarOTP.this).create();
            alertDialog.setTitle("Link Aadhaar");
            alertDialog.setMessage(message);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only this exact message keeps the screen for another try; after the third
                    // 2xx verify reply failedAttempts is 3, so OK closes the screen.
                    if (message.equals("OTP verification failed") && failedAttempts < 3) {

                        return;
                    }
                    AadhaarOTP.this.finish();

                }
            });
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() does not stop onCreate, so the OTP request below is still sent before the
        // activity closes.
        if (PreferenceStore2.getBoolean("GIM_PROFILE_AADHAAR_LINKED", false, getApplicationContext())) {
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_otp_aadhaar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        getActionBarHelper().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);

        otpEditText = findViewById(R.id.otp);
        // Stays disabled until UpdateAadhaarTask returns "OK", so no OTP can be typed before an
        // otp_id exists.
        otpEditText.setEnabled(false);
        submitButton = findViewById(R.id.submit_otp);
        Intent intent = getIntent();
        encVal = intent.getStringExtra("EncVal");
        consent = intent.getStringExtra("Consent");
        pubKey = intent.getStringExtra("pubKey");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Encrypts the typed OTP and the consent flag separately with the forwarded key
                // and trims each; they arrive in VerifyOtpTask as strings[0] and strings[1], and
                // every click starts a new task.
                new VerifyOtpTask().execute(EncryptedPayload.encrypt(pubKey, otpEditText.getText().toString()).trim(), EncryptedPayload.encrypt(pubKey, consent).trim());
            }
        });

        // Requests the OTP as soon as the screen is built, using the encrypted value from
        // AadhaarActivity.
        new UpdateAadhaarTask().execute(encVal);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * POSTs the encrypted value to the "update-reg-id" URL and returns "OK" only when the reply
     * carries all four OTP fields; any other string is shown as an error.
     */
    public class UpdateAadhaarTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... strings) {

            try {

                JSONObject obj = new JSONObject();
                obj.put("aadhaar", strings[0]);
                obj.put("reg_type", "A");
                obj.put("email", "");
                // Email, mobile and its country code are sent empty. reg_type "A" goes with the
                // aadhaar field.
                obj.put("mobile_country_code", "");
                obj.put("mobile", "");
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        obj.toString());
                // With a single argument and no format specifiers, String.format returns the
                // stored URL unchanged.
                String url = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "update-reg-id"));
                OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
                Response response = client.newCall(
                        new Request.Builder()
                                .url(url)
                                .header("Authorization", "Bearer " + UserSession.getToken())
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .post(body)
                                .build()).execute();

                if (response.isSuccessful()) {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    response.close();

                    // get(...).toString() accepts numeric or string JSON values; a missing
                    // otp_info makes getString throw, which the outer catch turns into "Error".
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {
                        if (jsonObject.has("data")) {
                            otpId = jsonObject.getJSONObject("data").get("otp_id").toString();
                            resendAttemptsLeft = jsonObject.getJSONObject("data").get("resend_attempts_left").toString();
                            otpVerifyUrl = jsonObject.getJSONObject("data").get("otp_verify_url").toString();
                            otpInfo = jsonObject.getJSONObject("data").getString("otp_info");
                            return "OK";
                        }
                    } else if (jsonObject.has("message")) {
                        return jsonObject.getString("message");
                    }
                    // A success reply without data reaches here, and onPostExecute treats this
                    // text like any other error message.
                    return "key synced";

                }
                // Stays "failed" when a non-2xx body is not JSON or has no message.
                String msg = "failed";
                try {
                    String res = response.body().string();
                    JSONObject jsonObjectError = new JSONObject(res);
                    AppLogger.log("API Call " + res, null);
                    // AUTH003 forces a token refresh before the error is returned, so a later
                    // request can use the new token.
                    if (jsonObjectError.has("code") && jsonObjectError.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                    if (jsonObjectError.has("message"))
                        msg = jsonObjectError.getString("message");
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                return msg;
            } catch (Exception e) {
                AppLogger.log("Aadhaar updatae:" + e, e);
            }
            return "Error";
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            AppLogger.log("AAUP:onProgressUpdate", null);

        }

        @Override
        public void onPostExecute(String response) {
            // Only the exact string "OK" enables input; otp_info, when present, is shown as helper
            // text under the field.
            if (response.equals("OK")) {
                otpEditText.setEnabled(true);
                if (otpInfo != null) {
                    TextInputLayout otpTextInputLayout = findViewById(R.id.otpTextInputLayout);
                    otpTextInputLayout.setHelperText(otpInfo);
                }
            } else {
                // Any other result, including "Error", goes to the dialog, whose OK closes the
                // screen.
                showError(AadhaarOTP.this, response);
            }
            AppLogger.log("AAUP:Post- execute", null);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLogger.log("AAUP:Pre- execute", null);
        }

    }

    /**
     * Sends the OTP, consent and otp_id to the verify URL taken from the previous reply, not from
     * preferences.
     */
    public class VerifyOtpTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... strings) {

            try {

                JSONObject obj = new JSONObject();
                obj.put("otp", strings[0]);
                obj.put("consent", strings[1]);
                obj.put("otp_id", otpId);
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        obj.toString());
                // An empty otpVerifyUrl makes the request builder throw, which the outer catch
                // turns into "Error".
                String url = otpVerifyUrl;
                OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
                Response response = client.newCall(
                        new Request.Builder()
                                .url(url)
                                .header("Authorization", "Bearer " + UserSession.getToken())
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .post(body)
                                .build()).execute();

                if (response.isSuccessful()) {
                    // Counted before the body is parsed, so a 2xx reply with a failure status
                    // still uses up an attempt.
                    failedAttempts += 1;
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    response.close();

                    // Saving the profile and forcing a token refresh both happen on the worker
                    // thread before "OK" is returned.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {
                        if (jsonObject.has("data")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            DataResetHelper.saveProfile(data);
                            SessionManager.refreshTokenIfExpired(true);
                            return "OK";
                        }
                    } else if (jsonObject.has("message")) {
                        // A server message such as "OTP verification failed" is passed to the
                        // dialog, where it decides whether the screen stays open.
                        return jsonObject.getString("message");
                    }
                    return "Something went wrong";

                }
                String msg = "failed";
                try {
                    String res = response.body().string();
                    JSONObject jsonObjectError = new JSONObject(res);
                    AppLogger.log("API Call " + res, null);
                    if (jsonObjectError.has("code") && jsonObjectError.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                    if (jsonObjectError.has("message"))
                        msg = jsonObjectError.getString("message");
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                // Non-2xx replies do not change failedAttempts, so they do not count toward the
                // retry limit.
                return msg;
            } catch (Exception e) {
                AppLogger.log("Aadhaar update:" + e, e);
            }
            return "Error";
        }


        @Override
        public void onProgressUpdate(String... values) {

            super.onProgressUpdate(values);
            AppLogger.log("AAUP:onProgressUpdate", null);

        }


        @Override
        public void onPostExecute(String response) {
            // A successful link closes the screen without any dialog.
            if (response.equals("OK")) {
                finish();
            } else {
                showError(AadhaarOTP.this, response);
            }

            AppLogger.log("AAUP:Pre- execute", null);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLogger.log("AAUP:Pre- execute", null);
        }

    }
}
