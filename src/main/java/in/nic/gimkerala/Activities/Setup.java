/*
 * Runs the post-login contact-setup screen, which lets the user upload the phone's contacts or
 * skip straight to MainActivity. Tapping Sync starts ContactSyncTask. The task first archives
 * local contacts that are missing from the XMPP roster. It then walks the device contacts,
 * normalises their phone numbers and passes them in batches to uploadContacts. uploadContacts
 * posts each batch to a server endpoint and stores the returned contacts, adding them to the
 * roster when LOGGED_IN_EJ is set. The run ends with ContactSync.performFullContactSync. Whether
 * the task finishes or is cancelled, the sync is marked complete, a completion broadcast goes out
 * and MainActivity opens.
 */
package in.nic.gimkerala.Activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import app.core.SessionManager;
import okhttp3.RequestBody;
import app.core.MessageTypeHelper;
import okhttp3.MediaType;
import app.core.ContactSync;
import app.core.DataResetHelper;
import okhttp3.Response;
import app.core.PreferenceStore;
import app.core.DefaultRequestOptions;
import okhttp3.OkHttpClient;
import app.core.BaseActivity;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.ContactManager;
import app.core.PreferenceStore2;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and ContactSyncTask reaches the views through the static getters below, so
 * they must be bound in onCreate before sync() can start a task.
 */
public class Setup extends BaseActivity {


    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Opened and closed by ContactSyncTask.doInBackground on the background thread.
     */
    public Cursor contactsCursor;
    public LinearLayout loaderLayout;
    public int syncPosition;
    public View contentView;
    /**
     * Stays null until sync() starts a task, and skip() uses that to choose between cancelling and
     * going straight to MainActivity.
     */
    public Setup.ContactSyncTask syncTask;
    public Button skipButton;

