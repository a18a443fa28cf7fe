/*
 * Runs a two-step sign-in: the user enters an email, mobile number or Aadhaar number, the activity
 * sends an initiation request, then an OTP request, then an OTP verification request, and finally
 * stores the returned credentials and opens the next screen. submitRegistration posts the
 * initiation request and, on success, decrypts a session key from the "sek" field and calls
 * requestOtp. A successful requestOtp replaces that key, stores the verify URL, OTP id, expiry and
 * resend count, and shows the OTP screen; verifyOtp then encrypts the OTP under the session key,
 * signs the body and sends it. The fields sessionKey, sessionIv, regValue and apiEndpointUrl and
 * the static loginSession carry state between these callbacks, so the three requests must run in
 * that order. OtpResendTimer counts down the OTP lifetime and is stopped and rebuilt around pause
 * and resume. New users go on to WelcomeActivity3, and existing users go through
 * handleLoginSuccess and routeAfterLogin.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.Init.LoginVectors;
import in.nic.gimkerala.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.KeyInitializer;
import app.core.ApkUpdater;
import app.core.MessageTypeHelper;
import app.core.CryptoUtils;
import app.core.KeyPairHolder;
import app.core.AppInfo;
import app.core.OtpTextWatcher;
import app.core.TlsSocketFactory;
import android.view.ContextThemeWrapper;
import app.core.BaseDialogFragment;
import app.core.DataResetHelper;
import app.core.AadhaarValidator;
import app.core.StringUtil;
import app.core.PreferenceStore;
import app.core.BaseActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import app.core.FmtKeyManager;
import app.core.AppLogger;
import app.core.PreferenceStore2;
import app.core.CountryCodeDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to the country-code dialog: onCountryCodeSelected writes the chosen code with a
 * leading "+" into countryCodeView, and requestOtp and verifyOtp later strip that "+" with
 * substring(1).
 */
public class WelcomeActivity2 extends BaseActivity implements CountryCodeDialogFragment.OnCountryCodeSelectedListener {
    /**
     * Built once when the class loads, from the application context and the TLS socket factory.
     * Only submitRegistration's initiation request goes through it; requestOtp and verifyOtp each
     * build a fresh queue per call.
     */
    public static final RequestQueue requestQueue = Volley.newRequestQueue(GIMApplication.getAppContext(), new HurlStack(null, TlsSocketFactory.getSocketFactory()));
    /**
     * Static, so it outlives a single activity instance. submitRegistration replaces it on every
     * attempt, and requestOtp and verifyOtp read its key suffix and key tag to decrypt each "sek"
     * the server returns, so those callbacks need submitRegistration to have run first in the same
     * process.
     */
    public static KeyInitializer loginSession;
    public View aadhaarLayout;
    public View emailLayout;
    public View otpLayout;
    public View phoneLayout;
    public TextView countryCodeView;
    public EditText mobileInput;

