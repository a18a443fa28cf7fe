/*
 * Exchanges contact ids with a remote contact API and applies the replies locally. syncContacts
 * posts mobile numbers or usernames as JSON with a bearer token over a certificate-pinned OkHttp
 * client. It then adds each returned contact to the XMPP roster, stores it through ContactManager
 * and broadcasts that the sync finished. performFullContactSync pages through the local contact
 * table and hands each page to syncContacts. fetchContactsFromServer and fetchContactsMap post the
 * same kind of request but only turn the reply into contact objects for the caller, while
 * syncPhonebookContacts and lookupDisplayName copy names from the device address book into the
 * local table. Every network call is a blocking execute(), so these methods belong off the main
 * thread.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds only the Context passed in; each call builds its own HTTP client and ContactManager, so an
 * instance keeps no sync state between calls.
 */
public class ContactSync {
    /**
     * Used for the XMPP connection, the ContactManager in syncContacts and performFullContactSync,
     * and the two mode-specific broadcasts; the other broadcast and the phone book work use the
     * application context instead.
     */
    public Context context;

    public ContactSync(Context context) {
        this.context = context;
    }

    /*
         * @isPhonebook : false - Sync roster contacts with DB
         * @isPhonebook : true - Sync Phone book contacts with DB
         * */
    public void syncContact(String jid, boolean isPhonebook) {
        // Wraps the single id in a mutable list, since the roster branch of syncContacts rewrites
        // entries in place.
        List<String> users = new ArrayList<String>();
        users.add(jid);
        syncContacts(users, isPhonebook);
    }

    /*
         * @isPhonebook : false - Sync roster contacts with DB
         * @isPhonebook : true - Sync Phone book contacts with DB
         * */
    public void syncContacts(List<String> users, boolean isPhonebook) {

        // When offline or given an empty list, nothing is sent and no broadcast fires, so callers
        // get no completion signal in these cases.
        if(MessageTypeHelper.isNetworkAvailable(GIMApplication.getContext())==false){
            return;
        }
        if (users == null || users.size() == 0) {
            return;
        }

        JSONObject parent = new JSONObject();

        String url;
        // Phone book mode sends the entries unchanged under mobiles; roster mode strips the host
        // part first and sends them under username.
        if (isPhonebook == true) {
            url = String.format(PreferenceStore.getString(GIMApplication.getContext(), "contact-phonebook-sync"));
            try {
                parent.put("mobiles", new JSONArray(users));
            } catch (JSONException exception) {
                AppLogger.log(exception.getMessage(), exception);
            }
        } else {
            url = String.format(PreferenceStore.getString(GIMApplication.getContext(), "contact-roster-sync"));

            try {
                // Rewrites the caller's list in place: 'alice@host' becomes 'alice', while an
                // entry without '@' is kept as it is.
                for (int i = 0; i < users.size(); i++) {
                    //trim "@vhost" if present, before sending the data to API
                    if (users.get(i).contains("@")) {
                        String[] parts = users.get(i).split("@");
                        users.set(i, parts[0]);
                    }
                }
                parent.put("username", new JSONArray(users));
            } catch (JSONException exception) {
                AppLogger.log(exception.getMessage(), exception);
            }
        }

        try {

            // A new client is built per call, and the pinner from DefaultRequestOptions restricts
            // which server certificates are accepted. No timeouts are set here, so OkHttp's
            // defaults apply, unlike the 10/10/30 second settings in the fetch methods.
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .build();

            RequestBody body =
                    RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            parent.toString()
                    );

            // execute() blocks until the reply arrives; an IOException from it lands in the catch
            // at the bottom and only gets logged.
            Response response = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Bearer " + UserSession.getAccessToken())
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(body)
                            .build())
                    .execute();

