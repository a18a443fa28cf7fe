/*
 * Runs the screen where a signed-in user changes their registered email or mobile number,
 * confirmed by a one-time password. The "TYPE" extra picks email or mobile mode, and a tap then
 * runs RequestOtpTask, which posts the new value through updateRegistration. A successful reply
 * stores the verify URL, OTP id, expiry and resend count in fields, and showOtpPage then reveals
 * the OTP form and starts OtpCountdownTimer. The next button runs VerifyOtpTask, which sends those
 * stored values with the typed code to verifyOtp; on success it saves the returned profile and
 * opens MyProfileActivity. Both network calls share the fields infoMessage and errorMessage to
 * carry server text back to the UI thread.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import app.core.UserSession;
import app.core.BaseActivity;
import app.core.PreferenceStore2;
import app.core.DefaultRequestOptions;
import app.core.CountryCodeDialogFragment;
import app.core.DataResetHelper;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import okhttp3.RequestBody;
import app.core.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the country-code dialog listener so the dialog can hand the chosen dial code back to
 * this screen.
 */
public class EditEmailMobileActivity extends BaseActivity implements CountryCodeDialogFragment.OnCountryCodeSelectedListener {
    public EditText emailInput;
    public EditText mobileInput;
    public EditText otpInput;
    public TextInputLayout otpInputLayout;
    public TextView otpCounter;
    public TextView nextButton;
    public TextView countryCodeView;
    public View otpLayout;
    public View emailLayout;
    public View phoneLayout;
    public ProgressBar progressBar;
    /**
     * Lifetime of the current OTP in seconds, taken from the server's "otp_expiry" and used to
     * size the countdown.
     */
    public int otpExpiry;
    /**
     * Where the OTP is verified; it is set only by a successful updateRegistration and stays null
     * until then.
     */
    public String otpVerifyUrl;
    /**
     * Taken from the server's "resend_attempts_left" and shown under the OTP field; zero switches
     * the label to its "no more" text.
     */
    public int resendAttemptsLeft;
    /**
     * Server or fixed text from verifyOtp that VerifyOtpTask shows in a toast for the OTP error
     * codes.
     */
    public String errorMessage;
    public String otpId;
    /**
     * Screen mode, "E" for email or "M" for mobile; onCreate replaces it with the intent extra,
     * and it is sent as "reg_type" in every update request.
     */
    public String type="E";
    /**
     * Server message from updateRegistration, shown as the OTP helper text on success or in a
     * toast on error.
     */
    public String infoMessage;
    /**
     * Holds the running countdown so showOtpPage can cancel it before starting a new one.
     */
    public OtpCountdownTimer countDownTimer = null;
    public CountryCodeDialogFragment countryCodeFragment;
    /**
     * Tints the window on API 21 and later: the window draws its own system-bar backgrounds, the
     * status bar is transparent, and the window background is the blue gradient, so the gradient
     * shows behind the status bar.
     */
    public static void applyGradientStatusBar(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_email_mobile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));


        applyGradientStatusBar(this);

        // A false or missing "LOGGED_IN" flag sends the user to WelcomeActivity1, and
        // finishAffinity closes the activities in this task.
        boolean loggedIn = PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext());
        if (!loggedIn) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(intent);
            finishAffinity();
        }
        nextButton =  findViewById(R.id.next);
        emailLayout = findViewById(R.id.email_layout);
        phoneLayout = findViewById(R.id.phone_layout);
        otpLayout = findViewById(R.id.otp_layout);
        progressBar = findViewById(R.id.progressbar);
        emailInput = findViewById(R.id.email);
        otpInput = findViewById(R.id.otp);
        mobileInput = findViewById(R.id.mobile);
        otpInputLayout = findViewById(R.id.otpTextInputLayout);
        otpCounter = findViewById(R.id.otpCounter);
        countryCodeView = findViewById(R.id.country_code);
        // The next button and all three sections start hidden, and only the mode's own input is
        // revealed below. A TYPE that is neither "E" nor "M" leaves every section hidden.
        nextButton.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        Intent intent = getIntent();
         type = intent.getStringExtra("TYPE");

        if(type.equals("E")) {
            emailLayout.setVisibility(View.VISIBLE);
        }else if(type.equals("M")) {
            phoneLayout.setVisibility(View.VISIBLE);
            // The country code view can be tapped only in mobile mode; the tap opens the dialog
            // set up at the end of this method.
            countryCodeView.setEnabled(true);
            countryCodeView.setClickable(true);
        }
        findViewById(R.id.update_email).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Task parameters are mode, first value and second value; for email the third is
                // unused and passed empty.
                new RequestOtpTask().execute("EM", emailInput.getText().toString(), "");
            }
        });
        findViewById(R.id.update_mobile).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For mobile, the dial code text goes in the second slot and the number in the
                // third, matching how RequestOtpTask unpacks them.
                new RequestOtpTask().execute("MOB",  countryCodeView.getText().toString(),  mobileInput.getText().toString());
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty OTP is caught here, so no request is sent. Otherwise the URL and id
                // stored by the last successful OTP request go with the typed code.
                if(otpInput.getText().toString().isEmpty()) {
                    SKToast.showToast(getApplicationContext(), "Please enter OTP", SKToast.POSITION.BOTTOM);
                }else {
                    new VerifyOtpTask().execute(otpVerifyUrl, otpId, otpInput.getText().toString());
                }
            }
        });
        // Resending repeats the request of the screen's mode: the email path for "E", the mobile
        // path otherwise.
        findViewById(R.id.resendOtp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (type.equals("E")) new RequestOtpTask().execute("EM", emailInput.getText().toString(), "");
                else new RequestOtpTask().execute("MOB",  countryCodeView.getText().toString(),  mobileInput.getText().toString());
            }
        });
        findViewById(R.id.country_code).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new dialog is created per tap and kept in the field so onCountryCodeSelected
                // can dismiss it after a choice.
                countryCodeFragment = new CountryCodeDialogFragment();
                countryCodeFragment.setStyle(0, R.style.DialogFragmentTheme);
                countryCodeFragment.show(getSupportFragmentManager(), "CountryCodeFragment");
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow does anything, closing the screen; every item is reported as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    /**
     * Runs on the worker thread of RequestOtpTask and returns only "success" or "error". "success"
     * needs HTTP 2xx, status "success" and a "data" object with "otp_info"; the OTP fields are
     * then filled for showOtpPage and the verify step. On the error paths infoMessage gets the
     * server's "message" where there is one, "exception occurred" when a non-2xx body has no
     * message or cannot be parsed, and otherwise keeps its previous value.
     */
    public String updateRegistration(String type, String email, String mobile_country_code, String mobile) {
        try {

            JSONObject requestObj = new JSONObject();
            // A failure to build the JSON is only logged, so the request is still sent with
            // whatever fields were set.
            try {
                requestObj.put("reg_type", type);
                requestObj.put("email", email);
                requestObj.put("mobile_country_code", mobile_country_code);
                requestObj.put("mobile", mobile);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }
            Response response;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, requestObj.toString());
            // The URL comes from the endpoint named "update-reg-id" in PreferenceStore.
            String url = String.format(PreferenceStore.getEndpoint(this.getApplicationContext(), "update-reg-id"));
            // Each call builds its own client, with certificate pinning from
            // DefaultRequestOptions.
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .build();

            Request request = new Request.Builder()
                    .url(url)

                    .header("Authorization", "Bearer " + UserSession.getToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String res = response.body().string();
                JSONObject jsonObj = new JSONObject(res);
                if (jsonObj.has("status")) {
                    // A 2xx reply can still carry status "error"; its message is kept for the
                    // toast.
                    if (jsonObj.getString("status").equals("error")) {
                        infoMessage = jsonObj.getString("message");
                        return "error";

                    } else if (jsonObj.getString("status").equals("success") && jsonObj.has("data")) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        // A success reply without "otp_info" counts as an error, and the OTP
                        // fields keep their old values.
                        if (data.has("otp_info")) {
                            otpVerifyUrl = data.getString("otp_verify_url");
                            otpId = data.getString("otp_id");
                            otpExpiry = data.getInt("otp_expiry");
                            resendAttemptsLeft = data.getInt("resend_attempts_left");
                            infoMessage = data.getString("otp_info");
                            return "success";

                        } else {
                            return "error";
                        }

                    } else {
                        AppLogger.log("update otp FAILED", null);
                        infoMessage = jsonObj.getString("message");
                        return "error";
                    }
                }
                return "error";
            }else {
                try {
                    String error = response.body().string();
                    JSONObject jsonObj2 = new JSONObject(error);

                    AppLogger.log("API Call " + error, null);
                    // An "AUTH003" code on a failed call asks SessionManager to refresh the token;
                    // this request is not retried.
                    if (jsonObj2.has("code")) {
                        if (jsonObj2.getString("code").equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    }
                    if (jsonObj2.has("message")) {
                        infoMessage = jsonObj2.getString("message");
                       return "error";
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
            // Reached when a non-2xx body has no "message" or could not be read as JSON.
            response.close();
            infoMessage = "exception occurred";
            return "error";

        } catch (MalformedURLException mue) {
            AppLogger.log(mue.getMessage(), mue);
        } catch (IOException ioe) {
            AppLogger.log(ioe.getMessage(), ioe);
        } catch (JSONException jse) {
            AppLogger.log(jse.getMessage(), jse);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return "error";
    }
    @Override
    public void onCountryCodeSelected(String dialCode) {
        countryCodeView.setText(dialCode);
        if (countryCodeFragment != null) {
            countryCodeFragment.dismiss();
        }
    }

    /**
     * Runs on the worker thread of VerifyOtpTask. It returns "success", "fail" or an error code.
     * With status "error", code "OTP002" keeps the server message and "OTP003" sets "Invalid OTP".
     * Any other code gives "OTP004" when there is a message and "OTP005" when there is not. A
     * success reply with "data" saves it as the profile, refreshes the token and starts
     * MyProfileActivity before returning.
     */
    public String verifyOtp(String otpUrl, String otpId, String otp) {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            // With no OTP requested yet the URL is null, and verification ends without a network
            // call.
            if (otpUrl == null) {
                return "fail";
            }
            String url = String.format(otpUrl);

            Response response;
            JSONObject requestObj = new JSONObject();
            try {
                requestObj.put("otp_id", otpId);
                requestObj.put("otp", otp);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, requestObj.toString());

            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .build();

            Request request = new Request.Builder()
                    .url(url)

                    .header("Authorization", "Bearer " + UserSession.getToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String res = response.body().string();
                JSONObject jsonObj = new JSONObject(res);
                if (jsonObj.has("status")) {
                    if (jsonObj.getString("status").equals("error")) {
                        // The "code" key is read only when status is "error".
                        if(jsonObj.getString("code").equalsIgnoreCase("OTP002")) {
                            errorMessage = jsonObj.getString("message");
                            return "OTP002";
                        } else if(jsonObj.getString("code").equalsIgnoreCase("OTP003")) {
                            errorMessage = "Invalid OTP";
                            return "OTP003";
                        } else if(jsonObj.has("message")) {
                            errorMessage = jsonObj.getString("message");
                            return "OTP004";

                        } else {
                            errorMessage = "Something went wrong.";
                            return "OTP005";
                        }

                    } else if (jsonObj.getString("status").equals("success") && jsonObj.has("data")) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        DataResetHelper.saveProfile(data);
                        SessionManager.refreshTokenIfExpired(true);
                       Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                        startActivity(intent);
                        return "success";

                    }
                    // A 2xx reply whose status is neither "error" nor a success with data is
                    // logged and treated as "fail".
                    AppLogger.log("LOGIN FAILED", null);
                }
                return "fail";
            } else {
                try {
                    String error = response.body().string();
                    JSONObject jsonObj2 = new JSONObject(error);
                    AppLogger.log("API Call " + error, null);
                    if (jsonObj2.has("code")) {
                        // As in updateRegistration, "AUTH003" triggers a token refresh and the
                        // server message becomes errorMessage.
                        if (jsonObj2.getString("code").equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    }
                    if (jsonObj2.has("message")) {
                        errorMessage = jsonObj2.getString("message");
                        return "fail";
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
            response.close();
            return "fail";
        } catch (MalformedURLException mue) {
            AppLogger.log(mue.getMessage(), mue);
        } catch (IOException ioe) {
            AppLogger.log(ioe.getMessage(), ioe);
        } catch (Exception jse) {
            AppLogger.log(jse.getMessage(), jse);
        }
        return "fail";
    }

    /**
     * Sends the OTP in the background. Parameters are the verify URL, OTP id and typed code, in
     * that order.
     */
    public class VerifyOtpTask extends AsyncTask<String, Integer, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The next button stays disabled while the check runs; showOtpPage turns it back on
            // when the user may try again.
            findViewById(R.id.next).setEnabled(false);

        }
        ;

        @Override
        public String doInBackground(String... params) {
            try {
                String otpUrl = params[0];
                String otpId = params[1];
                String otp = params[2];
                return verifyOtp(otpUrl, otpId, otp);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            // Reached only if reading the parameters or verifyOtp throws.
            return "error";
        }

        @Override
        public void onPostExecute(final String result) {
            // On success the toast is shown before finish() closes this screen; MyProfileActivity
            // was already started by verifyOtp.
            if (result.equals("success")) {
                SKToast.showToast(EditEmailMobileActivity.this, "Profile updated!", SKToast.POSITION.TOP);

            }
            else if (result.equals("OTP002") || result.equals("OTP003") || result.equals("OTP004")) {
                SKToast.showToast(getApplicationContext(), getErrorMessage(EditEmailMobileActivity.this), SKToast.POSITION.CENTRE);
                showOtpPage("", false, true);
                return;
            } else if (result.equals("OTP005")) {
                SKToast.showToast(getApplicationContext(), getErrorMessage(EditEmailMobileActivity.this), SKToast.POSITION.CENTRE);
                progressBar.setVisibility(View.GONE);
            } else {
                SKToast.showToast(getApplicationContext(), "Something went wrong", SKToast.POSITION.CENTRE);
                progressBar.setVisibility(View.GONE);
            }
            finish();
        }
    }

    /**
     * Asks the server to send an OTP. Parameter 0 picks the path, "EM" or "MOB"; parameters 1 and
     * 2 carry the email, or the dial code and number.
     */
    public class RequestOtpTask extends AsyncTask<String, Integer, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        ;

        @Override
        public String doInBackground(String... params) {
            try {

                String email = params[1];
                String mobile = params[2];
                if (params[0].equals("EM")) {

                    // reg_type comes from the activity's type field, not from parameter 0; the
                    // email path sends empty mobile fields.
                    return updateRegistration(type, email, "", "");
                } else if (params[0].equals("MOB")) {
                    // For "MOB", parameter 1 holds the dial code and is passed as
                    // mobile_country_code.
                    return updateRegistration(type, "", email, mobile);

                } else {
                    infoMessage = "unknown parameter";
                    return "error";
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
                infoMessage = "exception occurred";
                return "error";
            }
        }

        @Override
        public void onPostExecute(final String result) {
            if (result.equals("success")) {
                // Success shows the OTP form with the server's info text, restarts the countdown
                // with the new expiry and clears any earlier code.
                showOtpPage(infoMessage, true, true);
            } else if (result.equals("error")) {
                SKToast.showToast(getApplicationContext(), infoMessage, SKToast.POSITION.CENTRE);
            } else {
                // updateRegistration and the branches above return only "success" or "error", so
                // this branch is not reached from them.
                SKToast.showToast(EditEmailMobileActivity.this, "OTP request failed. " + result, SKToast.POSITION.TOP);

            }
        }
    }

    /**
     * Moves the screen to its OTP step: hides the input sections, shows the OTP form and next
     * button, and re-enables the button after a verify attempt. resetCounter restarts the
     * countdown from otpExpiry, and resetOtp clears the typed code. Empty or null text leaves the
     * current helper text in place.
     */
    public final void showOtpPage(String otpMessage, boolean resetCounter, boolean resetOtp) {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        otpLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        otpInput.requestFocus();
        if (otpMessage != null && !otpMessage.isEmpty()) {
            otpInputLayout.setHelperText((CharSequence) otpMessage);
        }
        if (resetOtp) {
            otpInput.setText("");
        }
        // Example: resendAttemptsLeft 2 gives "2 resend attempts left"; 0 gives the "no more"
        // text.
        if (resendAttemptsLeft == 0) {
            ((TextView) findViewById(R.id.otpResendCount)).setText("No more resend attempts left");
        } else {
            ((TextView) findViewById(R.id.otpResendCount)).setText(resendAttemptsLeft + " resend attempts left");
        }
        findViewById(R.id.otpResendCount).setVisibility(View.VISIBLE);
        if (resetCounter) {
            // The old timer is cancelled first so that only one countdown updates the counter or
            // closes the screen.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new OtpCountdownTimer(otpExpiry);
            countDownTimer.start();
        }
    }

    /**
     * These static helpers read or write the fields of the given instance; setInfoMessage also
     * returns the value it stored.
     */
    public static String getType(EditEmailMobileActivity editEmailMobileActivity) {
        return editEmailMobileActivity.type;
    }

    public static String getInfoMessage(EditEmailMobileActivity editEmailMobileActivity) {
        return editEmailMobileActivity.infoMessage;
    }

    public static String setInfoMessage(EditEmailMobileActivity editEmailMobileActivity, String infoMessage) {
        return editEmailMobileActivity.infoMessage = infoMessage;
    }

    public static String getOtpVerifyUrl(EditEmailMobileActivity editEmailMobileActivity) {
        return editEmailMobileActivity.otpVerifyUrl;
    }

    public static String getErrorMessage(EditEmailMobileActivity editEmailMobileActivity) {
        return editEmailMobileActivity.errorMessage;
    }

    public static String getOtpId(EditEmailMobileActivity editEmailMobileActivity) {
        return editEmailMobileActivity.otpId;
    }

    /**
     * Delegates to showOtpPage on the given instance, with the same three arguments.
     */
    public static void showOtpPageFor(EditEmailMobileActivity editEmailMobileActivity, String otpMessage, boolean resetCounter, boolean resetOtp) {
        editEmailMobileActivity.showOtpPage(otpMessage, resetCounter, resetOtp);

    }

    /**
     * Counts the OTP lifetime down once a second in the counter view and closes the screen when it
     * runs out.
     */
    public class OtpCountdownTimer extends CountDownTimer {
        public int timeLeft;

        public OtpCountdownTimer(int lifetimeSeconds) {
            // The lifetime in seconds becomes milliseconds for CountDownTimer, with a tick every
            // 1000 ms.
            super(lifetimeSeconds * 1000L, 1000L);
            timeLeft = lifetimeSeconds;
        }

        @Override
        public void onFinish() {
            // Closes the screen without a toast when the timer ends normally.
            finish();
        }

        @Override
        public void onTick(long timeLeftMillis) {
            // The count drops by one on each tick rather than being worked out from
            // timeLeftMillis. When it reaches zero the expiry toast is shown and the screen is
            // closed.
            timeLeft--;
            if (timeLeft <= 0) {
                SKToast.showToast(getApplicationContext(), "Time expired. Please try again later.", SKToast.POSITION.TOP);
                cancel();
                finish();
                return;
            }
            // Example: timeLeft 125 gives min 2 and sec 5, shown as "2 : 5 left"; seconds are not
            // zero-padded.
            int min = timeLeft / 60;
            int sec = timeLeft - min * 60;
            otpCounter.setText(min + " : " + sec + " left");
        }
    }
}
