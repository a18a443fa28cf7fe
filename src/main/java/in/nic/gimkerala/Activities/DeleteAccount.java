/*
 * Lets a signed-in user pick a reason and delete their account on the server. On creation the
 * spinner gets a fixed placeholder, then reasons fetched from the server are appended to it.
 * Choosing any entry other than the placeholder enables the delete button, and choosing the entry
 * titled "Other" reveals a free-text field. The delete action asks for confirmation, shows a
 * progress dialog and posts the reason's position, the free text, the device id and the refresh
 * token. A "success" reply wipes local preferences and session and hands off to the logout
 * redirect, while any other reply shows a message.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.ArrayList;

import app.core.BaseActivity;
import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.AppInfo;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.ProgressDialogFragment;
import okhttp3.RequestBody;
import app.core.SessionCleaner;
import android.view.ContextThemeWrapper;
import app.core.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccount extends BaseActivity {

    public Toolbar toolbar;

    /**
     * Backing list for the spinner adapter: index 0 is the placeholder added in onCreate, and
     * server reasons follow in response order.
     */
    public ArrayList<String> reasonList;

    public Spinner reasonSpinner;
    public ArrayAdapter<String> reasonAdapter;

    public TextInputLayout otherReasonLayout;
    public EditText otherReasonEdit;

    public Button deleteButton;

    /**
     * selectedReason is the spinner position, not a server id, so the first fetched reason sits at
     * position 1 and is sent as reason_code 1. reasonIndex is only the loop counter of
     * loadReasons.
     */
    public int selectedReason, reasonIndex;
    /**
     * Shared by the confirmation dialog and the delete callbacks, which show and hide it.
     */
    public ProgressDialogFragment progressHelper;

    /**
     * Makes the status bar transparent and sets the app-bar gradient as the window background, so
     * the gradient shows behind the status bar.
     */
    public static void setTransparentSystemBars(Activity activity) {
        // The bar colour setters exist only from API 21, so older devices keep their default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);

            Window window = activity.getWindow();

            // Without this flag the window does not draw the system bar backgrounds and the
            // colours below have no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        // initiate the reason array list
        reasonList = new ArrayList<String>();
        reasonSpinner = (Spinner) findViewById(R.id.reason);
        otherReasonLayout = (TextInputLayout) findViewById(R.id.other);
        otherReasonEdit = (EditText) findViewById(R.id.otheredit);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        setTransparentSystemBars(this);

        // The adapter wraps reasonList itself, so later additions appear once notifyDataSetChanged
        // is called.
        reasonAdapter = new ArrayAdapter<String>(DeleteAccount.this, android.R.layout.simple_spinner_item, reasonList);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Add default value into list
        reasonList.add("Select the reason");

        // The placeholder is added before the adapter is attached and before the fetch starts,
        // which keeps it at position 0 whatever the server returns.
        reasonSpinner.setAdapter(reasonAdapter);

        progressHelper = new ProgressDialogFragment();

        // The fetch is asynchronous, and its results are appended on the UI thread after the
        // listener below is in place.
        loadReasons();

        deleteButton = (Button) findViewById(R.id.delete_button);

        // The spinner also reports its initial position 0 once laid out, so the button starts
        // disabled.
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                selectedReason = i;

                // Position 0 is the placeholder, so a real reason must be chosen before the button
                // is usable.
                if(i == 0){
                    deleteButton.setEnabled(false);
                    deleteButton.setBackgroundResource(R.drawable.delete_button_disable);
                }else {
                    deleteButton.setEnabled(true);
                    deleteButton.setBackgroundResource(R.drawable.delete_button);
                }

                // The entry text must equal "Other" exactly. Leaving that entry hides the field
                // but keeps any typed text, which deleteAccount still sends.
                if(reasonSpinner.getSelectedItem().equals("Other")){

                    otherReasonLayout.setVisibility(View.VISIBLE);

                }else {
                    otherReasonLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, and every item is reported as handled by
        // returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * With the placeholder selected this only shows a toast; otherwise it asks for confirmation
     * before anything is sent.
     */
    public void reasoncheck(View v) {
        if (selectedReason == 0) {
            SKToast.show(getApplicationContext(),"Please select a reason");
        } else {

            Dialog confirmation = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                    .setTitle("Delete Account")
                    .setMessage(Html.fromHtml("Are you sure you want to delete this account? If you delete the account, all your Sandes data and chat history will be cleared."))
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before the request and stays up until a
                            // callback hides it or the success path leaves the screen.
                            progressHelper.showProgress(getActivityContext(), "Please wait...");
                            deleteAccount();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // Taps outside the dialog do not dismiss it, so only YES or NO closes it.
            confirmation.setCanceledOnTouchOutside(false);

            confirmation.show();
        }

    }

    /**
     * Builds the JSON request from the current selection and posts it asynchronously; the outcome
     * is handled in the callback, not returned.
     */
    public void deleteAccount(){
        String URL = String.format(PreferenceStore.getEndpoint(GIMApplication.getInstance(), "delete-account"));
        JSONObject jsonRequest = new JSONObject();

        if(otherReasonEdit.getText()==null){
            otherReasonEdit.setText("");
        }

        try {
            jsonRequest.put("device_id", AppInfo.getDeviceId(GIMApplication.getInstance()));
            // The spinner position is sent, for example 2 for the second reason the server listed.
            jsonRequest.put("reason_code", selectedReason);
            jsonRequest.put("other_reason", otherReasonEdit.getText());
            jsonRequest.put("refresh_token", UserSession.getRefreshToken());
        } catch (JSONException ignored) {
        }
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonRequest.toString()
        );
        // With no configured endpoint, no request is made.
        if (!URL.isEmpty()) {
            new OkHttpClient().newCall(
                    new Request.Builder()
                            .url(URL)
                            .header("Authorization", "Bearer " + UserSession.getAccessToken())
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .post(body)
                            .build()
            ).enqueue(new Callback() {
                // A network failure only hides the progress dialog; no message is shown and
                // nothing local is cleared.
                @Override
                public void onFailure(Call call, IOException error) {
                    progressHelper.hideProgress();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Runs on an OkHttp worker thread, so the body is read here in full and the
                    // views are only touched inside the runOnUiThread block.
                    String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                // Only a status of exactly "success" deletes local data. A missing
                                // status field throws and falls into the catch below.
                                if (json.getString("status").equals("success")) {
                                    // All local stores, the session and the PREF_GIM preferences
                                    // are cleared before redirecting. commit writes synchronously,
                                    // so the wipe is finished when the redirect starts.
                                    PreferenceStore2.clear();
                                    PreferenceStore.clear();
                                    UserSession.clear();
                                    GIMApplication.getInstance()
                                            .getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE)
                                            .edit().clear().commit();
                                    SessionCleaner.logoutAndRedirect(DeleteAccount.this);
                                } else {

                                    // Prefers the server's own message and falls back to the
                                    // bundled error text.
                                    if (json.has("message")) {
                                        SKToast.show(GIMApplication.getInstance(),json.getString("message"));
                                    } else {
                                        SKToast.show(GIMApplication.getInstance(),getString(R.string.error_delete_account));
                                    }

                                    progressHelper.hideProgress();
                                }
                            } catch (JSONException e) {
                                SKToast.show(GIMApplication.getInstance(),getString(R.string.error_delete_account));
                                progressHelper.hideProgress();
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Fetches the reason names and appends each entry's "reason" field to reasonList in the order
     * of the "data" array.
     */
    public void loadReasons(){

        String URL = String.format(PreferenceStore.getEndpoint(GIMApplication.getInstance(), "master-account-delete-reasons"));
        if (!URL.isEmpty()) {
            new OkHttpClient().newCall(
                    new Request.Builder()
                            .url(URL)
                            .header("Authorization", "Bearer " + UserSession.getAccessToken())
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .get()
                            .build()
            ).enqueue(new Callback() {
                // On failure only the placeholder remains, so the delete button can never be
                // enabled.
                @Override
                public void onFailure(Call call, IOException error) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String getResponse = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(getResponse);

                                // A reply without a "data" array, or an entry without "reason",
                                // throws and ends the loop. Entries already appended stay in the
                                // list, but the adapter is not notified of them.
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                for (reasonIndex = 0; reasonIndex < jsonArray.length(); reasonIndex++){

                                    JSONObject reasonObject = jsonArray.getJSONObject(reasonIndex);

                                    String reason = reasonObject.getString("reason");

                                    reasonList.add(reason);

                                }
                                // The adapter learns of the new entries only here; without this
                                // call the spinner keeps showing just the placeholder.
                                reasonAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                            }
                        }
                    });
                }
            });
        }

    }
}