            if (response.isSuccessful()) {

                // Reads the whole body; if it is not a JSON object, the outer catch logs the
                // JSONException.
                String result = response.body().string();
                JSONObject contactObj = new JSONObject(result);

                // Only an exact, case-sensitive 'success' status leads to the roster update and
                // broadcasts; any other status on a 2xx reply does nothing further.
                if (contactObj.has("status") && contactObj.getString("status").equals("success")) {

                    if (contactObj.has("data") && contactObj.getJSONObject("data").has("contacts")) {
                        JSONArray contacts = contactObj.getJSONObject("data").getJSONArray("contacts");
                        ContactManager contactDatabase = new ContactManager(context);
                        try {
                            for (int i = 0; i < contacts.length(); i++) {

                                JSONObject obj = contacts.getJSONObject(i);
                                {
                                    // The result of adding the jid to the XMPP roster is handed to
                                    // saveContactJson along with the contact JSON. A missing jid
                                    // or name throws a JSONException, caught at 139, which stops
                                    // the remaining contacts; a failure inside saveContactJson
                                    // only skips that one contact.
                                    boolean ret = GIMXMPPConnection.getInstance(this.context).addContact(obj.getString("jid"), obj.getString("name"));
                                    try {
                                        contactDatabase.saveContactJson(obj, ret, false);

                                    } catch (Exception exception) {
                                        AppLogger.log(exception.getMessage(), exception);
                                    }
                                }

                            }
                        } catch (JSONException exception) {
                            AppLogger.log(exception.getMessage(), exception);
                        }

                    }
                    // The completion broadcast depends on the mode; both carry the same extra and
                    // require the same receiver permission.
                    if (isPhonebook == true) {
                        //Notify the phonebook contact sync
                        try {
                            Intent i = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC");
                            i.putExtra("in.nic.gimkerala.gimpack.ADD_ROSTER", "YES");
                            context.sendBroadcast(i, "in.nic.gimkerala.GIMPERMISSION");
                        } catch (Exception exception) {
                            AppLogger.log(exception.getMessage(), exception);
                        }
                    } else {
                        //Notify the roster contact sync
                        try {
                            Intent i = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC_ROSTER");
                            i.putExtra("in.nic.gimkerala.gimpack.ADD_ROSTER", "YES");
                            context.sendBroadcast(i, "in.nic.gimkerala.GIMPERMISSION");
                        } catch (Exception exception) {
                            AppLogger.log(exception.getMessage(), exception);
                        }
                    }

                    // Sent in both modes after a success status, even when the reply held no
                    // contacts; setPackage keeps it inside this app.
                    Intent i = new Intent("in.nic.gimkerala.gimpack.CONTACT_ADDED");
                    i.setPackage(GIMApplication.getContext().getPackageName());
                    GIMApplication.getContext().sendBroadcast(i, "in.nic.gimkerala.GIMPERMISSION");

                }
            } else {
                //error code in the response.
                try {

                    // The body is logged before parsing, so a non-JSON error body is still
                    // recorded before the parse failure is caught.
                    String result = response.body().string();
                    AppLogger.log("CONTACT SYNC : " + result, null);
                    JSONObject contactObj = new JSONObject(result);

                    AppLogger.log("API Call " + result, null);
                    // For the AUTH003 code a token refresh is requested, but this request is not
                    // repeated, so these ids are only sent again by a later sync.
                    if (contactObj.has("code") && contactObj.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }

                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage(), ex);
                }

