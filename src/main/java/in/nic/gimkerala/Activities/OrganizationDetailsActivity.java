/*
 * Collects a government user's ministry category, user type, office and designation, and posts
 * them as the profile. The category id comes from the intent extra or else the stored profile, and
 * office and designation are prefilled from the stored profile. NamesLoadTask starts at once to
 * resolve display names from the master lists, and the picker dialog can replace the user type at
 * any time. The Next button validates the fields and runs ProfileUpdateTask, which calls
 * updateProfile off the main thread, stores the returned profile and closes the screen on success.
 * Both network calls build a fresh pinned client and treat code AUTH003 as an expired token.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.CategoryPickerFragment;
import app.core.DataResetHelper;
import app.core.DefaultRequestOptions;
import app.core.NamedValue2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.ProgressDialogFragment;
import app.core.SelectionListener;
import app.core.SessionManager;
import app.core.UserSession;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of the government-user path (OccDetailsActivity, type "5" -> GovtDetailsActivity ->
 * here): the ministry category chosen on the grid (extras MINISTRY_CATEGORY and
 * MINISTRY_CATEGORY_NAME), the user type (picked from "master-user-types"), the office and the
 * designation are saved to "personal-profile".
 */
public class OrganizationDetailsActivity extends BaseActivity implements SelectionListener {

    /**
     * Also the starting userTypeId, so a user who never opens the picker is saved with type "5".
     */
    public static final String GOVERNMENT_USER_TYPE = "5";

    /**
     * One dialog instance serves every update attempt on this screen.
     */
    public ProgressDialogFragment loadingDialog = new ProgressDialogFragment();
    public CategoryPickerFragment userTypePicker;

    public String categoryId = "";
    public String categoryName = "";
    public String userTypeId = GOVERNMENT_USER_TYPE;
    public String userTypeName = "";

