/*
 * Shows a dialog listing categories fetched from a server and reports the one the user taps.
 * onCreate prepares a progress dialog, and onCreateView wires the views and starts
 * LoadCategoriesTask. The task's onPreExecute shows that dialog, its background step calls
 * fetchCategories for the raw JSON text, and its onPostExecute turns the data array into list rows
 * and dismisses the dialog. fetchCategories reports failure by returning the string "error" rather
 * than throwing, and onPostExecute skips parsing when it sees it. A tap passes the row's key, with
 * the ids given at construction, to the listener, and then the dialog closes.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CategoryPickerFragment extends BaseDialogFragment {

    public ListView listView;
    public ProgressDialogFragment loadingDialog;
    public TextView titleView;
    public ImageView closeButton;
    /**
     * Rows built from the server's data array. onPostExecute appends to this list, and the adapter
     * displays it directly.
     */
    public ArrayList<NamedValue2> categories = new ArrayList<>();
    public SelectionListener listener;
    public List<String> ids;

    public CategoryPickerFragment() {
    }

    /**
     * The ids are not read here; they are only handed back unchanged to the listener on selection.
     * A null listener means a tap only closes the dialog.
     */
    public CategoryPickerFragment(List<String> ids, SelectionListener listener, String search) {
        categories = new ArrayList<>();
        this.listener = listener;
        this.ids = ids;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView starts the task, because onPreExecute calls show on it
        // and would fail on null.
        loadingDialog = new ProgressDialogFragment();
        if (getArguments() != null) {
            int mColumnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_invitation_type_list, container, false);
        Context context = view.getContext();
        listView = view.findViewById(R.id.listView);
        titleView = view.findViewById(R.id.name);
        closeButton = view.findViewById(R.id.close);
        final EditText etSearch = view.findViewById(R.id.etSearch);
        // The task starts each time the view is created, and doInBackground ignores the
        // empty-string argument.
        new LoadCategoriesTask().execute("");

        titleView.setText("Select Category");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (listener != null) {
                    // The adapter set in onPostExecute holds NamedValue2 objects, so the cast
                    // matches every row.
                    NamedValue2 tempCategory = (NamedValue2) listView.getItemAtPosition(position);
                    String category = tempCategory.getKey();
                    listener.onCategorySelected(ids, category, true);
                }
                dismiss();
            }
        });
        return view;
    }


    public class LoadCategoriesTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... strings) {
            try {
                return fetchCategories();
            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }
            // Reached when fetchCategories throws. IOException and JSONException are logged and
            // reduced to the same "error" marker that a failed response returns.
            return "error";
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(String result) {
            // Any result other than the marker is the full response text, which fetchCategories
            // has already checked for a data field.
            if (!(result.equals("error"))) {
                JSONArray jsonArray;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("data")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // Each element needs string id and name fields. A missing one throws
                            // JSONException, which ends the loop, leaves the earlier rows in the
                            // list and skips setting the adapter.
                            categories.add(new NamedValue2(jsonObject1.getString("id"), jsonObject1.getString("name")));
                        }
                        ArrayAdapter<NamedValue2> adapter = new ArrayAdapter<NamedValue2>(listView.getContext(),
                                R.layout.list_item, R.id.product_name, categories);
                        listView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }

            // The dialog is dismissed on both the success and the error paths, and exceptions from
            // dismiss are only logged.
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
            // Runs on the main thread before doInBackground, so the progress dialog is visible for
            // the whole network call.
            loadingDialog.show(getFragmentManager(), "Please wait..");
        }
    }

    /**
     * Performs a blocking GET and returns the body text only when the HTTP call succeeds and the
     * JSON has status "success" (case ignored) and a data field. Every other outcome returns
     * "error". It runs on the task's background thread because execute blocks.
     */
    public String fetchCategories() throws IOException, JSONException {
        // The endpoint URL is read from stored preferences under the key master-user-types, and
        // the access token is sent as a Bearer header.
        String API_URL = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "master-user-types"));

        // A new client is built for each call, with certificate pinning from
        // DefaultRequestOptions, 10-second connect and read timeouts and a 30-second write
        // timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(API_URL)
                .header("Authorization", "Bearer " + UserSession.getAccessToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .get()
                .build();
        Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            String data = response.body().string();
            JSONObject json = new JSONObject(data);
            response.close();
            // A successful response whose status is not success, or which lacks data, falls
            // through to the final "error" return.
            if (json.has("status") && json.getString("status").equalsIgnoreCase("success"))
            {
                if (json.has("data")) {
                    AppLogger.log(data, null);
                    return data;
                }
            }
        } else {
            try {
                String errorBody = response.body().string();
                JSONObject json = new JSONObject(errorBody);
                AppLogger.log("API Call " + errorBody, null);
                // An error body with code AUTH003 asks SessionManager to refresh the token. This
                // call still returns "error", so this load shows no rows. A body that cannot be
                // parsed is logged and ignored.
                if (json.has("code") && json.getString("code").equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        }
        return "error";
    }

}
