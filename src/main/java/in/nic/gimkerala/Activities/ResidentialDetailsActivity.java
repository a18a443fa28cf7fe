/*
 * Lets a logged-in user pick a country, state and district from three chained spinners and posts
 * the chosen ids to a profile endpoint. onCreate reads previously saved ids from PreferenceStore2
 * and starts a LocationLoadTask for countries. Each country or state selection empties the lists
 * below it and loads the next level, using the currently selected id in the request URL. Each
 * loaded list gets a placeholder with an empty id at position 0 and is preselected to the saved
 * id. The next button requires three non-empty ids before ProfileUpdateTask sends them and closes
 * the screen; both tasks share one loading dialog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import app.core.PreferenceStore2;
import app.core.BaseActivity;
import app.core.DataResetHelper;
import app.core.DefaultRequestOptions;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.ProgressDialogFragment;
import app.core.LocationItem;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import okhttp3.RequestBody;
import app.core.SessionManager;
import app.core.UserSession;
import app.core.ValidationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResidentialDetailsActivity extends BaseActivity {

    /**
     * Shared by both tasks: each task shows it in onPreExecute and dismisses it in onPostExecute,
     * logging any dismiss failure.
     */
    public ProgressDialogFragment loadingDialog = new ProgressDialogFragment();

    /**
     * Refilled in place on every load and handed to a new LocationAdapter, so each adapter's items
     * is this same list object.
     */
    public ArrayList<LocationItem> countryList = new ArrayList<>();
    public ArrayList<LocationItem> stateList = new ArrayList<>();
    public ArrayList<LocationItem> districtList = new ArrayList<>();

    public Spinner countrySpinner;
    public LocationAdapter countryAdapter;
    public Spinner stateSpinner;
    public LocationAdapter stateAdapter;
    public Spinner districtSpinner;
    public LocationAdapter districtAdapter;
    /**
     * Read once in onCreate and used only to preselect entries as lists arrive. They default to
     * "", which matches the placeholder's empty id, so with nothing saved indexOfId picks position
     * 0.
     */
    public String savedCountryId;
    public String savedStateId;
    public String savedDistrictId;

    /**
     * Only on Lollipop and later: the status bar becomes transparent so the gradient set as the
     * window background shows behind it, and the navigation bar gets a fixed colour; older
     * versions are left unchanged.
     */
    public static void applyTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            w.setBackgroundDrawable(background);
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
        setContentView(R.layout.activity_residential_details);
        // Without the LOGGED_IN flag the user is sent to WelcomeActivity1, and finishAffinity
        // closes this activity and those below it in the task.
        if(!PreferenceStore2.getBoolean("LOGGED_IN",false,
                getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(i);
            finishAffinity();
        }
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);
        savedCountryId = PreferenceStore2.getString("GIM_PROFILE_COUNTRY_ID", "", getApplicationContext());
        savedStateId = PreferenceStore2.getString("GIM_PROFILE_STATE_ID", "", getApplicationContext());
        savedDistrictId = PreferenceStore2.getString("GIM_PROFILE_DISTRICT_ID", "", getApplicationContext());

        countrySpinner = findViewById(R.id.spinnerCountry);
        stateSpinner = findViewById(R.id.spinnerState);
        districtSpinner = findViewById(R.id.spinnerDistrict);

        // Any selection, including the placeholder, empties the state and district items, which
        // are the stateList and districtList objects themselves, and refreshes both spinners. Only
        // a real entry (position not 0) loads states. Because the preselection done after loading
        // also reaches this listener, a saved country leads on to loading its states.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selPos, long l) {
                if(stateAdapter!=null&&stateAdapter.items!=null){
                    stateAdapter.items.clear();stateAdapter.notifyDataSetChanged();
                }
                if(districtAdapter!=null&&districtAdapter.items!=null){
                    districtAdapter.items.clear();districtAdapter.notifyDataSetChanged();
                }
                if(selPos!=0)
                    new LocationLoadTask().execute(115);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Same pattern one level down: a state change empties the districts, and only a real state
        // (position not 0) triggers the district load.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selPos, long l) {
                if(districtAdapter!=null&&districtAdapter.items!=null){
                    districtAdapter.items.clear();districtAdapter.notifyDataSetChanged();
                }
                if(selPos!=0)
                    new LocationLoadTask().execute(121);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A district choice needs no follow-up; its id is read only when the next button is
        // tapped.
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selPos, long l) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        findViewById(R.id.imLogoNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty id means the placeholder is chosen or the spinner has no items, since
                // the getters return "" for a null selection.
                if(getSelectedCountryId().isEmpty()||getSelectedStateId().isEmpty()||getSelectedDistrictId().isEmpty()) {
                    SKToast.show(ResidentialDetailsActivity.this,"Please fill all values", SKToast.POSITION.TOP);
                    return;
                }
                new ProfileUpdateTask().execute("");
            }
        });
        // Starts the chain; state and district loads follow from the selection listeners.
        new LocationLoadTask().execute(111);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen like back does.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Request codes: 111 loads countries, 115 states, 121 districts
    public class LocationLoadTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Set from the first parameter in doInBackground so onPostExecute knows which list and
         * spinner the result belongs to.
         */
        public int reqType = 0;

        @Override
        public String doInBackground(Integer... param) {
            reqType = param[0];
            try {
                return fetchLocations(param[0]);
            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (ValidationException e) {
                return "error:"+e.getMessage();
            }
            return "error";
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(String result) {
            // Every result starting with "error" is shown verbatim as a toast instead of being
            // parsed.
            if(!result.startsWith("error")){
                try {
                    JSONObject obj = new JSONObject(result);
                    if(obj.has("data")) {
                        JSONArray data = obj.getJSONArray("data");
                        // Stays null for any request code other than 111, 115 or 121, so such a
                        // result changes nothing.
                        ArrayList<LocationItem> list = null;
                        if(reqType==111) {
                            countryList.clear();
                            countryList.add(new LocationItem("","(Select a country)"));
                            list = countryList;
                        }
                        else if(reqType==115) {
                            stateList.clear();
                            stateList.add(new LocationItem("","(Select a state)"));
                            list = stateList;
                        }
                        else if(reqType==121) {
                            districtList.clear();
                            districtList.add(new LocationItem("","(Select a district)"));
                            list = districtList;
                        }
                        if(list!=null){
                            // Each entry must carry "id" and "name"; a missing key throws
                            // JSONException, which is logged, and no new adapter is set for that
                            // load.
                            for(int i = 0; i<data.length();i++){
                                JSONObject o = data.getJSONObject(i);
                                LocationItem item = new LocationItem(o.getString("id"),o.getString("name"));
                                list.add(item);
                            }
                            LocationAdapter adapter = new LocationAdapter(ResidentialDetailsActivity.this,R.layout.spinner_item,list);
                            if(reqType==111) {
                                countryAdapter = adapter;
                                countrySpinner.setAdapter(adapter);
                                // indexOfId falls back to 0, so a saved id absent from the new
                                // list selects the placeholder.
                                countrySpinner.setSelection(countryAdapter.indexOfId(savedCountryId));
                            }
                            else if(reqType==115) {
                                stateAdapter = adapter;
                                stateSpinner.setAdapter(adapter);
                                stateSpinner.setSelection(stateAdapter.indexOfId(savedStateId));
                            }
                            else if(reqType==121) {
                                districtAdapter = adapter;
                                districtSpinner.setAdapter(adapter);
                                districtSpinner.setSelection(districtAdapter.indexOfId(savedDistrictId));
                            }
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
            else {
                SKToast.show(ResidentialDetailsActivity.this, result, SKToast.POSITION.TOP);
            }
            // Reached on both the success and error paths, so the dialog is dismissed however the
            // load ended.
            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show(getActivityContext(), "Please wait...");
        }
    }

    /**
     * Array adapter over LocationItem that keeps its own reference to the backing list, so
     * clearing items from outside empties the spinner after notifyDataSetChanged.
     */
    public class LocationAdapter extends ArrayAdapter<LocationItem> {

        public ArrayList<LocationItem> items = new ArrayList<>();

        public LocationAdapter(@NonNull Context context, int resource, ArrayList<LocationItem> objs) {
            super(context,resource,objs);
            items = objs;
        }

        /**
         * Linear scan returning the first match, else 0. Example: items [("", placeholder), ("5",
         * A)] gives 1 for "5" and 0 for "9" or "".
         */
        public int indexOfId(String id){
            for(int i = 0; i<items.size();i++){
                if(items.get(i).getId().equals(id))
                    return i;
            }
            return 0;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View new_msg_view= inflater.inflate(R.layout.spinner_item,null);
            TextView txtDD= (TextView)new_msg_view;
            txtDD.setText(items.get(position).getName());
            return new_msg_view;
        }
    }

    public class ProfileUpdateTask extends AsyncTask<String, Integer, String> {

        @Override
        public String doInBackground(String... strings) {

            try {
                return callUpdateProfile();
            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }
            return "error";
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(String result) {
            // Any result other than "success" is appended to the failure text, for example the
            // server's message. finish() then runs on both outcomes, so the screen closes even
            // after a failed update.
            if(result.equals("success"))
                SKToast.show(getApplicationContext(), "Profile updated!", SKToast.POSITION.TOP);
            else SKToast.show(getApplicationContext(), "Profile updation failed. "+result, SKToast.POSITION.TOP);
            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
            finish();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show(getActivityContext(), "Please wait...");
        }
    }

    /**
     * Chooses the endpoint by request code. The state and district URLs replace {country_id} or
     * {state_id} with the selected parent id. An empty parent id throws ValidationException before
     * any request is made.
     */
    public final String fetchLocations(int reqType) throws ValidationException, IOException, JSONException {
        String url = "";
        if(reqType==111)
            url = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(),"master-countries"));
        else if(reqType==115) {
            if(getSelectedCountryId().isEmpty())
                throw new ValidationException("Please select a country");
            url = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(),"master-states")).replace("{country_id}",getSelectedCountryId());
        }
        else if(reqType==121) {
            if(getSelectedStateId().isEmpty())
                throw new ValidationException("Please select a state");
            url = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(),"master-districts")).replace("{state_id}",getSelectedStateId());
        }
        // A new client is built for every call, with certificate pinning from
        // DefaultRequestOptions, 10-second connect and read timeouts, and a 30-second write
        // timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // Authenticated with the bearer token held by UserSession.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .get()
                .build();
        Response response = client.newCall(request).execute();
        String body = null;
        // Success needs an HTTP 2xx, a "status" of "success" in any letter case, and a "data" key.
        // The whole body is returned and parsed again in onPostExecute; every other case ends in
        // "error".
        if(response.isSuccessful()) {
            body = response.body().string();
            JSONObject jsonResp = new JSONObject(body);
            response.close();
            if(jsonResp.has("status")
                    && jsonResp.getString("status")
                    .equalsIgnoreCase("success")
                    && jsonResp.has("data")) {
                return body;
            }
        }
        else {
            // On a non-2xx reply the body is logged, and an error code of AUTH003 calls
            // SessionManager.refreshTokenIfExpired(true). A body that is not JSON is only logged,
            // and the caller still gets "error".
            try{
                body = response.body().string();
                JSONObject jsonResp = new JSONObject(body);
                AppLogger.log("API Call " + body, null);
                if(jsonResp.has("code")
                        && jsonResp.getString("code")
                        .equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
            }catch(Exception x){
                AppLogger.log(x.getMessage(), x);
            }
        }
        return "error";
    }

    /**
     * Yields "" both for the placeholder and when the spinner has no selected item. The same holds
     * for the state and district getters below.
     */
    public final String getSelectedCountryId() {
        LocationItem item = (LocationItem) countrySpinner.getSelectedItem();
        if (item!=null)
            return item.getId();
        return "";
    }

    public final String getSelectedStateId() {
        LocationItem item = (LocationItem) stateSpinner.getSelectedItem();
        if (item!=null)
            return item.getId();
        return "";
    }

    public final String getSelectedDistrictId() {
        LocationItem item = (LocationItem) districtSpinner.getSelectedItem();
        if (item!=null)
            return item.getId();
        return "";
    }

    /**
     * Sends the three ids as JSON integers, so "12" goes out as 12. It relies on the click handler
     * having rejected empty ids before this runs.
     */
    public final String callUpdateProfile()  throws IOException, JSONException {
        String url = "";
        url = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(),"personal-profile"));
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        JSONObject obj = new JSONObject();
        obj.put("country_id", Integer.valueOf(this.getSelectedCountryId()));
        obj.put("state_id", Integer.valueOf(this.getSelectedStateId()));
        obj.put("district_id", Integer.valueOf(this.getSelectedDistrictId()));

        RequestBody formBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8")
                , obj.toString());
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(formBody)
                .build();

        Response response = client.newCall(request).execute();
        String body = null;
        // When status is "success", a non-null "data" object is stored through
        // DataResetHelper.saveProfile; a missing or null "data" calls clearProfile(false). Status
        // "error" returns the server's message or "Error", and any other status falls through to
        // "Error".
        if(response.isSuccessful()) {
            body = response.body().string();
            JSONObject jsonResp = new JSONObject(body);
            response.close();
            if(jsonResp.has("status")
                    && jsonResp.getString("status")
                    .equalsIgnoreCase("success")) {
                if(jsonResp.has("data")
                    &&!jsonResp.get("data").equals(JSONObject.NULL))
                    DataResetHelper.saveProfile(jsonResp.getJSONObject("data"));
                else
                    DataResetHelper.clearProfile(false);
                return "success";
            }
            else if(jsonResp.has("status")
                    && jsonResp.getString("status")
                    .equalsIgnoreCase("error")) {
                if(jsonResp.has("message")) {
                    return jsonResp.getString("message");
                }
                else return "Error";
            }
        }
        else {
            // Non-2xx replies follow the same AUTH003 refresh as the location fetch and return the
            // server's "message" when present, so the user sees the reason in the failure toast.
            try{
                body = response.body().string();
                JSONObject jsonResp = new JSONObject(body);
                AppLogger.log("API Call " + body, null);
                if(jsonResp.has("code")
                        && jsonResp.getString("code")
                        .equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
                if(jsonResp.has("message")) {
                    return jsonResp.getString("message");
                }
            }catch(Exception x){
                AppLogger.log(x.getMessage(), x);
            }
        }
        return "Error";
    }

}
