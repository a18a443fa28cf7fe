/*
 * Lists the device's contacts that have a usable phone number and lets the user send or resend
 * server invitations to them. At startup the contacts permission is checked, and once it is
 * granted SyncContactsTask runs. It first loads pending invitations from the server into
 * invitedMap and lists those numbers, then walks the contacts provider, normalising and
 * de-duplicating numbers into the adapter. invitedMap is shared by the adapter, both background
 * tasks and onInvite, which uses it to choose between a resend by invitation id and a new invite.
 * Every endpoint URL is built from the stored "auth-logout" URL by replacing "logout".
 */
package in.nic.gimkerala.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import app.core.SessionManager;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import app.core.ContactsAdapter;
import app.core.InviteListener;
import app.core.ContactSync;
import okhttp3.Response;
import app.core.PreferenceStore;
import app.core.DefaultRequestOptions;
import okhttp3.OkHttpClient;
import app.core.BaseActivity;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.ProgressDialogFragment;
import app.core.FeatureFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContacts extends BaseActivity implements InviteListener {

    /**
     * Set by SyncContactsTask to the cursor over all contacts, sorted by display name.
     */
    Cursor cursor;
    Toolbar toolbar;
    SearchView searchView;
    RecyclerView recyclerView;
    List<GimContact> contacts;
    ContactsAdapter adapter;

    /**
     * Maps a mobile number from the server's invitation list to that invitation's id.
     * reloadInvitations fills it, InviteTask removes or reloads entries, and the adapter holds
     * this same instance. Entries are written from background threads.
     */
    Map<String, String> invitedMap = new HashMap<>();

    /**
     * Shows the result text of an InviteTask. Pressing OK refreshes the adapter, so changed
     * invitation state is redrawn before the dialog closes.
     */
    private void showDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Invite");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.refresh();
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    class SyncContactsTask extends AsyncTask<String, String, String> {

        /**
         * Starts at 1 and goes up once per contact row, so it reaches 50 after the 49th row.
         * Progress is published only on that exact value, which gives one early refresh per pass.
         */
        int count = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Used as a set of numbers already listed; the values are always empty strings.
            Map<String, String> hashMap = new HashMap<>();

            ContactSync contactSync = new ContactSync(getApplicationContext());

            List<GimContact> contactList = new ArrayList<GimContact>();

            try {
                // Runs the invitations request on this background thread. Invited numbers are
                // seeded into hashMap first, so a device contact with the same number is skipped
                // later.
                reloadInvitations();
                for (Map.Entry<String, String> entry : invitedMap.entrySet()) {
                    hashMap.put(entry.getKey(), "");
                    GimContact contact = new GimContact();
                    // The display name comes from the device contacts, matched by the invited
                    // number.
                    contact.setName(contactSync.lookupDisplayName(getApplicationContext(), entry.getKey()));
                    contact.setMobileNo(entry.getKey());
                    contactList.add(contact);
                }
                if (contactList.size() > 0)
                    adapter.addContacts(contactList);
            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            } catch (JSONException e) {
                AppLogger.log(e.getMessage(), e);
            }

            ContentResolver cr = getApplicationContext().getContentResolver();
            Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            Uri Phone_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

            // Queries four columns of every contact, ordered by display name ascending.
            cursor = cr.query(CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, SORT_ORDER);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    boolean validatePhone = false;
                    // Cleared on every contact row, so each addContacts call below carries only
                    // this contact's accepted numbers, or none.
                    contactList.clear();
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String coverphoto = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    // The flag is read as a string and parsed. Only contacts with a positive value
                    // get a phone-table query.
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // Fetches just the NUMBER column of the phone rows that belong to this
                        // contact id.
                        Cursor phones = cr.query(Phone_CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (phones.moveToNext()) {
                            // Reset to true for each number, so a rejection of one number does not
                            // carry over to the next.
                            validatePhone = true;
                            // Strips the characters - + . ^ : , ( ) and spaces, e.g. "+91
                            // 98765-43210" becomes "919876543210".
                            String phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[-+.^:,)( ]", "");
                            // Reduce "91"-prefixed or "0"-prefixed numbers to their last ten digits
                            if (phoneNo.length() > 10) {
                                // A 12-digit number is kept only with the "91" prefix, keeping the
                                // last ten digits: "919876543210" becomes "9876543210".
                                if (phoneNo.length() == 12) {
                                    if (phoneNo.startsWith("91")) {
                                        phoneNo = phoneNo.substring(2, 12);
                                    } else {
                                        validatePhone = false;
                                    }
                                } else if (phoneNo.length() == 11) {
                                    if (phoneNo.startsWith("0")) {
                                        phoneNo = phoneNo.substring(1, 11);
                                    } else {
                                        validatePhone = false;
                                    }
                                } else {
                                    validatePhone = false;
                                }
                            }
                            // After the length rules above, an accepted number has between 7 and
                            // 10 characters.
                            if (phoneNo.length() < 7)
                                validatePhone = false;

                            if (validatePhone) {
                                // A number that fails Android's PHONE pattern is skipped, so it is
                                // never added to the dedup set.
                                if (!Patterns.PHONE.matcher(phoneNo).matches())
                                    continue;

                                Boolean alreadyAdded = false;
                                // For the 7-to-10-character numbers that reach this point, both
                                // branches look up the whole string. An invited number therefore
                                // suppresses a contact only when the two strings are identical.
                                if (phoneNo.length() >= 10) {
                                    if (hashMap.containsKey(phoneNo.substring(phoneNo.length() - 10))) {
                                        alreadyAdded = true;
                                    }
                                } else {
                                    if (hashMap.containsKey(phoneNo)) {
                                        alreadyAdded = true;
                                    }
                                }

                                if (alreadyAdded)
                                    continue;

                                // Remember the number so later duplicates are skipped
                                hashMap.put(phoneNo, "");

                                GimContact contact = new GimContact();
                                contact.setName(name);
                                contact.setMobileNo(phoneNo);
                                contact.setCoverphoto(coverphoto);
                                contactList.add(contact);
                            }
                        }
                        phones.close();
                    }
                    count++;
                    // The list may be empty here when the contact had no phone or every number was
                    // rejected.
                    adapter.addContacts(contactList);
                    if (count == 50) {
                        publishProgress("");
                    }
                }
            }
            return "synced";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread, so the first batch shows up before the full pass is done.
            super.onProgressUpdate(values);
            adapter.refresh();
            AppLogger.log("UPDATED " + count, null);
        }

        @Override
        protected void onPostExecute(String s) {
            // A final refresh on the UI thread after every contact row has been added.
            adapter.refresh();
        }
    }

    /**
     * Sends one invitation for a number or email. byId picks a POST that resends an existing
     * invitation by id; otherwise a PUT creates a new one. The returned text is shown in a dialog.
     */
    class InviteTask extends AsyncTask<String, String, String> {

        ProgressDialogFragment loadingDialog;
        String target = null;
        boolean isMobile = true;
        String userType = null;
        boolean byId = false;

        public InviteTask(String target, String uType, boolean isMob, boolean byId) {
            this.target = target;
            this.isMobile = isMob;
            this.userType = uType;
            this.byId = byId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (byId) {
                loadingDialog = new ProgressDialogFragment();
                loadingDialog.show(getSupportFragmentManager(), "Please wait..");
            }
            try {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {

            }
        }

        @Override
        protected String doInBackground(String... strings) {

            String urlPath = null;
            try {

                JSONObject jsonObject = new JSONObject();
                // The client uses the certificate pinner from DefaultRequestOptions, with
                // 10-second connect and read timeouts and a 30-second write timeout.
                OkHttpClient client = new OkHttpClient.Builder()
                        .certificatePinner(DefaultRequestOptions.create())
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(30L, TimeUnit.SECONDS).build();
                if (byId) {
                    // The id comes from invitedMap, and onInvite set byId only when the target was
                    // a key there.
                    String invitationId = invitedMap.get(target);
                    jsonObject.put("id", invitationId);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                    urlPath = PreferenceStore.getString(GIMApplication.getContext(), "auth-logout");
                    // Replaces every "logout" in the stored URL with "invite" to get the
                    // invitation endpoint.
                    String finalUrl = String.format(urlPath).replace("logout", "invite");
                    Request request = new Request.Builder()
                            .url(finalUrl)
                            .addHeader("Authorization", "Bearer " + UserSession.getToken())
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(body).build();
                    // A blocking call, which is allowed here because doInBackground runs off the
                    // main thread.
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String serverResponse = response.body().string();
                        JSONObject jsonObject1 = new JSONObject(serverResponse);
                        response.close();
                        // On success the server's data.status text is returned, and the target is
                        // dropped from invitedMap, so the next invite for it takes the new-invite
                        // path.
                        if (jsonObject1.has("status") && jsonObject1.getString("status").equalsIgnoreCase("success")) {
                            if (jsonObject1.has("data")) {
                                jsonObject = jsonObject1.getJSONObject("data");
                                String invite_status = jsonObject.getString("status");
                                invitedMap.remove(target);
                                return invite_status;
                            }
                        } else if (jsonObject1.has("message")) {
                            return jsonObject1.getString("message");
                        } else {
                            return "Error";
                        }
                    }
                } else {
                    // userType must be numeric. Otherwise Integer.valueOf throws, and the outer
                    // catch returns "Error".
                    jsonObject.put("user_type", Integer.valueOf(userType));
                    // The target goes under "mobile" or "email", depending on how the caller
                    // classified it.
                    if (isMobile) {
                        jsonObject.put("mobile", target);
                    } else {
                        jsonObject.put("email", target);
                    }
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
                    urlPath = PreferenceStore.getString(GIMApplication.getContext(), "auth-logout");
                    String finalUrl = String.format(urlPath).replace("logout", "invite");
                    Request request = new Request.Builder()
                            .url(finalUrl)
                            .addHeader("Authorization", "Bearer " + UserSession.getToken())
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .put(body).build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String serverResponse = response.body().string();
                        JSONObject jsonObject1 = new JSONObject(serverResponse);
                        response.close();
                        if (jsonObject1.has("status") && jsonObject1.getString("status").equalsIgnoreCase("success")) {
                            if (jsonObject1.has("data")) {
                                jsonObject = jsonObject1.getJSONObject("data");
                                String invite_status = jsonObject.getString("status");
                                // Only this exact status text makes the target sync into the
                                // user's contacts through ContactSync, and the message shown is
                                // replaced.
                                if (invite_status.equals("User already registered")) {
                                    ContactSync contactSync = new ContactSync(GIMApplication.getContext());
                                    List<String> numbers = new ArrayList<>();
                                    numbers.add(target);
                                    contactSync.syncContacts(numbers, isMobile);
                                    invite_status = "User added to your contacts";
                                } else {
                                    // Any other success status empties the map and reloads it from
                                    // the server, so the new invitation's id is available for a
                                    // later resend.
                                    if (invitedMap != null) {
                                        invitedMap.clear();
                                        reloadInvitations();
                                    }
                                }
                                return invite_status;
                            }
                        } else if (jsonObject1.has("message")) {
                            return jsonObject1.getString("message");
                        } else {
                            return "Error";
                        }
                    } else {
                        try {
                            String serverResponse = response.body().string();
                            JSONObject jsonObject1 = new JSONObject(serverResponse);
                            AppLogger.log("API Call " + serverResponse, null);
                            // When the error body carries this code, a token refresh is requested
                            // before the failure is reported.
                            if (jsonObject1.has("code") && jsonObject1.getString("code").equalsIgnoreCase("AUTH003")) {
                                SessionManager.refreshTokenIfExpired(true);
                            }
                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);
                        }
                        String serverResponse = response.body().string();
                        AppLogger.log("Invitation failed " + serverResponse, null);
                        return serverResponse;
                    }
                }

            } catch (Exception e) {
                // Any exception, including a timeout, a JSON error or a bad userType, ends the
                // task with "Error".
                AppLogger.log("error" + e, e);
                return "Error";
            }
            // Reached when the resend request gets a non-success HTTP status, or when a success
            // reply has no "data".
            return "Error";
        }


        @Override
        protected void onPostExecute(String result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            showDialog(result);
        }
    }

    /**
     * Fetches the pending invitations with a GET and stores each mobile_no → id pair in
     * invitedMap. Existing keys are overwritten and other entries are kept, so callers clear the
     * map when they need a fresh list. A non-success status leaves the map unchanged. IO and JSON
     * errors are thrown to the caller, and both background tasks call this.
     */
    private void reloadInvitations() throws IOException, JSONException {
        String authLogoutApi = PreferenceStore.getString(GIMApplication.getContext(), "auth-logout");
        // Same derivation as the invite URL, with "logout" replaced by "invitations".
        String invitiesApi = String.format(authLogoutApi).replace("logout", "invitations");
        OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS).build();
        Request newShareRequest = new Request.Builder()
                .url(invitiesApi)
                .addHeader("Authorization", "Bearer " + UserSession.getToken())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .get().build();
        Response response = client.newCall(newShareRequest).execute();
        if (response.isSuccessful()) {
            String serverResponse = response.body().string();
            JSONObject jsonObject = new JSONObject(serverResponse);
            response.close();
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {
                if (jsonObject.has("data")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject invitationObject = jsonArray.getJSONObject(i);
                        String mobile = invitationObject.getString("mobile_no");
                        String invitationId = invitationObject.getString("id");
                        // A repeated mobile_no keeps the id of the last entry with that number.
                        invitedMap.put(mobile, invitationId);
                    }
                }
            }
        }

    }

    @Override
    public void onInvite(List<String> phoneNumbers, String usertype, boolean isMobile) {
        // Only the first number is used, and an empty list does nothing. A first number already in
        // invitedMap makes the task resend by invitation id instead of creating a new invite.
        if (phoneNumbers.size() > 0) {
            boolean alreadyInvited = false;
            if (invitedMap.containsKey(phoneNumbers.get(0))) {
                alreadyInvited = true;
            }
            new InviteTask(phoneNumbers.get(0), usertype, isMobile, alreadyInvited).execute();
        }
    }

    /**
     * On Lollipop and later, gives any activity a transparent status bar, a gray navigation bar
     * and the blue gradient window background. Older versions are left unchanged.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // finish() only marks the activity to close, so the setup below still runs during this
        // call.
        if (!FeatureFlags.isEnabled(14)) {
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);

        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.searching);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        styleWindow(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_adapter_contacts);

        ProgressDialog progress = new ProgressDialog(this);

        ImageView icon = searchView.findViewById(R.id.search_close_btn);

        // Each keystroke filters the adapter and refreshes it. Returning false on submit leaves
        // the default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                adapter.refresh();
                return false;
            }
        });

        recyclerView.getRecycledViewPool().clear();

        contacts = new ArrayList<GimContact>();

        // The adapter is given this activity, which implements InviteListener, and the same
        // invitedMap instance, so the tasks' changes to the map are visible to it.
        adapter = new ContactsAdapter(this, contacts, invitedMap);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);


        // Starts the sync at once, or requests the permission first; in that case
        // onRequestPermissionsResult restarts it.
        startContactSync();
    }

    /**
     * Below Marshmallow the permission is granted at install, so this returns true. Otherwise both
     * branches request it with code 0 and return false, and the caller waits for
     * onRequestPermissionsResult.
     */
    private boolean checkReadContactsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        boolean shouldProvideRationale =
                shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);

        if (shouldProvideRationale) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up/home item does anything. Returning true for every item means none is passed
        // on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 0 matches the request made in checkReadContactsPermission. On a grant,
        // startContactSync passes its check this time and starts the task. A denial shows a toast
        // and closes the screen.
        if (requestCode == 0) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startContactSync();
            } else {
                SKToast.show(getApplicationContext(), "Contact read permission is required for inviting contacts.", SKToast.POSITION.CENTRE);
                finish();
            }
        }
    }

    /**
     * The sync task starts only once the contacts permission is held, so the contacts query never
     * runs without it.
     */
    private void startContactSync() {
        if (!checkReadContactsPermission()) {
            return;
        }
        new SyncContactsTask().execute();
    }
}
