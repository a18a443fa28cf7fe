/*
 * Lets a logged-in user pick their user type from a list the server supplies, and saves that
 * choice to the profile. On create, OptionsLoadTask fetches a confirmation message and then the
 * type list off the main thread. It builds one radio button per type into optionGroup and
 * preselects the type stored in preferences. Tapping a button records its tag in selectedTypeId,
 * and tag "5" goes straight to the government details screen. The next button handles "5" the same
 * way; for any other type it runs ProfileUpdateTask, which closes the screen when it finishes, and
 * accounts with status "V" must first confirm in a dialog that shows messageText.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.core.BaseActivity;
import app.core.DataResetHelper;
import app.core.DefaultRequestOptions;
import androidx.core.content.res.ResourcesCompat;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.AppLogger;
import app.core.ProgressDialogFragment;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import okhttp3.RequestBody;
import app.core.SessionManager;
import android.view.ContextThemeWrapper;
import app.core.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OccDetailsActivity extends BaseActivity {

    /**
     * Shared by both background tasks: each one shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    public ProgressDialogFragment progressDialog = new ProgressDialogFragment();

    /**
     * Tag (type id) of the radio button last tapped, or of the preselected one; while it is empty
     * the next button shows a toast instead of saving.
     */
    public String selectedTypeId = "";
    /**
     * Type id read from preferences in onCreate and compared with each button tag to preselect the
     * current profile type.
     */
    public String savedTypeId = "";
    /**
     * HTML text for the confirm dialog, filled by OptionsLoadTask from fetchMessage; it stays
     * empty if that call fails or has not finished yet.
     */
    public String messageText = "";

    public RadioGroup optionGroup;

    /**
     * Makes the status bar transparent over the blue gradient window background and sets the
     * navigation bar colour; on versions before Lollipop it does nothing.
     */
    public static void styleTransparentWindow(Activity activity) {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Synchronously GETs the user types endpoint whose URL is kept in preferences, so it must run
     * off the main thread. It returns the raw body only when the response is successful JSON with
     * status "success" and a "data" key. Every other outcome returns the string "error", which
     * OptionsLoadTask.onPostExecute checks for.
     */
    public String fetchUserTypes() throws IOException, JSONException {

        String url = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "master-user-types"));

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + UserSession.getToken())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .get()
                .build();

        // Certificate pins come from DefaultRequestOptions; connect and read give up after 10
        // seconds, writes after 30.
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Response httpResponse = client.newCall(request).execute();
        if (httpResponse.isSuccessful()) {
            String responseData = httpResponse.body().string();
            JSONObject json = new JSONObject(responseData);
            // The body has already been read into responseData, so the response can be closed
            // before its fields are inspected.
            httpResponse.close();

            if (json.has("status") && json.getString("status").equalsIgnoreCase("success")) {
                if (json.has("data")) {
                    AppLogger.log(responseData, null);
                    return responseData;
                }
            }
        } else {
            // The error body is parsed on a best-effort basis: a body that is not JSON throws, is
            // only logged, and the method still returns "error".
            try {
                String responseData = httpResponse.body().string();
                JSONObject json = new JSONObject(responseData);

                AppLogger.log("API Call " + responseData, null);

                if (json.has("code")) {
                    // AUTH003 asks SessionManager to refresh the token; this method does not
                    // repeat the request afterwards.
                    if (json.getString("code").equalsIgnoreCase("AUTH003")) {
                        // the token has expired
                        SessionManager.refreshTokenIfExpired(true);
                    }
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }

        }

        return "error";
    }

    /**
     * Fetches the M001 message text for the confirm dialog. It returns data.message from a
     * successful "success" response and an empty string in every other case.
     */
    public String fetchMessage() throws IOException, JSONException {

        String url = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "master-user-types"));
        // Derives the message URL from the user types URL: for example, a URL ending in
        // "/usertypes" ends in "/message/M001" instead. Every occurrence of "usertypes" in the URL
        // is replaced.
        url = url.replace("usertypes", "message/M001");

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + UserSession.getToken())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .get()
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Response httpResponse = client.newCall(request).execute();
        if (httpResponse.isSuccessful()) {
            String responseData = httpResponse.body().string();
            JSONObject json = new JSONObject(responseData);
            httpResponse.close();

            if (json.has("status") && json.getString("status").equalsIgnoreCase("success")) {
                if (json.has("data")) {
                    if (json.getJSONObject("data").has("message")) {
                        return json.getJSONObject("data").getString("message");
                    }
                }
            }
        }

        return "";
    }

    /**
     * Click handler attached to every generated radio button; the view tag carries the type id.
     * Tag "5" clears the check, opens the government details screen and closes this one without
     * posting any update.
     */
    public final void onOptionClick(View v) {

        selectedTypeId = v.getTag().toString();

        if (v.getTag().equals("5")) {
            //GOV
            optionGroup.clearCheck();
            Intent i = new Intent(getApplicationContext(), GovtDetailsActivity.class);
            startActivity(i);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_occ_details);
        styleTransparentWindow(this);

        // Users not flagged as logged in are sent to the welcome screen, and every activity in the
        // task is finished.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(i);
            finishAffinity();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        styleTransparentWindow(this);
        // Radio group that OptionsLoadTask fills; onOptionClick also clears its check.
        optionGroup = findViewById(R.id.occupation_list);


        // Read before the load task starts, so that onPostExecute can match it against the fetched
        // ids.
        savedTypeId = PreferenceStore2.getString("GIM_PROFILE_USER_TYPE_ID", "", getApplicationContext());


        // Next button: requires a selection, sends government users onward, and saves the chosen
        // type for everyone else.
        findViewById(R.id.imLogoNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Saving Details
                if (selectedTypeId != null && !selectedTypeId.isEmpty()) {
                    // Reached for "5" only when it was preselected from the saved profile, because
                    // tapping that option directly already leaves this screen.
                    if (selectedTypeId.equalsIgnoreCase("5")) {
                        // Govt user, so continue to the government details screen

                        Intent i = new Intent(getApplicationContext(), GovtDetailsActivity.class);
                        startActivity(i);
                        finish();

                    } else {
                        //Show Message and Options

                        String account_status = PreferenceStore2.getString("GIM_PROFILE_ACCOUNT_STATUS", "", getApplicationContext());
                        // Status "V" needs confirmation before the update runs; any other status,
                        // including an empty one, saves at once.
                        if (account_status != null && account_status.equalsIgnoreCase("V")) {
                            Dialog alert = new AlertDialog.Builder(new ContextThemeWrapper(OccDetailsActivity.this, R.style.myDialog))
                                    .setTitle("Confirm")
                                    .setMessage(Html.fromHtml(messageText))
                                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //proceed
                                            new ProfileUpdateTask().execute("");
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();

                            // A touch outside the dialog does not dismiss it, so the user has to
                            // choose Confirm or Cancel.
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();

                        } else {

                            new ProfileUpdateTask().execute("");
                        }
                    }
                } else {
                    SKToast.show(OccDetailsActivity.this, "Please select a value", SKToast.POSITION.TOP);
                }

            }
        });

        // Starts loading the message and the type list; the progress dialog stays up until the
        // task's onPostExecute runs.
        new OccDetailsActivity.OptionsLoadTask().execute("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Synchronously POSTs {"user_type_id": n} to the personal profile endpoint, so it must run off
     * the main thread. It returns "success", a server error message, or "Error".
     */
    public final String updateProfile() throws IOException, JSONException {
        String url = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "personal-profile"));

        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        JSONObject postData = new JSONObject();
        // selectedTypeId must be a decimal integer: "3" is sent as the number 3, while a
        // non-numeric tag throws NumberFormatException.
        postData.put("user_type_id", Integer.valueOf(selectedTypeId));

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, postData.toString());

        // Request
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + UserSession.getToken())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .post(body)
                .build();

        Response httpResponse = client.newCall(request).execute();
        if (httpResponse.isSuccessful()) {
            String responseData = httpResponse.body().string();
            JSONObject json = new JSONObject(responseData);


            httpResponse.close();

            // On success the returned profile object is stored. If data is missing or JSON null,
            // the saved flag is set to false instead, and either way the method returns "success".
            if (json.has("status") && json.getString("status").equalsIgnoreCase("success")) {
                if (json.has("data") && json.get("data") != JSONObject.NULL) {
                    DataResetHelper.saveProfile(json.getJSONObject("data"));
                } else {
                    DataResetHelper.setProfileSaved(false);
                }

                return "success";

            } else if (json.has("status") && json.getString("status").equalsIgnoreCase("error")) {
                if (json.has("message")) {
                    return json.getString("message");
                }
            }
        } else {
            // Failed HTTP response: AUTH003 triggers a token refresh, then the body's message is
            // returned if it has one. A body that cannot be parsed is logged and the method
            // returns "Error".
            try {
                String responseData = httpResponse.body().string();
                JSONObject json = new JSONObject(responseData);

                AppLogger.log("API Call " + responseData, null);

                if (json.has("code")) {
                    if (json.getString("code").equalsIgnoreCase("AUTH003")) {
                        // the token has expired
                        SessionManager.refreshTokenIfExpired(true);
                    }
                }

                if (json.has("message")) {
                    return json.getString("message");
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        }

        return "Error";
    }

    /**
     * Runs updateProfile in the background, shows the outcome as a toast and finishes the activity
     * whatever the result.
     */
    public class ProfileUpdateTask extends AsyncTask<String, Integer, String> {


        @Override
        public String doInBackground(String... params) {

            try {
                return updateProfile();

            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }

            // Reached only after an IOException or JSONException was logged; onPostExecute then
            // shows "Profile updation failed. error".
            return "error";
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(String s) {

            // Any result other than the exact string "success" is shown as a failure, with that
            // text appended.
            if (s.equals("success")) {
                SKToast.show(getApplicationContext(), "Profile updated!", SKToast.POSITION.TOP);
            } else {
                SKToast.show(getApplicationContext(), "Profile updation failed. " + s, SKToast.POSITION.TOP);
            }

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }

            // The screen closes after success and after failure alike.
            finish();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog.show(getDialogContext(), "Please wait...");
        }
    }

    /**
     * Fetches the confirm message and then the user types on a background thread, then builds the
     * radio buttons on the UI thread.
     */
    public class OptionsLoadTask extends AsyncTask<String, String, String> {


        @Override
        public String doInBackground(String... params) {
            try {
                // Called first, so an exception here skips fetchUserTypes and the task returns
                // "error". The field is written from the background thread and read later by the
                // next button on the UI thread.
                messageText = fetchMessage();
                return fetchUserTypes();
            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }

            return "error";
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(String s) {

            // fetchUserTypes returns either "error" or a body it has already checked for status
            // "success" and a data key.
            if (!s.equals("error")) {
                try {
                    JSONObject parent = new JSONObject(s);
                    if (parent.has("data")) {

                        JSONArray data = parent.getJSONArray("data");

                        View activeItemView = null;

                        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.regular);
                        boolean isSet = false;

                        // One radio button per element of data, and each element needs "id" and
                        // "name" fields. A missing field throws JSONException, which ends the
                        // loop: buttons already added stay, and no preselection is applied.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);

                            RadioButton radioButton = new RadioButton(OccDetailsActivity.this);
                            // The generated id lets optionGroup.check select this button later.
                            radioButton.setId(View.generateViewId());
                            radioButton.setText(json.getString("name"));
                            radioButton.setFontFeatureSettings("@font/fontawesome");
                            // This typeface is overwritten by the regular font set further down.
                            radioButton.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.regular0));
                            // The type id is kept as the tag; onOptionClick and the save path read
                            // it back as a string.
                            radioButton.setTag(json.getString("id"));
                            radioButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                            radioButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            radioButton.setTypeface(typeface);
                            radioButton.setButtonTintList(ColorStateList.valueOf(getColor(R.color.dark_gray)));
                            radioButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onOptionClick(v);
                                }
                            });
                            optionGroup.addView(radioButton);

                            // preselect the type stored in the profile
                            if (radioButton.getTag().equals(savedTypeId)) {
                                isSet = true;
                                activeItemView = radioButton;

                                selectedTypeId = radioButton.getTag().toString();
                            }
                        }

                        // With no match nothing is checked, and selectedTypeId stays empty until
                        // the user taps an option.
                        if (isSet) {
                            optionGroup.check(activeItemView.getId());
                        }

                    }

                } catch (JSONException e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }

            // Dismissed even when loading failed or parsing threw, so the wait dialog never stays
            // up.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog.show(getDialogContext(), "Please wait...");
        }
    }
}