                response.close();
            }
        } catch (MalformedURLException exception) {
            AppLogger.log(exception.getMessage(), exception);
        } catch (IOException exception) {
            AppLogger.log(exception.getMessage(), exception);
        } catch (JSONException exception) {
            AppLogger.log(exception.getMessage(), exception);
        } catch (Exception exception) {
            AppLogger.log("ContactSync api failed:" + exception.getMessage(), exception);
        }
    }

    /*
     * Fetch the contact details of the given user from the server
     * */
    public List<GimContact> fetchContactsForJid(String userName, boolean isPhonebook) {
        // Sends a one-element request; the result is null, not an empty list, when the server
        // returns no match or the call fails.
        List<String> users = new ArrayList<String>();
        users.add(userName);
        return fetchContactsFromServer(users, isPhonebook);
    }

    /*
     * Get all list of users in local DB and fetch their details from server, batch by batch
     * */
    public void performFullContactSync(boolean isPhonebook, long contactSynchTS) {

        // doTheCompleteSync turns true after the first non-empty batch and stays true; result ends
        // the loop on an empty batch or a query error.
        boolean doTheCompleteSync = false;
        boolean result = true;

        ContactManager contact_db = new ContactManager(context);
        List<String> users = new ArrayList<String>();
        long currentTime = System.currentTimeMillis();
        // With no stored time, the default 0 makes the gap as large as the current epoch time, so
        // the first full sync always runs.
        long lastFullSyncTime = PreferenceStore2.getLong("FULL_CONTACT_SYNC_TIME", 0L, GIMApplication.getContext());
        // Skip the full sync when the previous one is still recent
        if (contactSynchTS == -1L && MessageTypeHelper.getElapsedHours(currentTime - lastFullSyncTime) < 4L) {
            // Example: with contactSynchTS -1 and getElapsedHours yielding 3 for the gap, 3 < 4
            // and the method returns. Any other contactSynchTS runs no matter when the last sync
            // was.
            return;
        }

        // Starts at -1 before any row has been read.
        long currId = -1L;

        // If the query throws, result is cleared and the loop ends.
        while (result) {

            try {

                // The database is opened each round and released in finally, so it is not held
                // open while syncContacts does the network work.
                contact_db.openDatabase();

                // The same list object is reused across rounds; syncContacts edits its entries in
                // place rather than copying them.
                users.clear();

                // Continue from the last contact id read in the previous round
                Cursor cur = contact_db.getContactsBatch(currId, isPhonebook, contactSynchTS);
                if (cur.moveToFirst()) {
                    doTheCompleteSync = true;

                    do {

                        String jid = cur.getString(cur.getColumnIndex("bid"));
                        // The id is read before the system-id check, so skipped rows still move
                        // the paging position forward.
                        currId = cur.getLong(cur.getColumnIndex("id"));

                        //System generated IDs are not synced
                        if (jid != null && jid.startsWith("gim-system-")) {
                            // In a do-while, continue jumps to moveToNext(), so the next row is
                            // still read.
                            continue;
                        }

                        users.add(jid);
                    } while (cur.moveToNext());

                } else {
                    // An empty page ends the loop after this round; users is then empty and
                    // syncContacts returns at once.
                    result = false;
                }
                cur.close();

            } catch (Exception ex) {

                AppLogger.log(ex.getMessage(), ex);
                // Any exception ends paging, but the code after the try still passes the ids this
                // failed round collected to syncContacts.
                result = false;
            } finally {

                if (contact_db != null) {
                    contact_db.releaseResources();
                }
            }

            // Once set, it is written again every later round, including the final empty one.
            if (doTheCompleteSync) {

                PreferenceStore2.putBoolean("JID_SYNC_COMPLETED", true, GIMApplication.getContext());
            }
            // Each page goes through the roster branch whatever isPhonebook is, so ids are sent as
            // usernames without their host part; each page costs one blocking HTTP call.
            syncContacts(users, false);
        }


        // Stamped after the loop however it ended, including after a query error, so the recency
        // check at the top counts from here.
        PreferenceStore2.putLong("FULL_CONTACT_SYNC_TIME", System.currentTimeMillis(), GIMApplication.getContext());
    }

    /*
     * Get contacts from server
     * Return NULL if no contacts are found in server or in case of any failure
     * */
    public List<GimContact> fetchContactsFromServer(List<String> users, boolean isPhonebook) {

        // Stays empty on a non-2xx reply or on a status other than success or error, and that
        // empty list becomes null at the end.
        List<GimContact> contacts = new ArrayList<GimContact>();
        try {

            // Always the roster URL with a username array; isPhonebook is not read in this method.
            String url = String.format(PreferenceStore.getString(GIMApplication.getContext(), "contact-roster-sync"));
            // This client fails after 10 seconds connecting or reading and 30 seconds writing, and
            // the resulting exception makes the method return null.
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            JSONObject parent = new JSONObject();

            try {
                // Edits the caller's list in place, turning 'alice@host' into 'alice'.
                for (int i = 0; i < users.size(); i++) {
                    //trim "@vhost" if present, before sending the data to API
                    if (users.get(i).contains("@")) {
                        String[] parts = users.get(i).split("@");
                        users.set(i, parts[0]);
                    }
                }
                parent.put("username", new JSONArray(users));
            } catch (JSONException exception) {
                AppLogger.log("E2EE:- Contact sync 2.0: " + exception.getMessage(), exception);
            }

            RequestBody body =
                    RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            parent.toString()
                    );

            Response response = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Bearer " + UserSession.getAccessToken())
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(body)
                            .build())
                    .execute();


            if (response.isSuccessful()) {

                String result = response.body().string();
                JSONObject contactObj = new JSONObject(result);
                // The body has been read in full, so closing here frees the connection before the
                // contacts are parsed.
                response.close();

                if(contactObj.has("status") && contactObj.getString("status").equalsIgnoreCase("success")) {

                    if (contactObj.has("data")) {

                        // Requires data.contacts. A missing contacts array or any missing field
                        // below throws, and the outer catch returns null, discarding contacts
                        // already parsed.
                        JSONArray contactArray = contactObj.getJSONObject("data").getJSONArray("contacts");
                               for(int i=0; i<contactArray.length(); i++) {

                                    GimContact contact = new GimContact();
                                   JSONObject contactData = contactArray.getJSONObject(i);
                                    AppLogger.log("E2EE:- Group contact sync:  " + contactData.getString("name") + " key:" + contactData.getString("puk_v2"), null);
                                    contact.setName(contactData.getString("name"));
                                    contact.setDesignation(contactData.getString("designation"));
                                    contact.setEmail(contactData.getString("email"));
                                   contact.setPubKey(contactData.getString("puk_v2"));
                                    contact.setPhoto(contactData.getString("photo"));
                                    contact.setGender(contactData.getString("gender"));
                                    contact.setUnit(contactData.getString("organization"));
                                    contact.setMobileNo(contactData.getString("mobile"));
                                    contact.setPubKey(contactData.getString("puk_v2"));
                                    contact.setSynched(true);
                                    // Example: jid 'alice@host' gives userName 'alice' and vhost
                                    // 'host'. A jid without '@' has no second fragment and throws,
                                    // which the outer catch turns into null.
                                    String[] fragments = contactData.getString("jid").split("@");
                                    contact.setUserName(fragments[0]);
                                    contact.setVhost(fragments[1]);
                                    contact.setAppType(contactData.getString("app_type"));
                                    contact.setAccountStatus(contactData.getString("account_status"));
                                    contact.setUserType(contactData.getString("user_type"));
                                    contact.setAccountActiveYN(contactData.getString("active"));
                                    contacts.add(contact);
                               }
                    }

                }
                else if(contactObj.has("status") && contactObj.getString("status").equalsIgnoreCase("error")) {

                    // An error status returns null at once, after logging the server message when
                    // one is present.
                    if(contactObj.has("message")) {
                        AppLogger.log("E2EE:- Contact sync 2.0 error 1" + contactObj.getString("message"), null);
                    }
                    else {
                        AppLogger.log("E2EE:- Contact sync 2.0 error 2", null);
                    }
                    return null;
                }
            }
            else {
                //error code in the response.
                try {

                    // Reads the error body only to look for AUTH003; the method then returns null
                    // because the list is still empty.
                    String result = response.body().string();
                    JSONObject contactObj = new JSONObject(result);

                    AppLogger.log("API Call " + result, null);
                    // A refresh is requested but the request is not repeated, so the caller still
                    // gets null for this call.
                    if (contactObj.has("code") && contactObj.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }

                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage(), ex);
                }
            }
        }
        catch(Exception e) {
            AppLogger.log("E2EE:- Contact sync 2.0 exception:" + e.getMessage(), e);
            return null;
        }

        // Callers therefore never see an empty list: no data, an empty contacts array or an
        // unknown status all come back as null.
        if(contacts.isEmpty()) {
            AppLogger.log("E2EE:- Contact sync 2.0 empty list returned:", null);
            return null;
        }

        return contacts;
    }

    /*
     * Update the stored name of each visible contact from the phone book
     * */
    @SuppressLint("NewApi")
    public void syncPhonebookContacts() {

        // Runtime permissions exist only from API 23; on older versions READ_CONTACTS was granted
        // at install, so the check is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (GIMApplication.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the method returns and no stored names change.
                return;
            }
        }

        ContactManager contact_db = new ContactManager(GIMApplication.getContext());
        // Walks every stored contact with one content-provider query per row, so the cost grows
        // with the size of the table.
        Cursor cur = contact_db.getAllContactsCursor();
        if (cur.moveToFirst()) {

            do {

                String jid = cur.getString(cur.getColumnIndex("bid"));
                String mobileNo = cur.getString(cur.getColumnIndex("mobile_no"));
                // An empty string comes back when there is no match, no number or a lookup error,
                // and setLastName then receives that empty name for the contact.
                String contactName = lookupDisplayName(GIMApplication.getContext(), mobileNo);
                contact_db.setLastName(jid, contactName);
            } while (cur.moveToNext());
            cur.close();
        }
    }


    /*
     * Get contacts from server<br>
     * Returns HashMap of contact string : jid & GimContact :  contact for given jid <br>
     * Returns NULL if no contacts are found in server or in case of any failure<br>
     * */
    public Map<String, GimContact> fetchContactsMap(List<String> users, boolean isPhonebook) {

        // Keyed by the username part of each returned jid; if two contacts share a username, only
        // the later one stays in the map.
        Map<String, GimContact> contactsList = new HashMap<>();
        try {

            // Same request as fetchContactsFromServer: roster URL, username array, and isPhonebook
            // not read.
            String url = String.format(PreferenceStore.getString(GIMApplication.getContext(), "contact-roster-sync"));
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            JSONObject parent = new JSONObject();

            try {
                // Edits the caller's list in place, as in the other request builders.
                for (int i = 0; i < users.size(); i++) {
                    //trim "@vhost" if present, before sending the data to API
                    if (users.get(i).contains("@")) {
                        String[] parts = users.get(i).split("@");
                        users.set(i, parts[0]);
                    }
                }
                parent.put("username", new JSONArray(users));
            } catch (JSONException exception) {
                AppLogger.log("E2EE:- Contact sync 2.0: " + exception.getMessage(), exception);
            }

            RequestBody body =
                    RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            parent.toString()
                    );

            Response response = client.newCall(
                    new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Bearer " + UserSession.getAccessToken())
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Accept", "application/json")
                            .post(body)
                            .build())
                    .execute();

            if (response.isSuccessful()) {

                String result = response.body().string();
                JSONObject contactObj = new JSONObject(result);
                response.close();

                if(contactObj.has("status") && contactObj.getString("status").equalsIgnoreCase("success")) {

                    if (contactObj.has("data")) {

                        // Parsing mirrors fetchContactsFromServer: any missing field or a jid
                        // without '@' throws, and the outer catch returns null.
                        JSONArray contactArray = contactObj.getJSONObject("data").getJSONArray("contacts");
                        for(int i=0; i<contactArray.length(); i++) {

                            GimContact contact = new GimContact();
                            JSONObject contactData = contactArray.getJSONObject(i);
                            AppLogger.log("E2EE:- Group contact sync:  " + contactData.getString("name") + " key:" + contactData.getString("puk_v2"), null);
                            contact.setName(contactData.getString("name"));
                            contact.setDesignation(contactData.getString("designation"));
                            contact.setEmail(contactData.getString("email"));
                            contact.setPubKey(contactData.getString("puk_v2"));
                            contact.setPhoto(contactData.getString("photo"));
                            contact.setGender(contactData.getString("gender"));
                            contact.setUnit(contactData.getString("organization"));
                            contact.setMobileNo(contactData.getString("mobile"));
                            contact.setPubKey(contactData.getString("puk_v2"));
                            contact.setSynched(true);
                            String[] fragments = contactData.getString("jid").split("@");
                            contact.setUserName(fragments[0]);
                            contact.setVhost(fragments[1]);
                            contact.setAppType(contactData.getString("app_type"));
                            contact.setAccountStatus(contactData.getString("account_status"));
                            contact.setUserType(contactData.getString("user_type"));
                            contact.setAccountActiveYN(contactData.getString("active"));
                            // The key is the same string stored as the contact's user name, e.g.
                            // 'alice' for 'alice@host'.
                            contactsList.put(fragments[0], contact);
                        }
                    }
                }
                else if(contactObj.has("status") && contactObj.getString("status").equalsIgnoreCase("error")) {

                    // An error status returns null at once, logging the server message when
                    // present.
                    if(contactObj.has("message")) {
                        AppLogger.log("E2EE:- Contact sync 2.0 error 1" + contactObj.getString("message"), null);
                    }
                    else {
                        AppLogger.log("E2EE:- Contact sync 2.0 error 2", null);
                    }
                    return null;
                }
            }
            else {

                //Something has gone wrong.
                try {

                    // On a non-2xx reply the body is checked for AUTH003 to request a token
                    // refresh, and the empty map then becomes null below.
                    String result = response.body().string();
                    JSONObject contactObj = new JSONObject(result);

                    AppLogger.log("API Call " + result, null);
                    if (contactObj.has("code") && contactObj.getString("code").equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }

                } catch (Exception ex) {
                    AppLogger.log(ex.getMessage(), ex);
                }
            }
        }
        catch(Exception e) {
            AppLogger.log("E2EE:- Contact sync 2.0 exception:" + e.getMessage(), e);
            return null;
        }

        // As in the list variant, an empty result is never returned; it becomes null.
        if(contactsList.isEmpty()) {
            AppLogger.log("E2EE:- Contact sync 2.0 empty list returned:", null);
            return null;
        }

        return contactsList;
    }

    /**
     * Returns the display name of the first device address-book entry whose number matches
     * phoneNumber, or an empty string.
     */
    public String lookupDisplayName(Context context, String phoneNumber) {

        String result = "";
        if (phoneNumber == null || phoneNumber.isEmpty())
            return result;
        try {
            // define the columns I want the query to return
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID};

            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            // query time
            Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
            // ContentResolver.query may return null; result then stays empty.
            if (cursor != null) {
                // When several entries share the number, only the first row is used.
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                cursor.close();
            }


        } catch (Exception e) {
        }

        // Any exception, such as a SecurityException from a missing READ_CONTACTS permission, is
        // swallowed and yields an empty string.
        return result;
    }
}
