/*
 * Collects an Aadhaar number or VID, encrypts it with a public key fetched from the server, and
 * hands it to AadhaarOTP. On creation SyncKeyTask runs in the background and writes the key into
 * pubKey, which the proceed handler reads later, so until that task succeeds the field keeps its
 * initial value. The consent checkbox enables or disables the proceed button and records "Y" or
 * "N" in consent. The proceed button accepts only input that passes both the digit-count pattern
 * and AadhaarValidator. It then passes the encrypted value, consent and key on as intent extras
 * and closes this screen.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AadhaarValidator;
import app.core.BaseActivity;
import app.core.EncryptedPayload;
import okhttp3.Request;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import app.core.AppLogger;
import app.core.DefaultRequestOptions;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import okhttp3.RequestBody;
import app.core.SessionManager;
import app.core.UserSession;

import org.json.JSONObject;

public class AadhaarActivity extends BaseActivity {
    /**
     * pubKey is written by SyncKeyTask on a worker thread and read on the UI thread when
     * proceeding; consent holds its initial value until the checkbox is first toggled.
     */
    public String pubKey = "", encVal = "", consent = "";
    public EditText aadhaarEditText;
    public CheckBox agreeCheckBox;
    public Button proceedButton;
    /**
     * False means the number is treated as masked, so the next tap on the right-hand icon reveals
     * it.
     */
    public Boolean passwordVisible = false;

    /**
     * Only runs on API 21 and above, where setStatusBarColor exists; it clears the status bar
     * colour and paints the window background with the app bar gradient so the gradient shows
     * behind the bar.
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // finish() only asks for the activity to close, so the rest of onCreate still runs,
        // including the key sync, before the screen goes away.
        if (PreferenceStore2.getBoolean("GIM_PROFILE_AADHAAR_LINKED", false, getApplicationContext())) {
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aadhaar_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        getActionBarHelper().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);

        aadhaarEditText = findViewById(R.id.aadhaar_edittext);
        aadhaarEditText.setFocusable(true);
        agreeCheckBox = findViewById(R.id.i_agree_checkbox);
        proceedButton = findViewById(R.id.proceed_button);

        aadhaarEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables() returns left, top, right, bottom, so index 2 is the eye
                // icon at the end of the field.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when its screen x is within the icon's
                    // width of the field's right edge; with the right edge at 1000 px and a 60 px
                    // icon, x from 940 upward toggles masking.
                    if (event.getRawX() >= (aadhaarEditText.getRight() - aadhaarEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (passwordVisible) {
                            // Mask the number
                            aadhaarEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
                            aadhaarEditText.setTransformationMethod(new PasswordTransformationMethod());
                            passwordVisible = false;
                        } else {
                            // Show the number
                            passwordVisible = true;
                            // A null transformation shows the typed characters as they are.
                            aadhaarEditText.setTransformationMethod(null);
                            aadhaarEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_resource_private, 0);

                        }
                        // Returning true consumes the release, so the EditText's own touch
                        // handling does not see it.
                        return true;
                    }
                }
                // Touches outside the icon go on to normal text editing.
                return false;
            }
        });


        // The length check counts characters, not digits, so any 12 characters let the box stay
        // ticked; the digit patterns on proceed reject non-digit input later.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String val = aadhaarEditText.getText().toString();
                if (val.length() >= 12) {

                    proceedButton.setEnabled(true);
                    proceedButton.setBackgroundResource(R.drawable.mob_num_button);

                } else {
                    // Unticking here fires this listener again with the box unchecked, which
                    // disables the button and sets consent to "N".
                    agreeCheckBox.setChecked(false);
                    SKToast.show(AadhaarActivity.this.getApplicationContext(), "Please enter minimum 12 digits");

                }
                // Reads the box after any revert above, so a short entry always ends with the
                // button disabled and consent "N"; a user unticking a long entry first passes the
                // enable branch and is then disabled here.
                if (!agreeCheckBox.isChecked()) {
                    proceedButton.setEnabled(false);
                    proceedButton.setBackgroundResource(R.drawable.mob_num_button_disable);
                    consent = "N";
                } else {
                    consent = "Y";
                }

            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = aadhaarEditText.getText().toString();
                // Both conditions are checked again because the text can be edited after the box
                // was ticked.
                if (agreeCheckBox.isChecked() && val.length() >= 12) {
                    boolean valid = false;
                    // Accepts exactly 12 digits or exactly 16 digits; 13 digits, or 12 digits with
                    // a space, fail both patterns and show the error toast.
                    Pattern p1 = Pattern.compile("\\d{12}");
                    Matcher m1 = p1.matcher(val);
                    boolean b1 = m1.matches();

                    Pattern p2 = Pattern.compile("\\d{16}");
                    Matcher m2 = p2.matcher(val);
                    boolean b2 = m2.matches();

                    if (b1 || b2) {
                        valid = true;
                    }
                    if (valid) {
                        if (!AadhaarValidator.isValid(val)) {
                            SKToast.showAtPosition(AadhaarActivity.this.getApplicationContext(), "Enter a valid Aadhaar/VID", SKToast.POSITION.CENTRE);
                            return;
                        }
                    } else {
                        SKToast.showAtPosition(AadhaarActivity.this.getApplicationContext(), "Enter a valid Aadhaar/VID", SKToast.POSITION.CENTRE);
                        return;
                    }
                    // Uses whatever pubKey holds at click time, so the result depends on
                    // SyncKeyTask having already stored a key.
                    encVal = EncryptedPayload.encrypt(pubKey, val);

                    // Navigation happens only for a non-empty result; otherwise the click leaves
                    // the screen unchanged with no message.
                    if (!encVal.isEmpty()) {
                        // The key is forwarded so the OTP screen can encrypt the OTP and consent
                        // with the same key.
                        Intent intent = new Intent(AadhaarActivity.this.getApplicationContext(), AadhaarOTP.class);
                        intent.putExtra("EncVal", encVal.trim());
                        intent.putExtra("Consent", consent);
                        intent.putExtra("pubKey", pubKey);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    SKToast.showAtPosition(AadhaarActivity.this.getApplicationContext(), "Enter a valid Aadhaar/VID", SKToast.POSITION.CENTRE);
                }
            }
        });
        // Started after the listeners are set so the key fetch runs while the user is still
        // typing.
        new SyncKeyTask().execute();
    }
    /**
     * GETs the key endpoint with the session's bearer token; its return string is not shown to the
     * user, since onPostExecute only logs.
     */
    public class SyncKeyTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... strings) {

            try {

                JSONObject obj = new JSONObject();
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        obj.toString());
                // The stored "key" URL is used when present; otherwise it is derived from the
                // "auth-logout" URL, so a path ending in employee/logout becomes one ending in
                // key, with every occurrence of "employee" replaced.
                String url = PreferenceStore.getString(GIMApplication.getAppContext(), "key");
                if (url.isEmpty()) {
                    url = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "auth-logout")).replace("/logout", "").replace("employee", "key");
                }
                // Pins certificates from DefaultRequestOptions and allows 10 s to connect and read
                // and 30 s to write; a new client is built per call.
                OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
                Response response = client.newCall(
                        new Request.Builder()
                                .url(url)
                                .header("Authorization", "Bearer " + UserSession.getToken())
                                .header("Content-Type", "application/json")
                                .header("Accept", "application/json")
                                .get()
                                .build()).execute();

                if (response.isSuccessful()) {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    response.close();

                    // pubKey changes only when status is "success" and a data object holds "puk";
                    // any 2xx response returns "key synced" whether or not a key was stored.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {
                        if (jsonObject.has("data")) {
                            String pu = jsonObject.getJSONObject("data").get("puk").toString();
                            pubKey = pu;
                        }
                    }
                    return "key synced";

                }
                // For non-2xx replies the body is logged, an AUTH003 code forces a token refresh,
                // and the server's message is returned when present.
                try {
                    String res = response.body().string();
                    JSONObject jsonObjectError = new JSONObject(res);
                    AppLogger.log("API Call " + res, null);
                    if (jsonObjectError.has("code") && jsonObjectError.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                    if (jsonObjectError.has("message"))
                        return jsonObjectError.getString("message");
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                return response.body().string();
            } catch (Exception e) {
                // Network, TLS and JSON failures are logged and the task returns "Error", leaving
                // pubKey unchanged.
                AppLogger.log("error" + e, e);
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
            AppLogger.log("AAUP:Pre- execute", null);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppLogger.log("AAUP:Pre- execute", null);
        }
    }
    /**
     * The home arrow closes the screen; returning true for every item stops any item from reaching
     * other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }
}
