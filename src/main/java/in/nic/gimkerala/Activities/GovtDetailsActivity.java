/*
 * Lists ministry categories fetched from a server endpoint in a grid, marks the category saved in
 * the user's profile, and opens OrganizationDetailsActivity for whichever category is tapped.
 * onCreate checks the login flag, then starts FetchCategoriesTask only when the profile account
 * status is "V" or FeatureFlags.isEnabled(35) is true; otherwise it shows a verification message
 * instead. The task runs fetchCategoriesJson on a background thread, which returns the raw JSON or
 * the sentinel string "error". onPostExecute parses the data array into the shared categories list
 * and binds a new adapter to the grid. A progress dialog is shown in onPreExecute and dismissed at
 * the end of onPostExecute.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import app.core.SessionManager;
import app.core.CategoryItem;
import okhttp3.Response;
import app.core.PreferenceStore;
import app.core.DefaultRequestOptions;
import okhttp3.OkHttpClient;
import app.core.BaseActivity;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.ProgressDialogFragment;
import app.core.PreferenceStore2;
import app.core.FeatureFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovtDetailsActivity extends BaseActivity {
    public GridView categoryGrid;
    public CategoryAdapter categoryAdapter;

    /**
     * The profile's category id. Any fetched category whose id equals it is shown with a tick.
     */
    public String categoryId;
    public ProgressDialogFragment loadingDialog = new ProgressDialogFragment();

    /**
     * Filled by FetchCategoriesTask. Each CategoryAdapter is built over this same list object.
     */
    public ArrayList<CategoryItem> categories = new ArrayList();

    public static void styleWindow(Activity activity) {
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
     * Runs on the calling thread and blocks on the network, so it is called only from
     * FetchCategoriesTask.doInBackground. The URL comes from the "master-ministry-categories"
     * preference.
     */
    public final String fetchCategoriesJson() throws IOException, JSONException {
        String apiUrl = String.format(PreferenceStore.getString(GIMApplication.getAppContext(),"master-ministry-categories"));

        // The client uses certificate pinning from DefaultRequestOptions, with 10 s connect and
        // read timeouts and a 30 s write timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(apiUrl)
                .addHeader("Authorization", "Bearer " +  UserSession.getToken())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .get()
                .build();

        Response response = client.newCall(request).execute();

        // The body is returned only when three things hold: the HTTP status is 2xx, "status"
        // equals "success" ignoring case, and a "data" key is present. Every other outcome ends at
        // return "error".
        if (response.isSuccessful()) {
            String responseData = response.body().string();
            JSONObject jsonObject = new JSONObject(responseData);
            response.close(); // Close response
            if (!jsonObject.has("status") || !jsonObject.getString("status").equalsIgnoreCase("success") || !jsonObject.has("data")) {
            } else {
                return responseData; // Return the response
            }
        } else {
            // For a non-2xx reply the body is parsed only to find an error code. A body that is
            // missing or not JSON is just logged.
            try {
                String responseData = response.body().string();
                JSONObject jsonObject = new JSONObject(responseData);
                AppLogger.error("API Call " + responseData, null);
                // An AUTH003 code asks SessionManager to refresh the token. This call still
                // returns "error"; nothing is retried here.
                if (jsonObject.has("code") && jsonObject.getString("code").equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
            } catch (Exception e) {
                AppLogger.error(e.getMessage(), e);
            }
            AppLogger.error("API Call HTTP " + response.code(), null);
        }
        return "error";
    }

    public GovtDetailsActivity() {
    }

    /**
     * Passes the category's id and name to the details screen, then finishes this one so that
     * going back from details does not land here.
     */
    public final void openOrganizationDetails(CategoryItem item) {

        Intent i = new Intent(GovtDetailsActivity.this, OrganizationDetailsActivity.class);
        i.putExtra("MINISTRY_CATEGORY", item.getId());
        i.putExtra("MINISTRY_CATEGORY_NAME", item.getName());
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_govt_details);

        styleWindow(this);
        setupToolbar(findViewById(R.id.toolbar));
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        styleWindow(this);

        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())){
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        // Read before the fetch starts, because onPostExecute compares each fetched id against it.
        this.categoryId = PreferenceStore2.getString("GIM_PROFILE_MINISTRY_CATEGORY_ID","",getApplicationContext());
        this.categoryGrid = (GridView) findViewById(R.id.gridView);
        // Binds the grid to the still-empty list first, so it renders empty until the task sets
        // its own adapter.
        this.categoryAdapter = new CategoryAdapter(this, R.layout.ministry_category_item, this.categories);
        this.categoryGrid.setAdapter(this.categoryAdapter);
        // Fetching is allowed for account status "V" or when feature flag 35 is on. Otherwise the
        // grid stays empty and a verification prompt is shown.
        if (PreferenceStore2.getString("GIM_PROFILE_ACCOUNT_STATUS", "",getApplicationContext()).equalsIgnoreCase("V") || FeatureFlags.isEnabled(35)) {
            new FetchCategoriesTask().execute(new String[]{""});
        } else {
            ((TextView) findViewById(R.id.textView4)).setText("Please contact your office for verification");
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders each category as a name with a tick icon that is visible only when isSelected() is
     * true. Tapping a cell opens that category's organization details.
     */
    public class CategoryAdapter extends ArrayAdapter {
        public ArrayList<CategoryItem> categories = new ArrayList();

        public CategoryAdapter(Context context, int textViewResourceId, ArrayList<CategoryItem> objects) {
            super(context, textViewResourceId, objects);
            this.categories = objects;
        }

        /**
         * Delegates to ArrayAdapter, which wraps the same list passed to the constructor, so the
         * count matches categories.
         */
        public int getCount() {
            return super.getCount();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every position and convertView is not reused.
            View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ministry_category_item, null);
            TextView text = v.findViewById(R.id.text);
            ((ImageView) v.findViewById(R.id.imgSelected)).setVisibility(this.categories.get(position).isSelected() ? View.VISIBLE : View.GONE);
            text.setText(this.categories.get(position).getName());
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GovtDetailsActivity.this.openOrganizationDetails(CategoryAdapter.this.categories.get(position));
                }
            });
            return v;
        }
    }

    public class FetchCategoriesTask extends AsyncTask<String, Integer, String> {
        public FetchCategoriesTask() {
        }

        /**
         * IOException and JSONException are turned into "error", so onPostExecute receives that
         * sentinel instead of an exception.
         */
        public String doInBackground(String... states) {
            try {
                return GovtDetailsActivity.this.fetchCategoriesJson();
            } catch (IOException e) {
                AppLogger.error(e.getMessage(), e);
                return "error";
            } catch (JSONException e2) {
                AppLogger.error(e2.getMessage(), e2);
                return "error";
            }
        }

        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * On success, each element of "data" must have string "id" and "name" fields. A missing
         * key throws JSONException, which is logged and stops the loop.
         */
        public void onPostExecute(String result) {
            if (!result.equals("error")) {
                try {
                    JSONObject data = new JSONObject(result);
                    if (data.has("data")) {
                        JSONArray dataArray = data.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);
                            CategoryItem categoryItem = new CategoryItem(obj.getString("id"), obj.getString("name"));
                            // Marks the profile's own category so getView shows its tick.
                            if (categoryItem.getId().equals(GovtDetailsActivity.this.categoryId)) {
                                categoryItem.setSelected(true);
                            }
                            GovtDetailsActivity.this.categories.add(categoryItem);
                        }

                        // Creating and setting a new adapter redraws the grid with the filled
                        // list; no notifyDataSetChanged call is used.
                        GovtDetailsActivity.this.categoryAdapter = new CategoryAdapter(GovtDetailsActivity.this, R.layout.ministry_category_item, GovtDetailsActivity.this.categories);
                        GovtDetailsActivity.this.categoryGrid.setAdapter(GovtDetailsActivity.this.categoryAdapter);
                    }
                } catch (JSONException e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }
            // Dismissal is wrapped in try/catch, so a dialog that can no longer be dismissed, for
            // example because the activity has gone, only produces a log entry.
            if (GovtDetailsActivity.this.loadingDialog != null) {
                try {
                    GovtDetailsActivity.this.loadingDialog.dismiss();
                } catch (Exception e2) {
                    AppLogger.error(e2.getMessage(), e2);
                }
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before doInBackground starts and is closed in
            // onPostExecute.
            GovtDetailsActivity.this.loadingDialog.show(GovtDetailsActivity.this.getHostContext(), "Please wait...");
        }
    }
}