     /**
      * Blocking network call, run from doInBackground and never from the UI thread. It returns
      * quietly when offline and posts the numbers as {"mobiles":[...]} with the session bearer
      * token. Each contact in a successful reply is saved locally. Every failure is logged rather
      * than thrown, so one bad batch does not stop the scan.
      */
     public void uploadContacts(List<String> phoneNumbers) {
         String ep="";
         if(!MessageTypeHelper.isNetworkAvailable(GIMApplication.getAppInstance())) {
             return;
         }
         // The endpoint URL is held in a stored preference rather than in code.
         ep = PreferenceStore.getString(GIMApplication.getAppInstance(), "contact-phonebook-sync");

         Response resMsg;
        String endpoint = String.format(ep);
        JSONObject postData = new JSONObject();
         // For ["9876543210"] the body becomes {"mobiles":["9876543210"]}. If put fails, the empty
         // object is still sent.
         try {
             JSONArray jsonArray = new JSONArray(phoneNumbers);

             postData.put("mobiles", jsonArray);
         }catch (org.json.JSONException e) {
             AppLogger.logError(e.getMessage(),e);
         }

         try
         {

             // A new client is built per batch, with the certificate pinner from
             // DefaultRequestOptions, 10 s connect and read timeouts and a 30 s write timeout.
             OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create())
                     .connectTimeout(10L, TimeUnit.SECONDS)
                     .readTimeout(10L, TimeUnit.SECONDS)
                     .writeTimeout(30L, TimeUnit.SECONDS)
                     .build();
             RequestBody reqBody = RequestBody.create(
                     MediaType.parse("application/json; charset=utf-8"),
                     postData.toString()
             );

             resMsg = client.newCall(new Request.Builder().url(endpoint)
                     .header("Authorization", "Bearer " + UserSession.getToken())
                     .header("Content-Type", "application/json")
                     .header("Accept", "application/json")
                     .post(reqBody)
                     .build()).execute();
             if (resMsg.isSuccessful()) {
                 String strResponse = resMsg.body().string();
                 JSONObject jObj = new JSONObject(strResponse);

                 // A status of "error", a missing status or any value other than "success" leaves
                 // the local database untouched.
                 if (jObj.has("status") && !jObj.getString("status").equals("error")) {

                     if (jObj.getString("status").equals("success")) {
                         if (jObj.has("data")) {
                             ContactManager db = new ContactManager(getApplicationContext());
                             if (jObj.getJSONObject("data").has("contacts")) {

                                 JSONArray _contacts = jObj.getJSONObject("data").getJSONArray("contacts");
                                 try {
                                     // One transaction covers the whole batch, and
                                     // setTransactionSuccessful is reached only if the loop
                                     // finishes. An exception outside the inner catches, such as
                                     // an element without a "jid" key, rolls back every contact in
                                     // the batch.
                                     db.getDatabase().beginTransaction();
                                     for (int i = 0; i < _contacts.length(); i++) {
                                         JSONObject _contact = _contacts.getJSONObject(i);

                                         if (_contact.getString("jid") != null && !_contact.getString("jid").isEmpty()) {

                                             try {

                                                 // Without LOGGED_IN_EJ no roster add is tried, and
                                                 // the contact is saved with false.
                                                 boolean bSuccess = false;
                                                 if (PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, GIMApplication.getAppInstance())) {
                                                     GIMXMPPConnection con =GIMXMPPConnection.getInstance(getApplicationContext());


                                                     // A missing "name" throws JSONException, which is
                                                     // caught below; that contact is then skipped without
                                                     // being saved.
                                                     bSuccess = con.addContact(_contact.getString("jid"), _contact.getString("name"));

                                                 }
                                                 // A save failure is logged and the loop moves on to
                                                 // the next contact.
                                                 try {

                                                     db.saveContactJson(_contact, bSuccess, false);
                                                 }catch (Exception e)
                                                 {
                                                     AppLogger.logError(e.getMessage(),e);
                                                 }

                                             } catch (org.json.JSONException e) {
                                                 AppLogger.logError(e.getMessage(),e);
                                             }
                                         }
                                     }
                                     db.getDatabase().setTransactionSuccessful();
                                 }
                                 catch (Exception e)
                                 {
                                     AppLogger.logError(e.getMessage(),e);
                                 }
                                 finally {
                                     db.getDatabase().endTransaction();
                                 }
                             }
                         }
                     }
                 }
             }else {

                 // On a non-2xx reply the body is parsed as JSON. A "code" of AUTH003 in any
                 // letter case asks SessionManager to refresh the token, and parse errors are only
                 // logged.
                 try {
                     String _errString = resMsg.body().string();
                     JSONObject srcObj = new JSONObject(_errString);

                     AppLogger.logError("API Call " + _errString, null);
                     if (srcObj.has("code") && srcObj.getString("code").equalsIgnoreCase("AUTH003")) {
                         SessionManager.refreshTokenIfExpired(true);
                     }
                 } catch (Exception e) {
                     AppLogger.logError(e.getMessage(),e); }
                 resMsg.close();
             }
         } catch (MalformedURLException e) {
             AppLogger.logError(e.getMessage(),e);
         } catch (IOException e) {
             AppLogger.logError(e.getMessage(),e);
         } catch (org.json.JSONException e) {
             AppLogger.logError(e.getMessage(),e);
         }
     }


    /**
     * Picks the older layout up to API 21. It then sends a logged-out user to WelcomeActivity1 and
     * a "D" profile to MainActivity. Other profiles get the setup screen, and the contacts
     * permission is asked for at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion <= Build.VERSION_CODES.LOLLIPOP) {
                setContentView(R.layout.activity_setup_api19);

            } else {
                setContentView(R.layout.activity_setup);
            }


        // startActivity and finishAffinity do not end onCreate, so each redirect returns
        // explicitly.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
            return;
        }
        // "D" is also the default, so a missing profile preference takes the MainActivity path.
        String profile = PreferenceStore2.getString("GIM_PROFILE_ACTIVE", "D", getApplicationContext());

        if (profile.equals("D")) {


            Intent gotoGIMHome = new Intent(getApplicationContext(), MainActivity.class);
            gotoGIMHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(gotoGIMHome);
            finishAffinity();
            return;
        }

        skipButton = (Button) findViewById(R.id.SKIP);
        final Button syncButton = (Button) findViewById(R.id.Sync);


        loaderLayout = (LinearLayout)findViewById(R.id.loader);
        contentView = findViewById(R.id.content1);
        contentView.setVisibility(View.VISIBLE);
        progressText=(TextView)findViewById(R.id.progress_text);
        progressBar =(ProgressBar) findViewById(R.id.progressbar);
        TextView tvUserName = (TextView)findViewById(R.id.tvUserName);
        tvUserName.setText(UserSession.getUsername());
        // The boolean result is dropped here; the call serves only to raise the permission prompt
        // when the screen first opens.
        checkContactsPermission();

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Request code 0 matches the requests made in ensureContactsPermission. On a grant the check
     * runs again and now returns true without a prompt, but no sync starts until the user taps
     * Sync. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0) {
            return;
        }

        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkContactsPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void checkContactsPermission() {
        ensureContactsPermission();
    }
    /**
     * With a task running, cancel(true) interrupts the background thread. doInBackground sees the
     * flag at the next contact or phone row, and onCancelled then opens MainActivity. Before any
     * task exists, MainActivity is opened directly.
     */
    public void skip(View v){

        if(syncTask!=null){

            progressText.setText("Skipping please wait...");
            syncTask.cancel(true);
            sendBroadcast(new Intent("in.nic.gimkerala.gimpack.GET_CONTACTS"), "in.nic.gimkerala.GIMPERMISSION");
        }else {
            Intent _act = new Intent(getApplication(), MainActivity.class);
            _act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(_act);
        }
    }
    /**
     * Without the permission this shows a toast, and the user must tap again after granting. Each
     * tap builds a fresh task, and the "" argument is not read by doInBackground.
     */
    public void sync(View v){

   if( !ensureContactsPermission()) {
       SKToast.show(getApplicationContext(),"Please provide permissions to access contacts", SKToast.POSITION.CENTRE);
       return;
   }
     syncTask = new Setup.ContactSyncTask();
    syncTask.execute("");

}

    /**
     * Runtime permission exists only from API 23, so older versions return true. Both branches
     * issue the same request with code 0. False means a request is pending, and its answer arrives
     * in onRequestPermissionsResult.
     */
    public final boolean ensureContactsPermission() {
        if (android.os.Build.VERSION.SDK_INT
                < android.os.Build.VERSION_CODES.M) {
            return true;
        } else {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (shouldShowRequestPermissionRationale(
                        android.Manifest.permission.READ_CONTACTS)) {
                    requestPermissions(
                            new String[]{android.Manifest.permission.READ_CONTACTS},
                            0);
                } else {
                    requestPermissions(
                            new String[]{android.Manifest.permission.READ_CONTACTS},
                            0);
                }
            }
            return false;
        }
    }

    /**
     * These static accessors let the inner task reach the outer activity's views.
     */
    public static ProgressBar getProgressBar(Setup contactSyncService) {
        return contactSyncService.progressBar;
    }

    public static Button getSkipButton(Setup contactSyncService) {
        return contactSyncService.skipButton;
    }

    public static LinearLayout getLoaderLayout(Setup contactSyncService) {
        return contactSyncService.loaderLayout;
    }

    public static View getContentView(Setup contactSyncService) {
        return contactSyncService.contentView;
    }

    /**
     * AsyncTask runs onPreExecute on the UI thread, then doInBackground, with onProgressUpdate
     * delivered on the UI thread. It finishes with exactly one of onPostExecute or onCancelled.
     */
    public class  ContactSyncTask extends AsyncTask<String, String, String> {


        @Override
        public String doInBackground(String... args) {
            // Captured before any work and passed to performFullContactSync at the end.
            long requestTime = System.currentTimeMillis();
            // The busy flag is set here and cleared when the task ends.
            DataResetHelper.setSyncInProgress(true);

                    try {
                        ContactManager db = new ContactManager(getApplicationContext());
                        // Roster reconciliation runs only when local active contacts exist and the
                        // roster is available.
                        List<String> activeContactIds  =db.getActiveContactIds();
                        if(activeContactIds!=null && activeContactIds.size()>0) {
                            GIMXMPPConnection con = GIMXMPPConnection.getInstance(getApplicationContext());
                            Roster roster = con.getRoster();
                            if(roster != null) {
                                for (RosterEntry entry : roster.getEntries()) {
                                    AppLogger.logError("ROSTER-"+entry.getName()+" = "+entry.getJid() + "," +entry.getType()+ ","+entry.canSeeMyPresence()+  ","+entry.canSeeHisPresence()
                                    +  ","+ entry.isSubscriptionPending()+ ","+entry.isApproved(),null);
                                    // Entries whose presence is visible or whose subscription is
                                    // pending are kept. Every remaining id is archived, which
                                    // relies on stored ids matching the JID's string form.
                                    if (entry.canSeeHisPresence() || entry.isSubscriptionPending())
                                        activeContactIds.remove(entry.getJid().toString());
                                }
                                for (String contact : activeContactIds) {
                                    db.archiveContact(contact);
                                }
                            }
                        }
                        Uri uri = ContactsContract.Contacts.CONTENT_URI;
                        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                        Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                        ContentResolver contentResolver = getApplicationContext().getContentResolver();
                        contactsCursor = contentResolver.query(uri, null, null, null, null);
                        // limit is counted in collected numbers, while processed and to count
                        // device contacts.
                        int limit = 100;
                        int to = contactsCursor.getCount();
                        int processed = 0;
                        if (contactsCursor.getCount() > 0) {
                            List<String> contacts = new ArrayList<>();
                            syncPosition = 0;
                            while (contactsCursor.moveToNext()) {
                                // A cancelled run closes the cursor and broadcasts completion. It
                                // then returns early, so the numbers collected since the last
                                // upload are dropped and performFullContactSync does not run.
                                if(this.isCancelled()){
                                    contactsCursor.close();
                                    publishProgress("Skipping please wait...");
                                    Intent syncCompleteIntent = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC_COMPLETE");
                                    GIMApplication.getAppInstance().sendBroadcast(syncCompleteIntent, "in.nic.gimkerala.GIMPERMISSION");
                                    return "Synced";
                                }
                               processed++;
                                String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                                String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                // HAS_PHONE_NUMBER is read as text and parsed; values above zero
                                // mean phone rows exist.
                                int hasPhoneNumber = Integer.parseInt(contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                                if (hasPhoneNumber > 0) {
                                    // Phone rows are filtered by CONTACT_ID, so only this
                                    // contact's numbers are read.
                                    Cursor phoneCursor = contentResolver.query(phoneUri,
                                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                                    while (phoneCursor.moveToNext()) {
                                        if(this.isCancelled()){
                                            phoneCursor.close();
                                            contactsCursor.close();
                                            publishProgress("Skipping please wait...");
                                            Intent syncCompleteIntent = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC_COMPLETE");
                                            GIMApplication.getAppInstance().sendBroadcast(syncCompleteIntent, "in.nic.gimkerala.GIMPERMISSION");
                                            return "Synced";
                                        }
                                        String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));


                                        // Strips the listed separators and the plus sign, so "+91
                                        // 98765-43210" becomes "919876543210".
                                        String phonenumber = phone.replaceAll("[-+.^:,)( ]", "");
                                        boolean proceed = true;

                                        // Longer numbers are reduced to 10 digits by dropping a "91" prefix or a leading "0"
                                        if (phonenumber.length() > 10) {

                                            // "919876543210" (12 digits, starting 91) becomes
                                            // "9876543210". "09876543210" (11 digits) loses its 0.
                                            // A 13-digit number is dropped.
                                            if (phonenumber.length() == 12 && phonenumber.startsWith("91")) {
                                                phonenumber = phonenumber.substring(2, 12);
                                            } else if (phonenumber.length() == 11 && phonenumber.startsWith("0")) {
                                                phonenumber = phonenumber.substring(1, 11);
                                            } else {
                                                proceed = false;
                                            }

                                        }
                                        if (proceed) {

                                            // Numbers of 10 digits or fewer reach this check
                                            // unchanged. A number shared by several contacts is
                                            // added once for each.
                                            if (Patterns.PHONE.matcher(phonenumber).matches()) {

                                                contacts.add(phonenumber);
                                            }
                                        }

                                    }
                                    phoneCursor.close();

                                }

                                // The batch is sent once it holds 100 numbers or the last contact
                                // has been read. With 250 contacts of one valid number each,
                                // uploads happen at 100, 200 and 250. A batch can pass 100 when
                                // one contact adds several numbers.
                                if(contacts.size() >= limit || processed== to) {


                                    // Dividing as float before scaling keeps the fraction: 100 of
                                    // 250 gives 40.
                                    int progress = (int)(processed / (float)to *100 );

                                    publishProgress("Synchronizing "+processed+"... of "+to, progress+"");

                                    // A copy is passed so that clearing the list afterwards cannot
                                    // affect the upload.
                                    uploadContacts(new ArrayList<String>(contacts));
                                    contacts.clear();
                                }

                            }

                            contactsCursor.close();
                        }
                        // Runs even when the device has no contacts.
                        ContactSync sync = new ContactSync(GIMApplication.getAppInstance());
                        sync.performFullContactSync(false, requestTime);
                    } catch (Exception e) {
                        AppLogger.logError(e.getMessage(),e);

                    }


            return "synced";



        }



        /**
         * CONTACT_SYNC_COMPLETED is set even if some batches failed. The broadcast requires the
         * app permission, so only holders of it receive it, and MainActivity then replaces this
         * screen.
         */
        @Override
        public void onPostExecute(String result) {

            try {
                DataResetHelper.applySyncInProgress(false);
                DataResetHelper.setSyncInProgress(false);
                getLoaderLayout(Setup.this).setVisibility(View.GONE);
                getSkipButton(Setup.this).setVisibility(View.VISIBLE);
                PreferenceStore2.setBoolean("CONTACT_SYNC_COMPLETED", true, GIMApplication.getAppInstance());
                Intent syncCompleteIntent = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC_COMPLETE");
                GIMApplication.getAppInstance().sendBroadcast(syncCompleteIntent, "in.nic.gimkerala.GIMPERMISSION");
                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
                Setup.this.finish();
            }
            catch (Exception e)
            {
                AppLogger.logError(e.getMessage(),e);
            }
        }

        /**
         * Repeats the onPostExecute steps because AsyncTask calls only one of them, so a skipped
         * sync also counts as completed.
         */
        @Override
        public void onCancelled(String result) {
            super.onCancelled(result);
            try {
                DataResetHelper.applySyncInProgress(false);
                DataResetHelper.setSyncInProgress(false);
                getLoaderLayout(Setup.this).setVisibility(View.GONE);
                getSkipButton(Setup.this).setVisibility(View.VISIBLE);
                PreferenceStore2.setBoolean("CONTACT_SYNC_COMPLETED", true, GIMApplication.getAppInstance());
                Intent syncCompleteIntent = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC_COMPLETE");
                GIMApplication.getAppInstance().sendBroadcast(syncCompleteIntent, "in.nic.gimkerala.GIMPERMISSION");
                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
                Setup.this.finish();
            }
            catch (Exception e)
            {
                AppLogger.logError(e.getMessage(),e);
            }
        }

        @Override
        public void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
            // The percentage comes as the second argument; the "Skipping" updates carry only a
            // message.
            if (text.length > 1) getProgressBar(Setup.this).setProgress(Integer.valueOf(text[1]));

        }

        /**
         * Swaps the setup content for the loader before doInBackground starts, and sets progress
         * to 1 so the bar is not shown empty.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            getLoaderLayout(Setup.this).setVisibility(View.VISIBLE);
            getContentView(Setup.this).setVisibility(View.GONE);
            getProgressBar(Setup.this).setProgress(1);
        }



    }

}
