/*
 * Collects a new user's profile after sign-in and registers it with a signed request, then stores
 * the credentials the server returns. onCreate checks that the intent carries the session key, IV,
 * URL and sign-in body, and shows who is being registered. submitProfile validates the form,
 * copies the sign-in body, adds the profile fields, signs the text, and posts it on
 * WelcomeActivity2's shared queue. onSubmitted decrypts the credential and endpoint values with
 * the same session key and IV through decrypt, writes them to the two preference stores, marks the
 * device signed in, and opens the restore or migration screen.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.core.AppInfo;
import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.CryptoUtils;
import app.core.DataResetHelper;
import app.core.FmtKeyManager;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new user's profile, asked once after the OTP is verified for an identity the server does not
 * know yet. WelcomeActivity2 passes the session key (SEKK) and IV (SEKKV), the submit URL (URL)
 * and its verified sign-in body without the OTP (DATA). The answer carries the same credential
 * block, endpoints and profile as the sign-in of a known user.
 */
public class WelcomeActivity3 extends BaseActivity {

    /**
     * Each pair maps a field name in the response's credential object to the preference key its
     * decrypted value is saved under. Fields absent from a response are skipped, so whatever was
     * stored earlier under that key stays.
     */
    public static final String[][] CREDENTIAL_PREFS = {
            {"password", "xmpp_password"},
            {"backup_key", "BACKUP_KEY"},
            {"jwt_access", "JWT_ACCESS"},
            {"jwt_refresh", "JWT_REFRESH"},
            {"digilocker_client_id", "DIGILOCKER_CLIENT_ID"},
            {"digilocker_secret", "DIGILOCKER_SECRET"}
    };