    public TextView categoryText;
    public TextView userTypeText;
    public EditText officeInput;
    public EditText designationInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_details);

        GovtDetailsActivity.styleWindow(this);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        // Users who are not logged in are sent to the welcome screen and every activity in this
        // task is finished.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }

        Intent intent = getIntent();
        // The extra wins over the stored id; when neither is present the id stays "", and Next
        // then refuses to continue.
        if (intent.getStringExtra("MINISTRY_CATEGORY") != null) {
            categoryId = intent.getStringExtra("MINISTRY_CATEGORY");
        } else {
            categoryId = PreferenceStore2.getString("GIM_PROFILE_MINISTRY_CATEGORY_ID", "", getApplicationContext());
        }
        // Without this extra the name stays empty and NamesLoadTask looks it up from
        // "master-ministry-categories".
        if (intent.getStringExtra("MINISTRY_CATEGORY_NAME") != null) {
            categoryName = intent.getStringExtra("MINISTRY_CATEGORY_NAME");
        }

        categoryText = findViewById(R.id.txt_category);
        userTypeText = findViewById(R.id.txt_user_type);
        officeInput = findViewById(R.id.office);
        designationInput = findViewById(R.id.designation);

        categoryText.setText(categoryName);
        officeInput.setText(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
        designationInput.setText(PreferenceStore2.getString("GIM_PROFILE_DESIGNATION", "", getApplicationContext()));

        userTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on each tap with the current category id as a one-element
                // list; onCategorySelected later reads this instance's loaded entries to find the
                // chosen name.
                userTypePicker = new CategoryPickerFragment(Collections.singletonList(categoryId), OrganizationDetailsActivity.this, "");
                userTypePicker.setStyle(0, R.style.DialogFragmentTheme);
                userTypePicker.show(getSupportFragmentManager(), "CategoryPickerFragment");
            }
        });

        findViewById(R.id.imLogoNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category is checked first and then both text fields; the fields are trimmed,
                // so input of only spaces counts as empty.
                if (categoryId.isEmpty()) {
                    SKToast.show(OrganizationDetailsActivity.this, "Please select a category", SKToast.POSITION.TOP);
                    return;
                }
                if (officeInput.getText().toString().trim().isEmpty() || designationInput.getText().toString().trim().isEmpty()) {
                    SKToast.show(OrganizationDetailsActivity.this, "Please fill all values", SKToast.POSITION.TOP);
                    return;
                }
                new ProfileUpdateTask().execute("");
            }
        });

        // The name lookup starts right after the views are set up and does not wait for any user
        // action.
        new NamesLoadTask().execute("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picker hands back the id of the chosen user type; its name is taken from the list the
     * picker loaded.
     */
    @Override
    public void onCategorySelected(List<String> ids, String category, boolean selected) {
        // A deselection or a null id is ignored, so the previous user type stays.
        if (!selected || category == null) {
            return;
        }
        userTypeId = category;
        // Cleared first so an id missing from the picker's list shows a blank name instead of the
        // old one; the loop does not stop at a match, so with duplicate ids the last entry's name
        // is used.
        userTypeName = "";
        if (userTypePicker != null) {
            for (NamedValue2 entry : userTypePicker.categories) {
                if (entry.getKey().equals(category)) {
                    userTypeName = entry.getValue();
                }
            }
        }
        userTypeText.setText(userTypeName);
    }

    /**
     * GETs the endpoint stored under the given name with the bearer token. Returns the body when
     * its status is "success" and it has "data", otherwise "error".
     */
    public final String fetchMaster(String endpointName) throws IOException, JSONException {
        String url = PreferenceStore.getEndpoint(GIMApplication.getAppContext(), endpointName);
        // With no URL stored under this name no request is made, and callers get the same "error"
        // they get for a failed request.
        if (url.isEmpty()) {
            return "error";
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .get()
                .build();
        Response response = newClient().newCall(request).execute();
        String body = response.body().string();
        // The body is read completely before the response is closed; the status code used below is
        // still available after closing.
        response.close();
        // A body that is not JSON throws JSONException to the caller, which NamesLoadTask logs.
        JSONObject json = new JSONObject(body);
        if (response.isSuccessful()) {
            if (json.optString("status").equalsIgnoreCase("success") && json.has("data")) {
                return body;
            }
        } else if (json.optString("code").equalsIgnoreCase("AUTH003")) {
            // After the token refresh this call still returns "error", so the name is not fetched
            // again here.
            SessionManager.refreshTokenIfExpired(true);
        }
        return "error";
    }

    /**
     * The name of the entry with the given id in a master list body, or "" when it is not there.
     */
    public static String nameOf(String body, String id) throws JSONException {
        // The "error" value from fetchMaster gives an empty name. Example: data
        // [{"id":5,"name":"Secretariat"}] with id "5" gives "Secretariat", because optString turns
        // the number 5 into "5".
        if (body.equals("error")) {
            return "";
        }
        JSONArray data = new JSONObject(body).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            if (entry.optString("id").equals(id)) {
                return entry.optString("name");
            }
        }
        return "";
    }

    public final OkHttpClient newClient() {
        // Each request gets a new client with the certificate pinner from DefaultRequestOptions,
        // 10-second connect and read timeouts and a 30-second write timeout.
        return new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Posts the choices; ids go as integers as on the other profile screens. Returns "success" or
     * the message to show.
     */
    public final String updateProfile() throws IOException, JSONException {
        String url = PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "personal-profile");
        JSONObject postData = new JSONObject();
        // Integer.valueOf throws NumberFormatException for an empty or non-numeric id;
        // ProfileUpdateTask catches it and reports "error".
        postData.put("user_type_id", Integer.valueOf(userTypeId));
        postData.put("ministry_category_id", Integer.valueOf(categoryId));
        postData.put("ou", officeInput.getText().toString().trim());
        postData.put("designation", designationInput.getText().toString().trim());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postData.toString());
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(body)
                .build();
        Response response = newClient().newCall(request).execute();
        String responseData = response.body().string();
        response.close();
        JSONObject json = new JSONObject(responseData);
        if (response.isSuccessful() && json.optString("status").equalsIgnoreCase("success")) {
            // When the server sends a profile object it is stored locally; a missing or JSON-null
            // "data" marks the profile as not saved, and the result is still "success".
            if (json.has("data") && json.get("data") != JSONObject.NULL) {
                DataResetHelper.saveProfile(json.getJSONObject("data"));
            } else {
                DataResetHelper.setProfileSaved(false);
            }
            return "success";
        }
        // Runs for every failure, including a 2xx response whose status is not "success".
        if (json.optString("code").equalsIgnoreCase("AUTH003")) {
            SessionManager.refreshTokenIfExpired(true);
        }
        // The server's message is used when present, and otherwise the fixed text "Error".
        return json.has("message") ? json.getString("message") : "Error";
    }

    /**
     * Fills in the names of the user type and, when the extra did not bring it, of the category.
     */
    public class NamesLoadTask extends AsyncTask<String, Integer, String[]> {

        @Override
        public String[] doInBackground(String... params) {
            // Starts from the current names, so a failed lookup leaves them as they were.
            String[] names = {userTypeName, categoryName};
            try {
                names[0] = nameOf(fetchMaster("master-user-types"), userTypeId);
                // The category is looked up only when no name came with the intent.
                if (categoryName.isEmpty()) {
                    names[1] = nameOf(fetchMaster("master-ministry-categories"), categoryId);
                }
            } catch (IOException | JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }
            return names;
        }

        @Override
        public void onPostExecute(String[] names) {
            // A user type chosen in the picker while the lookup was running is kept and not
            // overwritten by the fetched name.
            if (userTypeName.isEmpty()) {
                userTypeName = names[0];
                userTypeText.setText(userTypeName);
            }
            // names[1] is either the fetched name or the name passed in, so assigning it always is
            // safe for a name from the extra.
            categoryName = names[1];
            categoryText.setText(categoryName);
        }
    }

    public class ProfileUpdateTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown before the background post starts and closed in onPostExecute whatever the
            // outcome.
            loadingDialog.show(getActivityContext(), "Please wait...");
        }

        @Override
        public String doInBackground(String... params) {
            try {
                return updateProfile();
            } catch (IOException | JSONException | NumberFormatException e) {
                AppLogger.log(e.getMessage(), e);
            }
            return "error";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The dismiss can throw if the activity's state has already been saved; the error
                // is logged and the result is still shown.
                loadingDialog.dismiss();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
            // Any result other than "success", including "error" from a caught exception, is
            // appended to the failure message and the screen stays open.
            if (result.equals("success")) {
                SKToast.show(getApplicationContext(), "Profile updated!", SKToast.POSITION.TOP);
                finish();
            } else {
                SKToast.show(getApplicationContext(), "Profile updation failed. " + result, SKToast.POSITION.TOP);
            }
        }
    }
}