    public EditText emailInput;
    public EditText aadhaarInput;
    public TextView linkTwo;
    public CheckBox agreeCheckBox;
    public CheckBox consentCheckBox;
    public EditText otpBox1, otpBox2, otpBox3, otpBox4, otpBox5, otpBox6;
    public TextView privacyLink, linkThree;
    public ProgressBar progressBar;
    /**
     * Overwritten in onCreate from the launching intent's "TYPE" extra. The request builders
     * recognise "E", "M" and "A", and this value picks which input, preference key and request
     * fields are used.
     */
    public String regType = "E";
    /** 0 = registration screen, 1 = OTP screen */
    public int otpStep = 0;
    /** OTP verification data */
    public String otpId;
    /**
     * Filled only by requestOtp's success callback from otp_verify_url; verifyOtp returns early
     * while it is still null.
     */
    public String verifyUrl;
    /**
     * Seconds the OTP stays valid, taken from otp_expiry; showOtpScreen starts OtpResendTimer with
     * this value.
     */
    public int otpExpiry;
    /**
     * Requests an OTP from the server for the given registration type.
     *
     * @param regtype        Registration type: "E" for email, "M" for mobile, "A" for Aadhaar
     * @param login_endpoint Server endpoint URL for the login request
     * @param loginID        User's login ID (email, mobile number, or Aadhaar)
     */
    public void requestOtp(String regtype, String login_endpoint, String loginID) {
        // No request is made without an endpoint. The resend handler passes apiEndpointUrl, which
        // stays null until the initiation response has supplied api_endpoint.url.
        if (login_endpoint == null) return;
        String loginUrl = login_endpoint;
        // String.format with no arguments returns the text unchanged unless it holds a % sequence.
        loginUrl = String.format(loginUrl);
        String login_endpoint2 = loginUrl;
        // A new queue per call, bound to this activity and using the same TLS socket factory as
        // the static queue.
        RequestQueue requestQueue = Volley.newRequestQueue(this, new HurlStack(null, TlsSocketFactory.getSocketFactory()));
        LoginVectors loginVectors = new LoginVectors(getApplicationContext());
        loginVectors.setRegType(regtype);
        // Exactly one identifier receives loginID, chosen by regtype, and the rest are set to
        // empty strings. A regtype other than E, M or A leaves all four unset before the vector is
        // generated.
        if (regtype.equals("E")) {
            loginVectors.setEmail(loginID);
            loginVectors.setMobile("");
            loginVectors.setaAdhar("");
            loginVectors.setMobileCountryCode("");
        } else if (regtype.equals("M")) {
            loginVectors.setEmail("");
            loginVectors.setMobile(loginID);
            loginVectors.setaAdhar("");
            // Strip the leading "+" from the country code text
            String countryCode = countryCodeView.getText().toString().substring(1);
            loginVectors.setMobileCountryCode(countryCode);
        } else if (regtype.equals("A")) {
            loginVectors.setEmail("");
            loginVectors.setMobile("");
            loginVectors.setaAdhar(loginID);
            loginVectors.setMobileCountryCode("");
        }
        // Uses the sessionKey that submitRegistration decrypted from the initiation response, so
        // this call must come after that key is in place. The body and the headers built below are
        // read from loginVectors only after this call.
        loginVectors.generateLoginVector(sessionKey);
        // Only a reply with a "status" key is handled. "error" shows the server message and resets
        // the inputs. "success" with data.otp_info moves to the OTP screen. "success" without
        // otp_info does nothing, and any other status is logged and resets the inputs.
        Request<JSONObject> request3 = new JsonObjectRequest(Request.Method.POST, login_endpoint2, loginVectors.getjSonBody(), new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("status")) {
                        String status = response.getString("status");
                        if (status.equals("error")) {
                            SKToast.showAt(WelcomeActivity2.this.getApplicationContext(), response.getString("message"), SKToast.POSITION.CENTRE);
                            WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                        } else if (status.equals("success") && response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            // Send OTP Response
                            if (data.has("otp_info")) {
                                // All four values are stored before the screen is shown, because
                                // showOtpScreen reads resendAttemptsLeft and otpExpiry and
                                // verifyOtp reads the URL and id. A missing key throws
                                // JSONException, which lands in the catch below and resets the
                                // inputs.
                                WelcomeActivity2.setVerifyUrl(WelcomeActivity2.this, data.getString("otp_verify_url"));
                                WelcomeActivity2.setOtpId(WelcomeActivity2.this, data.getString("otp_id"));
                                WelcomeActivity2.setOtpExpiry(WelcomeActivity2.this, data.getInt("otp_expiry"));
                                WelcomeActivity2.setResendAttemptsLeft(WelcomeActivity2.this, data.getInt("resend_attempts_left"));
                                try {
                                    // The OTP reply carries its own "sek", which replaces the key
                                    // from the initiation step, and verifyOtp encrypts with this
                                    // newer key. The IV is bytes 16 to 31 of the decrypted key. A
                                    // key of 16 to 31 bytes gives a zero-padded IV, and a key
                                    // shorter than 16 bytes makes copyOfRange throw, leaving the
                                    // new key paired with the old IV.
                                    sessionKey = StringUtil.decryptAes(loginSession.getKeySuffix().getBytes(), loginSession.getKeyTag().getBytes(), CryptoUtils.base64Decode(data.getString("sek")));
                                    sessionIv = Arrays.copyOfRange(sessionKey, 16, 32);
                                } catch (Exception e) {
                                    AppLogger.log(e.getMessage(), e);
                                }
                                // Passing true makes showOtpScreen restart the countdown with the
                                // otpExpiry that was just stored.
                                WelcomeActivity2.showOtpScreenOf(WelcomeActivity2.this, data.getString("otp_info"), true);
                                return;
                            }
                        } else {
                            AppLogger.log("LOGIN FAILED", null);
                            WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                        }
                    }
                } catch (JSONException e2) {
                    AppLogger.log("LOGIN" + e2.getLocalizedMessage(), e2);
                    WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                }

            }
        }, new Response.ErrorListener() {
            // Runs for timeouts, lost connections and non-2xx replies alike. The user always sees
            // the same connectivity message, whatever the server body contains.
            public void onErrorResponse(VolleyError error) {
                WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                String respstr = null;
                try {
                    // networkResponse is null when no reply arrived at all; the resulting
                    // exception is only logged.
                    respstr = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                SKToast.showAt(WelcomeActivity2.this.getApplicationContext(), "No Response.Please try again.Please ensure you have a working internet connection", SKToast.POSITION.CENTRE);
            }
        }) {
            // Volley builds these headers when it sends the request. They hold the JSON content
            // type, a deviceid, one header whose name and value both come from the login vector,
            // and every entry of getV5Keys. Later entries overwrite earlier ones that share a
            // name.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("deviceid", AppInfo.getDeviceId(WelcomeActivity2.this.getApplicationContext()));
                headers.put(loginVectors.getKey(), loginVectors.getVector());
                for (Map.Entry<String, String> entry : loginVectors.getV5Keys().entrySet()) {
                    headers.put(entry.getKey(), entry.getValue());
                }
                return headers;
            }
        };

        request3.setTag("WelcomeActivity2");
        // 30-second timeout, zero retries and a backoff multiplier of 2.5. With zero retries the
        // multiplier never applies and a timed-out POST is not sent again, so one tap asks for at
        // most one OTP.
        request3.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2500.0f));
        requestQueue.add(request3);
    }

    /**
     * Swaps every URLSpan for a URLSpanNoUnderline with the same URL and the same range. The span
     * array is fetched once before the loop, so the loop never visits the spans it adds. The
     * Spannable passed in is changed in place and returned; text with no links comes back
     * untouched.
     */
    public static Spannable makeUrlSpansNoUnderline(Spannable spannable) {
        for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan);
            spannable.setSpan(new URLSpanNoUnderline(urlSpan.getURL()), start, end, 0);
        }
        return spannable;
    }

    /**
     * Validates the email domain against the official allowlist.
     */
    public final boolean isValidOfficialEmail(String email) {
        // Accepts any text that contains "@" and whose last characters match one of the four
        // suffixes. The suffix test runs on the whole string, not on a parsed domain, and an empty
        // string fails at the "@" check.
        if (!email.contains("@")) return false;
        return email.endsWith("nic.in") || email.endsWith("gov.in")
                || email.endsWith("nkn.in") || email.endsWith("ac.in");
    }

    /**
     * Step 1: Submit registration details → login initiation → calls requestOtp internally.
     * No OTP screen is shown yet — that happens in requestOtp's success callback.
     */
    public final boolean submitRegistration() {
        progressBar.setVisibility(View.VISIBLE);
        // When MessageTypeHelper.isOnline fails, the method returns before any preference is
        // written and before a session is created.
        if (!MessageTypeHelper.isOnline(getApplicationContext())) {
            SKToast.showAt(getApplicationContext(), "Please check internet connectivity", SKToast.POSITION.BOTTOM);
            return false;
        }

        // Determine registration value
        if (regType.equals("E")) {
            // regValue is captured here and reused by requestOtp, the resend handler and
            // verifyOtp, so clearInputFields emptying the input views later does not change what
            // is sent. The value is stored twice: under a type-specific key and under
            // GIM_PROFILE_CURRENT_LOGIN.
            regValue = emailInput.getText().toString();
            PreferenceStore.put(getApplicationContext(),"GIM_PROFILE_CURRENT_EMAIL",regValue);
        } else if (regType.equals("M")) {
            regValue = mobileInput.getText().toString();
            PreferenceStore.put(getApplicationContext(),"GIM_PROFILE_CURRENT_MOBILE",regValue);
        } else {
            regValue = aadhaarInput.getText().toString();
            PreferenceStore.put(getApplicationContext(),"GIM_PROFILE_CURRENT_AADHAR",regValue);
        }
        PreferenceStore.put(getApplicationContext(),"GIM_PROFILE_CURRENT_LOGIN",regValue);

        // A new KeyInitializer replaces the static loginSession on every attempt. The results of
        // getKeyPrefix and getHandshakeKey are not used here; the same getters are read again in
        // getHeaders. initialize() runs before getInitJson supplies the request body.
        loginSession = new KeyInitializer(getApplicationContext());
        loginSession.getKeyPrefix();
        loginSession.getHandshakeKey();
        loginSession.initialize();
        // Call the login initiation endpoint
        String login_endpoint = link.linkTo('I');
        // linkTo('I') yields Base64 text that is decoded to the endpoint URL. A null result ends
        // the step before Next is disabled.
        String login_endpoint2 = CryptoUtils.decodeBase64ToUtf8(String.format(login_endpoint));
        if (login_endpoint2 == null) return false;
        // Next stays disabled while the request is in flight, so the initiation cannot be sent
        // twice; the response path and the error path both enable it again.
        findViewById(R.id.next).setEnabled(false);
        String finalLogin_endpoint = login_endpoint2;
        // Only a "success" reply with data is acted on. An "error" reply is only logged, and Next
        // is re-enabled at the end either way, so the user stays on the registration screen.
        Request<JSONObject> request3 = new JsonObjectRequest(Request.Method.POST, finalLogin_endpoint, loginSession.getInitJson(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("status")) {
                                String status = response.getString("status");
                                if (status.equals("error")) {
                                    AppLogger.log(response.getString("message"), null);
                                } else if (status.equals("success") && response.has("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    // Login Response — extract session data, then request OTP
                                    if (data.has("forceupdate")) {
                                        if(data.has("forceupdate")) {
                                            forceUpdate = data.getBoolean("forceupdate");
                                            currentVersionNo = data.getString("current_version_no");
                                            currentAppVersion = data.getString("current_app_version");
                                            releaseDate = data.getString("release_date");
                                            releaseUrl = data.getString("release_url");
                                        }
                                    }
                                    // apiEndpointUrl becomes the endpoint for requestOtp and for
                                    // the resend handler. Without api_endpoint it stays null and
                                    // requestOtp returns at once.
                                    if(data.has("api_endpoint")) {
                                        JSONObject apiEndpoint = data.getJSONObject("api_endpoint");
                                        if(apiEndpoint!=null) {
                                            apiEndpointUrl = apiEndpoint.getString("url");
                                        }
                                    }
                                    // The reply's "sek" is decrypted with loginSession's key
                                    // suffix and key tag, and bytes 16 to 31 of the result become
                                    // sessionIv. If decryption throws, the previous sessionKey
                                    // remains. Because the field starts as a 32-byte array, the
                                    // null check below fails only if decryptAes itself returned
                                    // null.
                                    if (data.has("sek")) {
                                        try {
                                            try {
                                                sessionKey = StringUtil.decryptAes(loginSession.getKeySuffix().getBytes(), loginSession.getKeyTag().getBytes(), CryptoUtils.base64Decode(data.getString("sek")));
                                                sessionIv = Arrays.copyOfRange(sessionKey, 16, 32);
                                            } catch (Exception e) {
                                                AppLogger.log(e.getMessage(), e);
                                            }
                                            if (sessionKey != null) {
                                                AppLogger.log("INIT LOGIN CALLED", null);
                                                // Now request OTP using the login vector
                                                if (otpStep == 0) {
                                                    requestOtp(getRegType(WelcomeActivity2.this), apiEndpointUrl, regValue);
                                                }
                                            }
                                        } catch (Exception e) {
                                            AppLogger.log("INIT+ e1 " + e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e2) {
                            AppLogger.log("INIT -exception2 " + e2.getMessage(), e2);
                        }
                        findViewById(R.id.next).setEnabled(true);
                    }
                }, error -> {
            AppLogger.log("INIT VOLLEY TimeoutError " + error.fillInStackTrace(), null);
            AppLogger.log("INIT VOLLEY TimeoutError " + error.getLocalizedMessage(), null);
            AppLogger.log("INIT VOLLEY TimeoutError " + error.toString(), null);
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                AppLogger.log("INIT VOLLEY TimeoutError " + error.fillInStackTrace(), null);
            } else if (error instanceof AuthFailureError) {
                AppLogger.log("INIT VOLLEY AuthFailureError " + error.fillInStackTrace(), null);
            } else if (error instanceof ServerError) {
                AppLogger.log("INIT VOLLEY ServerError " + error.fillInStackTrace(), null);
            } else if (error instanceof NetworkError) {
                AppLogger.log("INIT VOLLEY NetworkError " + error.fillInStackTrace(), null);
            } else if (error instanceof ParseError) {
                AppLogger.log("INIT VOLLEY ParseError " + error.fillInStackTrace(), null);
            }
            String respstr = error.toString();
            try {
                // When nothing came back, networkResponse is null and this line throws, so respstr
                // keeps error.toString() for the final toast. A non-JSON body throws at the parse
                // and is shown as raw text.
                respstr = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                JSONObject jsonObject = new JSONObject(respstr);
                if (jsonObject.has("message")) {
                    SKToast.showAt(WelcomeActivity2.this.getApplicationContext(), "Server returned error. ", SKToast.POSITION.CENTRE);
                    WelcomeActivity2.abortLogin(WelcomeActivity2.this);
                    return;
                }
                AppLogger.log(respstr, null);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            AppLogger.log("LOGIN" + error.getLocalizedMessage() + respstr, null);
            SKToast.showAt(getApplicationContext(), "Something went wrong. " + respstr, SKToast.POSITION.CENTRE);
            WelcomeActivity2.abortLogin(WelcomeActivity2.this);
            findViewById(R.id.next).setEnabled(true);
        }) {
            // Headers are the JSON content type, one header named by loginSession's key prefix
            // that carries its handshake key, and every entry from getExtraHeaders.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                AppLogger.log("INIT-" + loginSession.getKeyPrefix(), null);
                AppLogger.log("INIT-" + loginSession.getHandshakeKey(), null);
                headers.put(loginSession.getKeyPrefix(), loginSession.getHandshakeKey());
                for (Map.Entry<String, String> entry : loginSession.getExtraHeaders().entrySet()) {
                    headers.put(entry.getKey(), entry.getValue());
                }
                return headers;
            }
        };

        request3.setTag("WelcomeActivity2");
        request3.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2500.0f));
        requestQueue.add(request3);

        // true only means the request was queued, not that it succeeded; no caller in this class
        // uses the value.
        return true;
    }

    /**
     * Transitions the UI to the OTP entry screen.
     */
    public final void showOtpScreen(String infoMessage, boolean clearBoxes) {
        // otpStep 1 switches onSubmitClicked and the Next handler to verification, and it stops a
        // late initiation reply from calling requestOtp again.
        otpStep = 1;
        ((Button) findViewById(R.id.next)).setText("Next");

        // Show OTP layout, hide registration fields
        otpLayout.setVisibility(View.VISIBLE);
        // Next is hidden on this screen, so the OTP is submitted through the nextotp button or the
        // SMS auto-fill path, and both call onSubmitClicked.
        findViewById(R.id.next).setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        aadhaarLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Setup OTP box auto-advance watchers
        EditText[] boxes = {otpBox1, otpBox2, otpBox3, otpBox4, otpBox5, otpBox6};
        otpBox1.addTextChangedListener(new OtpTextWatcher(otpBox1, boxes));
        otpBox2.addTextChangedListener(new OtpTextWatcher(otpBox2, boxes));
        otpBox3.addTextChangedListener(new OtpTextWatcher(otpBox3, boxes));
        otpBox4.addTextChangedListener(new OtpTextWatcher(otpBox4, boxes));
        otpBox5.addTextChangedListener(new OtpTextWatcher(otpBox5, boxes));
        otpBox6.addTextChangedListener(new OtpTextWatcher(otpBox6, boxes));

        // Show server message as helper text
        if (infoMessage != null && !infoMessage.isEmpty()) {
            otpInputLayout.setHelperText(infoMessage);
        }

        // Resend info — hide the resend link and counter text when no attempts remain
        if (resendAttemptsLeft == 0) {
            ((TextView) findViewById(R.id.otpResendCount)).setText("No more resend attempts left");
            // With no attempts left, both the resend link and the countdown are hidden, so nothing
            // on screen can trigger requestOtp again. The count line is shown in both cases.
            findViewById(R.id.resendOtp).setVisibility(View.GONE);
            findViewById(R.id.otpCounter).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.otpResendCount))
                    .setText(resendAttemptsLeft + " resend attempts left");
        }
        findViewById(R.id.otpResendCount).setVisibility(View.VISIBLE);

        // Start countdown timer
        if (clearBoxes) {
            // Only a fresh OTP (clearBoxes true) restarts the countdown, and any running timer is
            // cancelled first so the old one stops ticking. The wrong-OTP redisplays pass false,
            // so the existing countdown keeps going.
            if (resendTimer != null) resendTimer.cancel();
            resendTimer = new OtpResendTimer(otpExpiry);
            resendTimer.start();
        }
    }

    /**
     * Registers the SMS receiver and starts the SMS user consent flow.
     */
    public void startSmsRetriever() {
        // The receiver is registered with SmsRetriever.SEND_PERMISSION, so only a sender holding
        // that permission can deliver the broadcast. startSmsUserConsent(null) accepts a message
        // from any sender number.
        IntentFilter filter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        SmsRetriever.getClient(this).startSmsUserConsent(null);
    }

    /**
     * Launches the SMS user consent prompt when an SMS has been retrieved.
     */
    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A status code of 0 means success in the Play services status codes. Any other
            // status, such as a timeout, is ignored and the user types the OTP by hand.
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

                if (status.getStatusCode() == 0) {
                    // Extract the consent intent
                    Intent consentIntent = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
                    // Request code 2 links the consent screen's result to onActivityResult. If no
                    // activity can handle the intent, the exception is swallowed and manual entry
                    // remains.
                    try {
                        // Start consent dialog
                        startActivityForResult(consentIntent, 2);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        }
    };

    /**
     * Extracts an OTP of the given length from an SMS message body that mentions "OTP".
     */
    public String extractOtp(String smsMessage, int numberOfDigits) {
        // The "OTP" check is case-sensitive. The pattern then takes the first run of
        // numberOfDigits digits anywhere in the text: for "OTP 48291377" and 6 digits the result
        // is "482913", because find() needs no boundary after the match. A message with fewer
        // digits returns null.
        if (!smsMessage.contains("OTP")) return null;
        Pattern pattern = Pattern.compile("\\d{" + numberOfDigits + "}");
        Matcher matcher = pattern.matcher(smsMessage);
        if (matcher.find()) return matcher.group();
        return null;
    }

    /**
     * Advances the current step: starts registration on the first screen, verifies the OTP on the second.
     */
    public void onSubmitClicked() {
        // Shared by the nextotp button and SMS auto-fill. Unlike the Next handler, step 0 here
        // starts registration without the agreement and input checks.
        switch (otpStep) {
            case 0:
                submitRegistration();
                break;

            case 1:
                String otp = otpBox1.getText().toString() +
                        otpBox2.getText().toString() +
                        otpBox3.getText().toString() +
                        otpBox4.getText().toString() +
                        otpBox5.getText().toString() +
                        otpBox6.getText().toString();
                // When the system setting firebase.test.lab reads "true", the six-character check
                // is skipped and whatever was typed is sent.
                String fla = Settings.System.getString(getContentResolver(), "firebase.test.lab");
                if (!"true".equals(fla) && otp.length() < 6) {
                    SKToast.showAt(getApplicationContext(), "Please enter a valid OTP", SKToast.POSITION.BOTTOM);
                    return;
                }
                // verifyUrl and otpId come from the last successful requestOtp; a resend replaces
                // both.
                verifyOtp(verifyUrl, otpId, otp);
                break;
        }
    }

    /**
     * Set from the initiation response's api_endpoint.url and reused for every OTP request and
     * resend.
     */
    public String apiEndpointUrl = null;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the consent request that smsReceiver started.
        if (requestCode == 2) { // Our request code
            if (resultCode == RESULT_OK) {
                try {
                    // The consent result carries the full SMS text. extractOtp returns either null
                    // or exactly six digits, so the loop always reaches the last box and submits.
                    // Any exception, such as one from a null intent, is swallowed and leaves the
                    // boxes as they were.
                    String smsMessage = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    String extractedOtp = extractOtp(smsMessage, 6);
                    if (extractedOtp == null) return;
                    for (int i = 0; i < extractedOtp.length(); i++) {
                        char c = extractedOtp.charAt(i);
                        switch (i) {
                            case 0:
                                otpBox1.setText("" + c);
                                break;
                            case 1:
                                otpBox2.setText("" + c);
                                break;
                            case 2:
                                otpBox3.setText("" + c);
                                break;
                            case 3:
                                otpBox4.setText("" + c);
                                break;
                            case 4:
                                otpBox5.setText("" + c);
                                break;
                            case 5:
                                otpBox6.setText("" + c);
                                // The sixth digit triggers onSubmitClicked, which verifies only
                                // while otpStep is 1.
                                onSubmitClicked();
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome2);
        // Every view is looked up before any listener is attached, because the listeners and
        // showOtpScreen read these fields.
        aadhaarLayout = findViewById(R.id.adhaar_layout);
        aadhaarInput = findViewById(R.id.aadhaar);
        aadhaarLayout.setVisibility(View.GONE);
        agreeCheckBox = findViewById(R.id.i_agree_checkbox);
        consentCheckBox = findViewById(R.id.consentResponse);
        android.widget.RadioButton radioAadhaar = findViewById(R.id.opt_aadhaar);
        android.widget.RadioButton radioVid = findViewById(R.id.opt_vid);
        linkTwo = findViewById(R.id.linkTwo);
        linkThree = findViewById(R.id.linkThree);

        // OTP box EditTexts
        otpBox1 = findViewById(R.id.otp_edit_box1);
        otpBox2 = findViewById(R.id.otp_edit_box2);
        otpBox3 = findViewById(R.id.otp_edit_box3);
        otpBox4 = findViewById(R.id.otp_edit_box4);
        otpBox5 = findViewById(R.id.otp_edit_box5);
        otpBox6 = findViewById(R.id.otp_edit_box6);

        emailLayout = findViewById(R.id.email_layout);
        phoneLayout = findViewById(R.id.phone_layout);
        otpLayout = findViewById(R.id.otp_layout);
        progressBar = findViewById(R.id.progressbar);
        emailInput = findViewById(R.id.email);
        mobileInput = findViewById(R.id.mobile);
        otpInputLayout = findViewById(R.id.otpTextInputLayout);
        otpCounterView = findViewById(R.id.otpCounter);
        countryCodeView = findViewById(R.id.country_code);
        privacyLink = findViewById(R.id.link);

        // These three layouts start hidden, as does aadhaarLayout above; the type switch below
        // reveals exactly one input layout.
        otpLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);

        // The privacy-link HTML is converted once, and the same Spannable is set on whichever link
        // view the registration type uses.
        Spannable styledPrivacy = makeUrlSpansNoUnderline((Spannable) Html.fromHtml(
                "<html>By continuing, you agree to our  <a href=\"https://www.sandes.gov.in/privacy\"><font color=#2979ff>Privacy Policy</font></a></html>"));
        privacyLink.setText(styledPrivacy);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        Intent intent = getIntent();

        // In mobile mode the box can only be ticked when the number has at least six characters;
        // otherwise it is unticked again with a toast. Whenever the box ends up unticked, Next is
        // disabled and given the disabled background.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!regType.equals("M") || mobileInput.getText().toString().length() >= 6) {
                    findViewById(R.id.next).setEnabled(true);
                    findViewById(R.id.next).setBackgroundResource(R.drawable.mob_num_button);
                } else {
                    agreeCheckBox.setChecked(false);
                    SKToast.show(getApplicationContext(), "Invalid mobile number");
                }
                if (!agreeCheckBox.isChecked()) {
                    findViewById(R.id.next).setEnabled(false);
                    findViewById(R.id.next).setBackgroundResource(R.drawable.mob_num_button_disable);
                }
            }

        });
        // Determine registration type from the launching intent
        regType = intent.getStringExtra("TYPE");
        // The intent must carry TYPE, or equals() throws. E and M pick their layouts, and any
        // other value falls to the Aadhaar layout.
        if (regType.equals("E")) {
            // Email verification tab
            linkThree.setMovementMethod(LinkMovementMethod.getInstance());
            linkThree.setText(styledPrivacy);
            linkThree.setMovementMethod(LinkMovementMethod.getInstance());
            emailLayout.setVisibility(View.VISIBLE);
        } else if (regType.equals("M")) {
            // Mobile OTP verification tab
            findViewById(R.id.next).setEnabled(false);
            findViewById(R.id.next).setBackgroundResource(R.drawable.mob_num_button_disable);
            privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
            privacyLink.setText(styledPrivacy);
            privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            // Aadhaar OTP verification tab
            linkTwo.setMovementMethod(LinkMovementMethod.getInstance());
            linkTwo.setText(styledPrivacy);
            linkTwo.setMovementMethod(LinkMovementMethod.getInstance());
            aadhaarLayout.setVisibility(View.VISIBLE);
        }

        // OTP Screen - next
        findViewById(R.id.nextotp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        // Registration screen - next
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            // Checks run in order: agreement ticked, then the type-specific input, and only then
            // is the keyboard hidden and the step advanced. Each failed check shows a toast and
            // returns without changing otpStep.
            @Override
            public void onClick(View v) {
                // Validate checkbox
                if (!agreeCheckBox.isChecked()) {
                    SKToast.showAt(getApplicationContext(), "Check agreement", SKToast.POSITION.TOP);
                    return;
                }

                // Registration screen validation
                if (getRegType(WelcomeActivity2.this).equals("E")) {
                    if (!checkEmail(WelcomeActivity2.this, emailInput.getText().toString())) {
                        SKToast.showAt(getApplicationContext(), "Invalid email id", SKToast.POSITION.TOP);
                        return;
                    }
                } else if (getRegType(WelcomeActivity2.this).equals("M")) {
                    // Requires more than six characters. A number that passes also starts the SMS
                    // consent listener before the request, so the OTP SMS that follows can be
                    // caught.
                    if (mobileInput.getText().toString().length() <= 6) {
                        SKToast.showAt(getApplicationContext(), "Invalid mobile number", SKToast.POSITION.TOP);
                        return;
                    }
                    startSmsRetriever(); // auto read sms otp
                    mobileInput.getText();
                }
                if (getRegType(WelcomeActivity2.this).equals("A")) {
                    String aadhaar = aadhaarInput.getText().toString();
                    // matches() needs the whole string to be exactly twelve digits, and the number
                    // must also pass AadhaarValidator.isValid.
                    Pattern pattern = Pattern.compile("\\d{12}");
                    Matcher matcher = pattern.matcher(aadhaar);
                    if (!matcher.matches() || !AadhaarValidator.isValid(aadhaar)) {
                        SKToast.showAt(getApplicationContext(), "Please enter a valid Aadhaar", SKToast.POSITION.CENTRE);
                        return;
                    }
                }
                hideKeyboardOf(WelcomeActivity2.this, WelcomeActivity2.this);
                // Case 1 is not normally reached here, because showOtpScreen hides this button.
                // The branch mirrors onSubmitClicked but checks only for an empty OTP, not for six
                // characters.
                switch (otpStep) {
                    case 0: // Registration → initiate OTP
                        submitRegistrationOf(WelcomeActivity2.this);
                        break;

                    case 1: // OTP screen → verify
                        String otp = otpBox1.getText().toString() +
                                otpBox2.getText().toString() +
                                otpBox3.getText().toString() +
                                otpBox4.getText().toString() +
                                otpBox5.getText().toString() +
                                otpBox6.getText().toString();
                        String fla = Settings.System.getString(getContentResolver(), "firebase.test.lab");
                        // When the test-lab setting reads "true", the typed OTP is replaced by a
                        // fixed value decoded from Base64.
                        if ("true".equals(fla)) {
                            otp = CryptoUtils.decodeBase64ToUtf8("MTIzNDU2");
                        }
                        if (!otp.isEmpty()) {
                            verifyOtp(getVerifyUrl(WelcomeActivity2.this), getOtpId(WelcomeActivity2.this), otp);
                        } else {
                            SKToast.showAt(getApplicationContext(), "Please enter OTP", SKToast.POSITION.BOTTOM);
                        }
                        break;
                }
            }
        });

        // Resend OTP
        findViewById(R.id.resendOtp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is hidden and the countdown view shown before the request; a successful
                // requestOtp then restarts the timer through showOtpScreen.
                findViewById(R.id.resendOtp).setVisibility(View.GONE);
                findViewById(R.id.otpCounter).setVisibility(View.VISIBLE);
                if (getResendAttemptsLeft(WelcomeActivity2.this) == 0) {
                    SKToast.showAt(getApplicationContext(), "Maximum OTP requests exceeded. Please try again later.", SKToast.POSITION.TOP);
                } else {
                    // Reuses regValue and apiEndpointUrl from the first request, so the resend
                    // targets the same identifier and endpoint. The remaining count comes from the
                    // last OTP reply.
                    requestOtp(getRegType(WelcomeActivity2.this), apiEndpointUrl, regValue);
                }
            }
        });

        // Country codes list
        findViewById(R.id.country_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WelcomeActivity2 welcomeActivity2 = WelcomeActivity2.this;
                // A new dialog fragment is created on every tap and kept in countryCodeFragment,
                // so onCountryCodeSelected can dismiss it.
                welcomeActivity2.countryCodeFragment = new CountryCodeDialogFragment();
                WelcomeActivity2.this.countryCodeFragment.showDialog(WelcomeActivity2.this.getHostFragmentManager(), "CountryCodeFragment");

            }

        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Countdown timer for OTP resend attempts.
     */
    public class OtpResendTimer extends CountDownTimer {
        /**
         * Counts down by one per tick instead of being derived from millisUntilFinished, and
         * onResume reads it to rebuild the timer after a pause.
         */
        public int remainingSeconds;

        public OtpResendTimer(int seconds) {
            // Total time is seconds times 1000 ms, with one tick per second; the long literal
            // keeps the product from overflowing int.
            super(seconds * 1000L, 1000L);
            this.remainingSeconds = seconds;
        }

        /**
         * Used by onResume and requires a non-null timer.
         */
        public static int getRemainingSeconds(OtpResendTimer timer) {
            return timer.remainingSeconds;
        }

        @Override
        public void onFinish() {
            // Reaching the end of the full countdown closes this activity.
            WelcomeActivity2.this.finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: starting from 125, the first tick leaves 124, which gives 2 minutes and 4
            // seconds and the text "Resend in 02:04".
            remainingSeconds--;
            // At zero the resend link replaces the counter and cancel() stops further ticks.
            if (remainingSeconds <= 0) {
                // Timer expired — show resend link
                findViewById(R.id.resendOtp).setVisibility(View.VISIBLE);
                findViewById(R.id.otpCounter).setVisibility(View.GONE);
                SKToast.showAt(getApplicationContext(), "Time expired. Please try again later.", SKToast.POSITION.TOP);
                cancel();
            } else {
                int minutes = remainingSeconds / 60;
                int seconds = remainingSeconds - (minutes * 60);
                otpCounterView.setText("Resend in " + String.format("%02d:%02d", minutes, seconds));
            }
        }
    }

    /**
     * Wall-clock seconds at the last onPause. onResume subtracts it from the current time so the
     * time spent away is charged against the countdown.
     */
    public long pauseTime = 0;

    /**
     * Called when the Activity is no longer in the foreground.
     * Cancels the OTP resend timer and records the pause time in seconds.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cancelled rather than left running, because onResume builds a new timer from
        // remainingSeconds.
        if (resendTimer != null) resendTimer.cancel();
        pauseTime = System.currentTimeMillis();
        pauseTime /= 1000;
    }

    /**
     * Called when the Activity returns to the foreground.
     * Resumes the OTP timer from the remaining seconds.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only rebuilds while the OTP layout is visible. Example: 90 seconds remaining at pause
        // and a 30-second absence give a new 60-second timer. The layout becomes visible only
        // through showOtpScreen, and the first call there (from requestOtp) creates resendTimer.
        if (otpLayout.getVisibility() == View.VISIBLE) {
            long currentTime = System.currentTimeMillis();
            currentTime /= 1000;
            currentTime -= pauseTime;
            int remaining = (int) (OtpResendTimer.getRemainingSeconds(resendTimer) - currentTime);
            resendTimer = new OtpResendTimer(remaining);
            resendTimer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (resendTimer != null) resendTimer.cancel();
    }

    /**
     * Sends the OTP verification request to the server.
     *
     * @param verify_endpoint Server endpoint URL for OTP verification
     * @param otp_id          The otp_id received from the initial OTP/login response
     * @param otp             The 6-digit OTP code entered by the user
     */
    public void verifyOtp(String verify_endpoint, String otp_id, String otp) {
        progressBar.setVisibility(View.VISIBLE);
        // Collects extra header names, chosen below from the body hash, each with a random UUID
        // value. It is final so getHeaders can read it.
        final Map<String, String> headerKeys = new java.util.HashMap<>();

        if (verify_endpoint == null) return;
        String verifyUrl = verify_endpoint;
        verifyUrl = String.format(verifyUrl);
        String verify_endpoint2 = verifyUrl;
        // Like requestOtp, this builds its own queue for the single verification request.
        RequestQueue requestQueue = Volley.newRequestQueue(this, new HurlStack(null, TlsSocketFactory.getSocketFactory()));

        JSONObject loginObj = new JSONObject();
        try {
            String email = "";
            String mobileCountryCode = "";
            String mobile = "";
            String aadhaar = "";
            String consent = "";

            // Exactly one identifier field is filled from regValue. For mobile, the "+" is
            // stripped from the country code. For Aadhaar, the consent box becomes "Y" or "N", is
            // encrypted with sessionIv and sessionKey, and is Base64-encoded without line breaks.
            if (regType.equals("E")) {
                email = regValue;
            } else if (regType.equals("M")) {
                mobileCountryCode = countryCodeView.getText().toString().substring(1);
                mobile = regValue;
            } else if (regType.equals("A")) {
                aadhaar = regValue;
                String consentVal = consentCheckBox.isChecked() ? "Y" : "N";
                consent = Base64.encodeToString(StringUtil.encryptAes(sessionIv, sessionKey, consentVal.getBytes()), Base64.NO_WRAP);
            }

            loginObj.put("reg_type", regType);
            loginObj.put("email", email);
            loginObj.put("mobile_country_code", mobileCountryCode);
            loginObj.put("mobile", mobile);
            loginObj.put("aadhaar", aadhaar);
            loginObj.put("consent", consent);
            loginObj.put("otp_id", otp_id);
            // On the first verification on this device, a new key pair is generated, the flag is
            // set and both keys are stored; later runs send the stored public key. publicKey keeps
            // the value because the new-user path adds it to the data passed to WelcomeActivity3.
            boolean fmtV2Migrated= PreferenceStore2.getBoolean("FMT_V2_MIGRATED",false,this.getApplicationContext());
            if(!fmtV2Migrated) {
                KeyPairHolder keyPairHolder=new KeyPairHolder();
                String orgPrivateKey=keyPairHolder.getPrivateKey();
                String orgPublicKey=keyPairHolder.getPublicKey();
                publicKey=orgPublicKey;
                PreferenceStore2.putBoolean("FMT_V2_MIGRATED",true,GIMApplication.getAppContext());
                PreferenceStore.put(GIMApplication.getAppContext(), "ORG_PRI_KEY", orgPrivateKey);
                PreferenceStore.put(GIMApplication.getAppContext(), "ORG_PUB_KEY", orgPublicKey);
                loginObj.put("public_key",orgPublicKey);
            } else {
                publicKey = PreferenceStore.get(GIMApplication.getAppContext(), "ORG_PUB_KEY");
                loginObj.put("public_key", publicKey);
            }

            // Encrypted with the key and IV from requestOtp's reply, and sent as Base64 without
            // line breaks.
            String encryptedOtp = Base64.encodeToString(StringUtil.encryptAes(sessionIv, sessionKey, otp.getBytes()), Base64.NO_WRAP);
            loginObj.put("otp", encryptedOtp);

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("app_version", AppInfo.getAppVersion(getApplicationContext()));
            deviceInfo.put("device_id", AppInfo.getDeviceId(getApplicationContext()));
            loginObj.put("device_info", deviceInfo);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }

        // The signature covers loginObj.toString(), the same text the request body is built from,
        // so every field must be added before this line. The HMAC-SHA256 key is the Base64 form of
        // sessionKey.
        String signatureContent = loginObj.toString();
        final String sigKey = Base64.encodeToString(sessionKey, Base64.NO_WRAP);
        final String signatureValue = CryptoUtils.hmacSha256Base64(signatureContent, sigKey);
        // sigKey1 is a hash of the same text. The code points of its first five characters choose
        // the extra header names and the signature header name below.
        String sigKey1 = CryptoUtils.sha256HalfBase64(signatureContent);

        // Example: if sigKey1 begins "TQABC", the code points are 84, 81, 65, 66 and 67. 84 is
        // even, so header "166" (84+81+1) is added. 84 is divisible by 3, which adds "151"
        // (84+65+2). It is not divisible by 5. It is divisible by 7, which adds "155" (84+67+4).
        // Being even, it skips the odd branch. Each added header carries a random UUID.
        int r1 = sigKey1.charAt(0);
        if (r1 % 2 == 0) {
            int r1b = sigKey1.charAt(0);
            int r1c = sigKey1.charAt(1);
            headerKeys.put(String.valueOf((r1b + r1c) + 1), UUID.randomUUID().toString());
        }
        int r2 = sigKey1.charAt(0);
        if (r2 % 3 == 0) {
            int r2b = sigKey1.charAt(0);
            int r2c = sigKey1.charAt(2);
            headerKeys.put(String.valueOf((r2b + r2c) + 2), UUID.randomUUID().toString());
        }
        int r3 = sigKey1.charAt(0);
        if (r3 % 5 == 0) {
            int r3b = sigKey1.charAt(0);
            int r3c = sigKey1.charAt(3);
            headerKeys.put(String.valueOf((r3b + r3c) + 3), UUID.randomUUID().toString());
        }

        int r4 = sigKey1.charAt(0);
        if (r4 % 7 == 0) {
            int r4b = sigKey1.charAt(0);
            int r4c = sigKey1.charAt(4);
            headerKeys.put(String.valueOf((r4b + r4c) + 4), UUID.randomUUID().toString());
        }
        int r5 = sigKey1.charAt(0);
        String h;
        // Uses the same pair of characters as the even branch but adds 2 instead of 1, so exactly
        // one of the two headers is always present.
        if (r5 % 2 != 0) {
            int r5Null = sigKey1.charAt(0);
            int r5aNull = sigKey1.charAt(1);
            int fraction = (r5Null + r5aNull) + 2;
            h = String.valueOf(fraction);
            headerKeys.put(h, UUID.randomUUID().toString());
        }
        // The signature goes under a header named by the first character's code point alone, "84"
        // in the example above. Every other name adds a second code point and a positive offset to
        // it, so none can overwrite this header.
        final String headerKey = h = String.valueOf((int) sigKey1.charAt(0));

        // Disabled for the request; both listeners enable it again at the end.
        findViewById(R.id.next).setEnabled(false);
        String finalEndpoint = verify_endpoint2;
        Request<JSONObject> request3 = new JsonObjectRequest(Request.Method.POST, finalEndpoint, loginObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("status")) {
                                String status = response.getString("status");
                                if (status.equals("error")) {
                                    // OTP002 shows the message and closes the activity. OTP003,
                                    // and any other error with a message, keep the OTP screen up
                                    // without restarting the timer. An error without a message
                                    // only hides the progress bar. Every branch except OTP002 then
                                    // calls resetInputs, which clears the email and mobile fields
                                    // but not the OTP boxes; a missing "code" throws into the
                                    // catch below.
                                    String errorCode = response.getString("code");
                                    if (errorCode.equalsIgnoreCase("OTP002")) {
                                        SKToast.showAt(getApplicationContext(), response.getString("message"), SKToast.POSITION.CENTRE);
                                        finish();
                                        return;
                                    } else if (errorCode.equalsIgnoreCase("OTP003")) {
                                        // Wrong OTP — stay on OTP screen
                                        SKToast.showAt(getApplicationContext(), response.getString("message"), SKToast.POSITION.CENTRE);
                                        WelcomeActivity2.showOtpScreenOf(WelcomeActivity2.this,"", false);
                                    } else if (!response.has("message")) {
                                        SKToast.showAt(getApplicationContext(), "Something went wrong.", SKToast.POSITION.CENTRE);
                                        progressBar.setVisibility(View.GONE);
                                    } else {
                                        SKToast.showAt(getApplicationContext(), response.getString("message"), SKToast.POSITION.CENTRE);
                                        WelcomeActivity2.showOtpScreenOf(WelcomeActivity2.this,"", false);
                                    }
                                    WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                                } else if (status.equals("success") && response.has("data")) {
                                    JSONObject data = response.getJSONObject("data");
                                    // Continues only when otp_verified is true; if it is absent or
                                    // false, nothing else happens apart from re-enabling Next.
                                    if (data.has("otp_verified") && data.getBoolean("otp_verified")) {
                                        // Decrypt the SEK returned from server
                                        try {
                                            // A further "sek" arrives with the verification result
                                            // and replaces the session key and IV. Everything
                                            // decrypted afterwards, in WelcomeActivity3 or in
                                            // handleLoginSuccess, uses this pair.
                                            sessionKey = StringUtil.decryptAes(
                                                    loginSession.getKeySuffix().getBytes(),
                                                    loginSession.getKeyTag().getBytes(),
                                                    CryptoUtils.base64Decode(data.getString("sek")));
                                            sessionIv = Arrays.copyOfRange(sessionKey, 16, 32);
                                        } catch (Exception e) {
                                            AppLogger.log(e.getMessage(), e);
                                        }

                                        // A first-time registration passes the key, the IV, the
                                        // profile submit URL and the request body without otp and
                                        // otp_id to WelcomeActivity3, then closes this screen. The
                                        // copy goes through toString, so loginObj itself keeps
                                        // both fields.
                                        if (data.has("initial_registration") && data.getBoolean("initial_registration")) {
                                            // First-time user — launch WelcomeActivity3
                                            try {
                                                String profileSubmitUrl = data.getString("profile_submit_url");
                                                Intent intent = new Intent(getApplicationContext(), WelcomeActivity3.class);
                                                intent.putExtra("SEKK", sessionKey);
                                                intent.putExtra("SEKKV", sessionIv);
                                                intent.putExtra("URL", profileSubmitUrl);
                                                loginObj.put("public_key",publicKey);
                                                // Strip OTP fields before passing to WelcomeActivity3
                                                JSONObject jSONBodyV = new JSONObject(loginObj.toString());
                                                jSONBodyV.remove("otp");
                                                jSONBodyV.remove("otp_id");
                                                intent.putExtra("DATA", jSONBodyV.toString());
                                                startActivity(intent);
                                                finish();
                                            } catch (Exception e) {
                                                AppLogger.log(e.getMessage(), e);
                                            }
                                        } else {
                                            // Existing user — proceed to main app
                                            WelcomeActivity2.processLoginResponse(WelcomeActivity2.this,response);
                                        }
                                    }
                                } else {
                                    AppLogger.log("LOGIN FAILED", null);
                                    WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.log("LOGIN" + e.getLocalizedMessage(), e);
                            WelcomeActivity2.resetInputs(WelcomeActivity2.this);
                        }
                        findViewById(R.id.next).setEnabled(true);
                    }
                }, error -> {
            // A non-2xx reply lands here, and its JSON body is checked like the success-path
            // errors, except that OTP003 shows a fixed "Invalid OTP" text. isSkToast suppresses
            // the generic toast once a body with status "error" has been handled. No body, or a
            // body that isn't JSON, falls through to the generic toast with the raw text.
            WelcomeActivity2.resetInputs(WelcomeActivity2.this);
            String respstr = error.toString();
            boolean isSkToast = false;
            try {
                respstr = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                JSONObject jsonObject = new JSONObject(respstr);
                if (jsonObject.has("status") && jsonObject.getString("status").equals("error")) {
                    isSkToast = true;
                    if (jsonObject.getString("code").equalsIgnoreCase("OTP003")) {
                        // Wrong OTP
                        SKToast.showAt(getApplicationContext(), "Invalid OTP", SKToast.POSITION.CENTRE);
                        WelcomeActivity2.showOtpScreenOf(WelcomeActivity2.this,"", false);
                    } else if (!jsonObject.has("message")) {
                        SKToast.showAt(getApplicationContext(), "Something went wrong." + respstr, SKToast.POSITION.CENTRE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        SKToast.showAt(getApplicationContext(), jsonObject.getString("message"), SKToast.POSITION.CENTRE);
                        WelcomeActivity2.showOtpScreenOf(WelcomeActivity2.this,"", false);
                    }
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            AppLogger.log("LOGIN" + error.getLocalizedMessage() + respstr, null);
            if (!isSkToast) {
                SKToast.showAt(getApplicationContext(), "Something went wrong." + respstr, SKToast.POSITION.CENTRE);
            }
            findViewById(R.id.next).setEnabled(true);

        }) {
            // Holds the content type, the deviceid, the signature under headerKey and every random
            // UUID header from headerKeys.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("deviceid", AppInfo.getDeviceId(getApplicationContext()));
                headers.put(headerKey, signatureValue);
                for (Map.Entry<String, String> entry : headerKeys.entrySet()) {
                    headers.put(entry.getKey(), entry.getValue());
                }
                return headers;
            }
        };

        request3.setTag("WelcomeActivity2");
        request3.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2500.0f));
        requestQueue.add(request3);
    }

    /**
     * Clears the logged-in flag and the mobile and email inputs, and hides the progress bar.
     */
    public final void clearInputFields() {
        // Also marks the device as logged out. resetInputs reaches this after every failed
        // request, including a wrong OTP, while regValue stays untouched.
        PreferenceStore2.putBoolean("LOGGED_IN", false, this);
        mobileInput.setText("");
        emailInput.setText("");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Completes login for existing users — stores credentials and launches the main app.
     */
    public final void handleLoginSuccess(JSONObject response) throws JSONException {
        // Without a data key the method does nothing and the user stays on the OTP screen.
        // credential must be present; otherwise getJSONObject throws to the catch in verifyOtp,
        // which resets the inputs.
        if (response.has("data")) {
            JSONObject data = response.getJSONObject("data");
            JSONObject credential = data.getJSONObject("credential");
            // Stored as received; it is read back below to decide whether a different account
            // logged in before.
            PreferenceStore.put(this.getApplicationContext(), "xmpp_jid", credential.getString("jid"));

            // Each secret is decrypted with sessionIv and sessionKey and stored as UTF-8 text in
            // its own try block, so a field that is missing or fails to decrypt is logged and
            // skipped without losing the others.
            try {
                byte[] decryptEncryptedNEK = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(credential.getString("password")));
                PreferenceStore.put(getApplicationContext(), "xmpp_password", new String(decryptEncryptedNEK, StandardCharsets.UTF_8));
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            try {
                byte[] decryptEncryptedNEK2 = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(credential.getString("backup_key")));
                PreferenceStore.put(this.getApplicationContext(), "BACKUP_KEY", new String(decryptEncryptedNEK2, StandardCharsets.UTF_8));
            } catch (Exception e2) {
                AppLogger.log(e2.getMessage(), e2);
            }
            // FmtKeyManager checks the server's "signature" against the cpu string resource and
            // the public key stored during verifyOtp. The signature is stored only when the check
            // passes; otherwise ORG_PUB_KEY_SIG keeps its old value.
            try {
                String orgPublicKey = data.getString("signature");
                String cpu = GIMApplication.getAppContext().getString(R.string.cpu);
                FmtKeyManager fmtKeyManager = new FmtKeyManager();
                if(fmtKeyManager.verifySignature(cpu,orgPublicKey,PreferenceStore.get(getApplicationContext(),"ORG_PUB_KEY"))) {
                    PreferenceStore.put(getApplicationContext(), "ORG_PUB_KEY_SIG", orgPublicKey);
                }
            } catch (Exception e2) {
                AppLogger.log(e2.getMessage(), e2);
            }
            try {
                byte[] decryptEncryptedNEK3 = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(credential.getString("jwt_access")));
                PreferenceStore.put(this.getApplicationContext(), "JWT_ACCESS", new String(decryptEncryptedNEK3, StandardCharsets.UTF_8));
            } catch (Exception e3) {
                AppLogger.log(e3.getMessage(), e3);
            }
            try {
                byte[] decryptEncryptedNEK4 = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(credential.getString("jwt_refresh")));
                PreferenceStore.put(this.getApplicationContext(), "JWT_REFRESH", new String(decryptEncryptedNEK4, StandardCharsets.UTF_8));
            } catch (Exception e4) {
                AppLogger.log(e4.getMessage(), e4);
            }
            try {
                byte[] decryptEncryptedNEK5 = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(credential.getString("digilocker_client_id")));
                PreferenceStore.put(this.getApplicationContext(), "DIGILOCKER_CLIENT_ID", new String(decryptEncryptedNEK5, StandardCharsets.UTF_8));
            } catch (Exception e5) {
                AppLogger.log(e5.getMessage(), e5);
            }
            try {
                byte[] decryptEncryptedNEK6 = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(credential.getString("digilocker_secret")));
                PreferenceStore.put(this.getApplicationContext(), "DIGILOCKER_SECRET", new String(decryptEncryptedNEK6, StandardCharsets.UTF_8));
            } catch (Exception e6) {
                AppLogger.log(e6.getMessage(), e6);
            }

            // Both token times are set to now, read by two separate calls, so they may differ by a
            // millisecond.
            long j = System.currentTimeMillis();
            PreferenceStore2.putLong("JWT_ACCESS_TIME", j, this.getApplicationContext());
            long j2 = System.currentTimeMillis();
            PreferenceStore2.putLong("JWT_REFRESH_TIME", j2, this.getApplicationContext());

            // Decrypts the api urls/endpoints and stores them in preferences
            if (response.getJSONObject("data").has("api_endpoints")) {
                JSONArray apiEndPointsArray = response.getJSONObject("data").getJSONArray("api_endpoints");
                if (apiEndPointsArray != null) {
                    for (int i = 0; i < apiEndPointsArray.length(); i++) {
                        JSONObject apiObj = apiEndPointsArray.getJSONObject(i);
                        // Entries lacking a name or a url are skipped. Each decrypted URL is
                        // stored under its own name, so a name repeated later in the array
                        // overwrites the earlier value.
                        if (apiObj.has("name") && apiObj.has("url")) {
                            try {
                                byte[] decryptEncryptedNEK7 = StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(apiObj.getString("url")));
                                PreferenceStore.put(getApplicationContext(), apiObj.getString("name"), new String(decryptEncryptedNEK7, StandardCharsets.UTF_8));
                            } catch (Exception e4) {
                                AppLogger.log(e4.getMessage(), e4);
                            }
                        }
                    }
                }
            }
            // With forceUpdate set, the dialog offers only UPDATE and a tap outside it does not
            // close it. The return below then ends the login here, so no account check, profile
            // save or routing takes place.
            if (forceUpdate) {
                String msg = "Version " + currentAppVersion +
                        " dated " + releaseDate +
                        " is available.You must update to the latest version to continue using Sandes." +
                        "If you have any problem in downloading here, please visit  " +
                        PreferenceStore2.getApkUrl(this.getApplicationContext()) + " to download latest APK.";
                SpannableString s = new SpannableString(msg);
                Linkify.addLinks(s, Linkify.ALL);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog)).setTitle("Sandes Update").setMessage(s).setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ApkUpdater.launchUrl(WelcomeActivity2.this);
                    }
                });
                AlertDialog create = builder.create();
                create.setCanceledOnTouchOutside(false);
                create.show();
                // Looked up after show(), because the dialog builds its views when it is shown;
                // LinkMovementMethod makes the Linkify spans tappable.
                TextView text2str = (TextView) create.findViewById(android.R.id.message);
                text2str.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (forceUpdate) {
                return;
            }
            String lastloginjid = PreferenceStore.get(GIMApplication.getAppContext(), "xmpp_last_login_jid");
            String currentloginjid = PreferenceStore.get(GIMApplication.getAppContext(), "xmpp_jid");
            boolean differentAccountWithPrevLogin = true;
            String currentUserIdentity;
            String lastUserIdentity;
            // An empty or missing previous jid counts as a different account. In the "@" case,
            // previous "abc@h1" and current "ABC@h2" share the part before "@" when case is
            // ignored, so nothing is cleared. A previous jid without "@" counts as different only
            // when it differs from the current one and the named database file exists.
            if (lastloginjid == null || lastloginjid.isEmpty()) {
                differentAccountWithPrevLogin = true;
            } else if (lastloginjid.contains("@")) {
                currentUserIdentity = currentloginjid.split("@")[0];
                lastUserIdentity = lastloginjid.split("@")[0];
                differentAccountWithPrevLogin = !currentUserIdentity.equalsIgnoreCase(lastUserIdentity);
            } else {
                differentAccountWithPrevLogin = (!currentloginjid.equalsIgnoreCase(lastloginjid)) && getApplicationContext().getDatabasePath("_db9i3NE.db").exists();
            }
            // PreferenceStore2 is cleared before the three flags below are written, so those flags
            // survive the reset.
            if (differentAccountWithPrevLogin) {
                PreferenceStore2.clear();
            }
            PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, getApplicationContext());
            PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", getString(R.string.MUST_LOGOUT_FLAG), this.getApplicationContext());
            PreferenceStore2.putBoolean("AUTO_DOWNLOAD_ENABLED", true, this.getApplicationContext());

            // Profile and sync data are saved before any routing, so the following screens find
            // them.
            DataResetHelper.saveProfile(data.getJSONObject("profile"));
            DataResetHelper.processSyncData(response);

            // currentVersionNo comes from the initiation response. When the app is older, the
            // offered version is stored and a dialog with UPDATE and SKIP appears; only SKIP
            // continues to routeAfterLogin.
            if (AppInfo.isUpToDate(getApplicationContext(), currentVersionNo)) {
                routeAfterLogin();
            } else {
                PreferenceStore2.putString("LATEST_APK_VERSION_AVAILABLE", currentVersionNo, this);
                PreferenceStore2.putBoolean("LATEST_APK_VERSION_AVAILABLE_FORCE_UPDATE", forceUpdate, this);
                PreferenceStore2.putString("LATEST_APK_VERSION_NAME", currentAppVersion, this);
                PreferenceStore2.putString("LATEST_APK_VERSION_RELEASE_DATE", releaseDate, this);
                try {
                    String msg = "Version " + currentAppVersion +
                            " dated " + releaseDate +
                            " is available.If you have any problem in downloading here, please visit  " +
                            PreferenceStore2.getApkUrl(this.getApplicationContext()) + " to download latest APK.";
                    SpannableString s = new SpannableString(msg);
                    Linkify.addLinks(s, Linkify.ALL);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog)).setTitle("Sandes Update")
                                    .setMessage(s).setPositiveButton("UPDATE",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ApkUpdater.launchUrl(WelcomeActivity2.this);
                                                }
                                            })
                                    .setNegativeButton("SKIP",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    WelcomeActivity2.skipUpdate(WelcomeActivity2.this);
                                                }
                                            });
                    AlertDialog create = builder.create();
                    create.setCanceledOnTouchOutside(false);
                    create.show();
                    TextView text2str =
                            (TextView) create.findViewById(android.R.id.message);
                    text2str.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Exception e3) {
                    AppLogger.log("LOGIN" + e3.getLocalizedMessage(), e3);
                }
            }
        }
    }
    /**
     * Routes the user after a successful existing-user login.
     * If a local backup exists, navigates to RestoreActivity; otherwise routes to V5MigrateActivity or MainActivity.
     */
    public final void routeAfterLogin() {
        // Look for local backups
        File path = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS") + "/Backups/");
        // Backups count only when the directory lists at least one entry and AppInfo allows
        // backups; a missing directory makes listFiles return null, which counts as no backups.
        File[] files = path.listFiles();
        boolean backupsFound = ((files != null) && (files.length != 0));
        boolean backupAllowed = AppInfo.isBackupAllowed(getApplicationContext());
        backupsFound = (backupAllowed && backupsFound);
        // Set before any screen is started, whichever route is taken.
        PreferenceStore2.putBoolean("LOGGED_IN", true, WelcomeActivity2.this);
        if (!backupsFound) {
            String lastloginjid = PreferenceStore.get(GIMApplication.getAppContext(), "xmpp_last_login_jid");
            String currentloginjid = PreferenceStore.get(GIMApplication.getAppContext(), "xmpp_jid");
            // The ternary binds last, so the value is false only when the previous jid contains
            // "@" and both local parts match exactly, case included. Example: "abc@h1" followed by
            // "abc@h2" is the same account, while "abc@h1" followed by "ABC@h2" counts as
            // different.
            boolean differentAccountWithPrevLogin = (lastloginjid != null && lastloginjid.contains("@"))
                && currentloginjid.split("@")[0].equals(lastloginjid.split("@")[0]) ? false : true;
            // A previous profile status of "D" overrides the comparison and treats the login as
            // the same account.
            boolean prevLogoutSuccess = PreferenceStore2.getString("GIM_PROFILE_ACTIVE", "N", GIMApplication.getAppContext()).equals("D");
            differentAccountWithPrevLogin = (!prevLogoutSuccess ? differentAccountWithPrevLogin : false);
            if (!differentAccountWithPrevLogin) {
                // The same account goes to V5MigrateActivity until GIM_V5_DATA_MIGRATED is "Y"
                // (case ignored), then to MainActivity. A different account, or any usable backup,
                // goes to RestoreActivity.
                if (!PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext()).equalsIgnoreCase("Y")) {
                    Intent intent = new Intent(getApplicationContext(), V5MigrateActivity.class);
                    startActivity(intent);
                } else {
                    Intent main = new Intent(getApplicationContext(), MainActivity.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(main);
                }
            } else {
                Intent intent = new Intent(getApplicationContext(), RestoreActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), RestoreActivity.class);
            startActivity(intent);
        }
        // Runs after the next screen has been started and closes this activity together with those
        // below it in the task.
        finishAffinity();
    }

    public void onToggle(View view) {
    }

    @Override
    public void onCountryCodeSelected(String str) {
        // A null countryCodeFragment, before any tap on the country code, skips the dismiss.
        countryCodeView.setText("+" + str);
        BaseDialogFragment welcomeActivity2CountryCodesDialogFragment = this.countryCodeFragment;
        if (welcomeActivity2CountryCodesDialogFragment != null) {
            welcomeActivity2CountryCodesDialogFragment.dismissDialog();
        }
    }

    /**
     * Reached through abortLogin when the initiation request fails: marks the device logged out,
     * hides the progress bar and closes the screen.
     */
    public final void logOutAndFinish() {
        PreferenceStore2.putBoolean("LOGGED_IN", false, WelcomeActivity2.this);
        progressBar.setVisibility(View.GONE);
        this.finish();
    }

    /**
     * This and the static helpers below only forward to instance members; the setters return the
     * value they stored.
     */
    public static void processLoginResponse(WelcomeActivity2 activity, JSONObject response) throws JSONException {
        activity.handleLoginSuccess(response);
    }

    public static void abortLogin(WelcomeActivity2 activity) {
        activity.logOutAndFinish();
    }

    public static void hideKeyboardOf(WelcomeActivity2 activity, Activity act) {
        activity.hideKeyboard(act);
    }

    public static String setVerifyUrl(WelcomeActivity2 activity, String url) {
        activity.verifyUrl = url;
        return url;
    }

    public static String setOtpId(WelcomeActivity2 activity, String id) {
        activity.otpId = id;
        return id;
    }

    public static String getRegType(WelcomeActivity2 activity) {
        return activity.regType;
    }

    public static int getResendAttemptsLeft(WelcomeActivity2 activity) {
        return activity.resendAttemptsLeft;
    }

    public static String getVerifyUrl(WelcomeActivity2 activity) {
        return activity.verifyUrl;
    }

    public static void resetInputs(WelcomeActivity2 activity) {
        activity.clearInputFields();
    }

    public static boolean checkEmail(WelcomeActivity2 activity, String email) {
        return activity.isValidOfficialEmail(email);
    }

    public static boolean submitRegistrationOf(WelcomeActivity2 activity) {
        return activity.submitRegistration();
    }

    public static int setOtpExpiry(WelcomeActivity2 activity, int expiry) {
        activity.otpExpiry = expiry;
        return expiry;
    }

    public static String getOtpId(WelcomeActivity2 activity) {
        return activity.otpId;
    }

    public static void skipUpdate(WelcomeActivity2 activity) {
        activity.routeAfterLogin();
    }

    public static int setResendAttemptsLeft(WelcomeActivity2 activity, int attempts) {
        activity.resendAttemptsLeft = attempts;
        return attempts;
    }

    public static void showOtpScreenOf(WelcomeActivity2 activity, String infoMessage, boolean clearBoxes) {
        activity.showOtpScreen(infoMessage, clearBoxes);
    }

    public final void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Set in submitRegistration and reused by requestOtp, the resend handler and verifyOtp.
     */
    public String regValue = "";
    /**
     * Filled by requestOtp from resend_attempts_left; showOtpScreen and the resend handler treat 0
     * as none left.
     */
    public int resendAttemptsLeft;
    /**
     * Set from the initiation response; handleLoginSuccess reads these values to choose between
     * the forced and the optional update dialog.
     */
    public boolean forceUpdate = false;
    public String currentVersionNo = "";
    public String currentAppVersion = "";
    public String releaseDate = "";
    public String releaseUrl;
    /**
     * The 32-byte key and 16-byte IV are replaced by each decrypted "sek". The IV is always bytes
     * 16 to 31 of the key, so the two change together.
     */
    public byte[] sessionKey = new byte[32];
    public byte[] sessionIv = new byte[16];

    public CountryCodeDialogFragment countryCodeFragment;
    public TextView otpCounterView;
    public TextInputLayout otpInputLayout;
    /**
     * Sent in verifyOtp and added again to the data handed to WelcomeActivity3.
     */
    public String publicKey="";
    /**
     * Null until the first fresh OTP arrives. onPause and onStop check for null, while onResume
     * relies on the OTP layout being visible.
     */
    public OtpResendTimer resendTimer = null;
}