    /**
     * Session key and IV from the intent: the key signs the outgoing body and, with the IV,
     * decrypts every protected value in the answer.
     */
    public byte[] sessionKey;
    public byte[] sessionIv;
    public String submitUrl;
    public JSONObject signInData;
    public EditText nameInput;
    public EditText dobInput;
    public EditText designationInput;
    public RadioGroup genderGroup;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome3);
        Intent intent = getIntent();
        sessionKey = intent.getByteArrayExtra("SEKK");
        sessionIv = intent.getByteArrayExtra("SEKKV");
        submitUrl = intent.getStringExtra("URL");
        try {
            // A missing or malformed DATA extra throws here and leaves signInData null, which the
            // check below turns into a return to the first sign-in screen.
            signInData = new JSONObject(intent.getStringExtra("DATA"));
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // All four values are needed for signing, sending and decrypting, so without any one of
        // them the screen cannot work and the user starts over.
        if (sessionKey == null || sessionIv == null || submitUrl == null || signInData == null) {
            SKToast.showAt(getApplicationContext(), "Please sign in again", SKToast.POSITION.CENTRE);
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finish();
            return;
        }
        nameInput = findViewById(R.id.profile_name);
        dobInput = findViewById(R.id.profile_dob);
        designationInput = findViewById(R.id.profile_designation);
        genderGroup = findViewById(R.id.profile_gender);
        progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        // The label prefers the email, then the mobile with its country code; for example country
        // code "91" and mobile "12345" give "+91 12345". With neither present, the fixed word
        // "Aadhaar" is shown.
        String loginId = signInData.optString("email");
        if (loginId.isEmpty()) {
            loginId = signInData.optString("mobile");
            if (!loginId.isEmpty()) {
                loginId = "+" + signInData.optString("mobile_country_code") + " " + loginId;
            }
        }
        if (loginId.isEmpty()) {
            loginId = "Aadhaar";
        }
        ((TextView) findViewById(R.id.profile_info)).setText("Registering " + loginId);
        findViewById(R.id.profile_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });
    }

    /**
     * Maps the checked radio button to a one-letter code, or to an empty string when nothing is
     * checked, which submitProfile treats as "not chosen".
     */
    public String getGender() {
        int checked = genderGroup.getCheckedRadioButtonId();
        if (checked == R.id.gender_m) {
            return "M";
        } else if (checked == R.id.gender_f) {
            return "F";
        } else if (checked == R.id.gender_t) {
            return "T";
        }
        return "";
    }

    public void submitProfile() {
        String name = nameInput.getText().toString().trim();
        String dob = dobInput.getText().toString().trim();
        // The name must have at least three characters after trimming. Gender is required; date of
        // birth and designation may be left empty.
        if (name.length() < 3) {
            SKToast.showAt(getApplicationContext(), "Please enter your name", SKToast.POSITION.CENTRE);
            return;
        }
        if (getGender().isEmpty()) {
            SKToast.showAt(getApplicationContext(), "Please select your gender", SKToast.POSITION.CENTRE);
            return;
        }
        // Only the shape is checked: "31-02-2020" or "99-99-0000" passes because the digits are
        // not read as a date.
        if (!dob.isEmpty() && !Pattern.matches("\\d{2}-\\d{2}-\\d{4}", dob)) {
            SKToast.showAt(getApplicationContext(), "Date of birth must be dd-mm-yyyy", SKToast.POSITION.CENTRE);
            return;
        }
        final JSONObject body;
        try {
            // The body is built on a copy, so signInData stays the plain verified sign-in body and
            // each submit starts from it again.
            body = new JSONObject(signInData.toString());
            body.put("name", name);
            body.put("gender", getGender());
            body.put("dob", dob);
            body.put("designation", designationInput.getText().toString().trim());
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
            return;
        }
        // Signed like the OTP verification: an HMAC of the body under the session key, sent under
        // a header named by the body's hash.
        String content = body.toString();
        // JsonObjectRequest sends body.toString(), the same text signed here, so the body must not
        // change after this point or the signature no longer matches. The HMAC key is the session
        // key as Base64 without line breaks.
        final String signature = CryptoUtils.hmacSha256Base64(content, Base64.encodeToString(sessionKey, Base64.NO_WRAP));
        // The header name is the decimal code of the hash string's first character; for example a
        // hash starting with 'Q' gives the header "81".
        final String headerKey = String.valueOf((int) CryptoUtils.sha256HalfBase64(content).charAt(0));
        // The progress bar and the disabled button block a second submit until showError
        // re-enables it or the screen closes.
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.profile_submit).setEnabled(false);
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, submitUrl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSubmitted(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Something went wrong. Please try again.";
                try {
                    // When there is no network response, such as after a timeout, this line
                    // throws; the catch logs it and the default message is shown.
                    JSONObject json = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                    if (json.has("message")) {
                        message = json.getString("message");
                    }
                    if ("REG002".equalsIgnoreCase(json.optString("code"))) {
                        // The registration ticket has expired: the sign-in starts over.
                        SKToast.showAt(getApplicationContext(), message, SKToast.POSITION.CENTRE);
                        startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                showError(message);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("deviceid", AppInfo.getDeviceId(getApplicationContext()));
                headers.put(headerKey, signature);
                return headers;
            }
        };
        request.setTag("WelcomeActivity3");
        // 30-second timeout and zero retries, so the registration is posted only once per tap.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2500.0f));
        RequestQueue queue = WelcomeActivity2.requestQueue;
        queue.add(request);
    }

    /**
     * Puts the form back into its editable state after a failed submit and tells the user why.
     */
    public void showError(String message) {
        progressBar.setVisibility(View.GONE);
        findViewById(R.id.profile_submit).setEnabled(true);
        SKToast.showAt(getApplicationContext(), message, SKToast.POSITION.CENTRE);
    }

    public void onSubmitted(JSONObject response) {
        try {
            // Anything other than status "success" with a "data" object counts as a failure, using
            // the server's message when it sends one.
            if (!"success".equals(response.optString("status")) || !response.has("data")) {
                showError(response.optString("message", "Something went wrong. Please try again."));
                return;
            }
            JSONObject data = response.getJSONObject("data");
            JSONObject credential = data.getJSONObject("credential");
            String lastLoginJid = PreferenceStore.get(getApplicationContext(), "xmpp_last_login_jid");
            String jid = credential.getString("jid");
            // Accounts are compared by the part before '@', ignoring case, so "Ab@x" and "ab@y"
            // count as the same user. Only a different user clears the second store before the new
            // values are written.
            if (lastLoginJid != null && !lastLoginJid.isEmpty()
                    && !lastLoginJid.split("@")[0].equalsIgnoreCase(jid.split("@")[0])) {
                PreferenceStore2.clear();
            }
            PreferenceStore.put(getApplicationContext(), "xmpp_jid", jid);
            for (String[] pair : CREDENTIAL_PREFS) {
                if (credential.has(pair[0])) {
                    // Each value arrives Base64-encoded and encrypted; decrypt throws on bad
                    // input, which the outer catch turns into the generic error.
                    PreferenceStore.put(getApplicationContext(), pair[1], decrypt(credential.getString(pair[0])));
                }
            }
            if (data.has("signature")) {
                String signature = data.getString("signature");
                // The signature is kept only when it verifies against the organisation key already
                // stored; otherwise it is dropped without any message.
                if (new FmtKeyManager().verifySignature(getString(R.string.cpu), signature,
                        PreferenceStore.get(getApplicationContext(), "ORG_PUB_KEY"))) {
                    PreferenceStore.put(getApplicationContext(), "ORG_PUB_KEY_SIG", signature);
                }
            }
            // Both token times are set to now because the tokens just stored were issued by this
            // answer.
            PreferenceStore2.putLong("JWT_ACCESS_TIME", System.currentTimeMillis(), getApplicationContext());
            PreferenceStore2.putLong("JWT_REFRESH_TIME", System.currentTimeMillis(), getApplicationContext());
            JSONArray endpoints = data.optJSONArray("api_endpoints");
            if (endpoints != null) {
                for (int i = 0; i < endpoints.length(); i++) {
                    JSONObject endpoint = endpoints.getJSONObject(i);
                    // Each endpoint is stored under its own name with its decrypted URL; entries
                    // lacking either field are skipped.
                    if (endpoint.has("name") && endpoint.has("url")) {
                        PreferenceStore.put(getApplicationContext(), endpoint.getString("name"), decrypt(endpoint.getString("url")));
                    }
                }
            }
            PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, getApplicationContext());
            PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", getString(R.string.MUST_LOGOUT_FLAG), getApplicationContext());
            PreferenceStore2.putBoolean("AUTO_DOWNLOAD_ENABLED", true, getApplicationContext());
            if (data.has("profile")) {
                DataResetHelper.saveProfile(data.getJSONObject("profile"));
            }
            DataResetHelper.processSyncData(response);
            // LOGGED_IN is written after every other value, so a failure earlier leaves the user
            // signed out, although values saved before the failure remain.
            PreferenceStore2.putBoolean("LOGGED_IN", true, getApplicationContext());
            // listFiles returns null when the folder does not exist, which sends the user to the
            // migration screen.
            File[] backups = new File(GIMApplication.getAppContext().getExternalFilesDir("GIMS") + "/Backups/").listFiles();
            Intent next;
            if (backups != null && backups.length > 0 && AppInfo.isBackupAllowed(getApplicationContext())) {
                next = new Intent(getApplicationContext(), RestoreActivity.class);
            } else {
                next = new Intent(getApplicationContext(), V5MigrateActivity.class);
            }
            startActivity(next);
            // finishAffinity also closes the earlier sign-in screens in this task, so Back cannot
            // return to them.
            finishAffinity();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            showError("Something went wrong. Please try again.");
        }
    }

    /**
     * Base64-decodes the value, decrypts it with AES under the session IV and key, and reads the
     * result as UTF-8.
     */
    public String decrypt(String value) throws Exception {
        return new String(StringUtil.decryptAes(sessionIv, sessionKey, CryptoUtils.base64Decode(value)), StandardCharsets.UTF_8);
    }
}
