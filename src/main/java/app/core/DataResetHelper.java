/*
 * Pulls the signed-in user's profile from the "profile-sync" endpoint and copies it into local
 * storage. syncProfile checks login, the shared syncInProgress flag and, for throttled calls, the
 * PROFILE_ACCESS_TIME stamp before it sends an authenticated GET on the shared Volley queue. On a
 * "success" reply the profile object goes into preferences through saveProfile, and
 * processSyncData mirrors the server's lists and groups into the local contact database. Local
 * lists or groups the reply leaves out are deactivated. Both response callbacks clear
 * syncInProgress, so only one request is in flight at a time.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataResetHelper {
    /**
     * Shared guard against overlapping syncs: syncProfile sets it before enqueueing and returns
     * early while it is true, and both Volley callbacks clear it; resetSyncFlag, onSyncFailed,
     * applySyncInProgress and setSyncInProgress all write it too.
     */
    public static boolean syncInProgress = false;
    /**
     * Built when the class loads, so the application context must already exist then; HurlStack
     * gets no URL rewriter and takes its HTTPS sockets from TlsSocketFactory, and every sync
     * shares this one queue.
     */
    public static RequestQueue requestQueue = Volley.newRequestQueue(GIMApplication.getAppContext(), new HurlStack(null, TlsSocketFactory.getSocketFactory()));

    /**
     * Expects rootObject.data; if "data" is missing, getJSONObject throws and the JSONException
     * reaches the caller through sneakyThrow. For lists and groups alike, it snapshots the active
     * local ids, saves each server item, strikes its lowercase name@host id from the snapshot,
     * then deactivates what is left. For example, local active {a@x, b@x} and a reply holding only
     * a@x leaves b@x deactivated.
     */
    public static void processSyncData(JSONObject rootObject) {
        try {
            String migrated = PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", GIMApplication.getAppContext());
            // Until GIM_V5_DATA_MIGRATED is "Y" (any case), the method does nothing at all if the
            // database already holds any active contact, so server lists and groups only land
            // after migration or on an empty contact store.
            if (!migrated.equalsIgnoreCase("Y")) {
                ContactManager db = new ContactManager(GIMApplication.getAppContext());
                int contactsCount = db.getActiveContactCount();
                if (contactsCount > 0) {
                    return;
                }
            }
            // With no "lists" key, local lists are left alone, but an empty array deactivates
            // every active list.
            if (rootObject.getJSONObject("data").has("lists")) {
                JSONArray lists = rootObject.getJSONObject("data").getJSONArray("lists");
                if (lists != null) {
                    // HAS_LISTS becomes true only when the array has at least one entry.
                    PreferenceStore2.putBoolean("HAS_LISTS", lists.length() > 0, GIMApplication.getAppContext());
                    ContactManager dbHelper = new ContactManager(GIMApplication.getAppContext());
                    // Snapshot taken before the loop; matched ids are removed from it as items are
                    // saved.
                    List<String> activeLists = dbHelper.getActiveListIds();
                    for (int i = 0; i < lists.length(); i++) {
                        JSONObject listInfo = lists.getJSONObject(i);
                        String username = listInfo.getString("name").toLowerCase();
                        String domain = listInfo.getString("host").toLowerCase();
                        String qualifiedName = username + "@" + domain;
                        String tag = listInfo.getString("title");
                        String subject = listInfo.getString("description");
                        String alias = listInfo.getString("image");
                        String url = listInfo.getString("cover_image");
                        // Stays empty when "members" is absent or unreadable; otherwise it holds
                        // the array's JSON text.
                        String members = "";
                        if (listInfo.has("members")) {
                            try {
                                JSONArray arr = listInfo.getJSONArray("members");
                                if (arr != null)
                                    members = arr.toString();
                            } catch (Exception ex) {
                                AppLogger.log(ex.getMessage(), ex);
                            }
                        }
                        // Server fields map as description to name, cover_image to subtitle,
                        // members JSON to path, image to alias and title to tag; the name and the
                        // host go into separate fields.
                        ChatList list = new ChatList();
                        list.setName(subject);
                        list.setEnabled(true);
                        list.setSubtitle(url);
                        list.setPath(members);
                        list.setLabel("");
                        list.setAlias(alias);
                        list.setTag(tag);
                        list.setQualifiedName(username);
                        list.setDomain(domain);
                        list.setVisible(true);
                        list.setDirty(true);
                        // A fresh manager is opened and released for each item, and a failed save
                        // is only logged, so one bad list does not stop the loop.
                        dbHelper = new ContactManager(GIMApplication.getAppContext());
                        try {
                            dbHelper.openDatabase();
                            dbHelper.saveList(list);
                        } catch (Exception ex) {
                            AppLogger.log(ex.getMessage(), ex);
                        } finally {
                            dbHelper.releaseResources();
                        }
                        // Removal happens even when the save failed, so that list is not
                        // deactivated either.
                        activeLists.remove(qualifiedName);
                    }
                    // Whatever the server no longer returns is deactivated.
                    for (String listId : activeLists) {
                        dbHelper.deactivateList(listId);
                    }
                }
            }
            if (rootObject.getJSONObject("data").has("groups")) {
                JSONArray groups = rootObject.getJSONObject("data").getJSONArray("groups");

                AppLogger.log("ProfileRefreshManager 391\n" + groups.toString(), null);

                ContactManager dbHelper = new ContactManager(GIMApplication.getAppContext());
                // Same snapshot-and-strike pattern as for lists, but one manager serves the whole
                // loop without explicit open or release.
                List<String> activeGroups = dbHelper.getActiveGroupIds();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject groupInfo = groups.getJSONObject(i);
                    String username = groupInfo.getString("name").toLowerCase();
                    String domain = groupInfo.getString("host").toLowerCase();
                    String qualifiedName = username + "@" + domain;
                    String tag = groupInfo.getString("title");
                    String subject = groupInfo.getString("description");
                    String alias = groupInfo.getString("image");
                    String url = groupInfo.getString("cover_image");
                    // Each of these four flags is required: a missing or non-boolean key throws,
                    // which ends processSyncData before any group is deactivated.
                    String hidden = groupInfo.getBoolean("hidden") ? "Y" : "N";
                    String memberOnly = groupInfo.getBoolean("member_only") ? "Y" : "N";
                    String moderated = groupInfo.getBoolean("moderated") ? "Y" : "N";
                    String passwordProtected = groupInfo.getBoolean("password_proteted") ? "Y" : "N";
                    String groupType = groupInfo.getString("group_type");
                    String groupPurpose = groupInfo.getString("group_purpose");
                    String locale = groupInfo.getString("group_creation");
                    // e2ee is optional; absent or empty gives "N".
                    String owner = groupInfo.has("e2ee") ? groupInfo.getString("e2ee") : "N";
                    if ((owner == null) || owner.isEmpty())
                        owner = "N";

                    String members = "";
                    // A missing members array is caught and logged, leaving members as "".
                    try {
                        JSONArray arr = groupInfo.getJSONArray("members");
                        if (arr != null)
                            members = arr.toString();
                    } catch (Exception ex) {
                        AppLogger.log(ex.getMessage(), ex);
                    }
                    // Mapping: description, cover_image, image and title keep their roles, name
                    // becomes gid, host becomes vhost, and the group name is set blank.
                    ChatGroup group = new ChatGroup();
                    group.setDescription(subject);
                    group.setActive(true);
                    group.setCoverImage(url);
                    group.setMembers(members);
                    group.setName("");
                    group.setImage(alias);
                    group.setTitle(tag);
                    group.setGid(username);
                    group.setVhost(domain);
                    group.setSynced(true);
                    group.setFavourite(false);
                    group.setHiddenYN(hidden);
                    group.setMemberOnlyYN(memberOnly);
                    group.setMemberModeratedYN(moderated);
                    group.setPasswordProtectedYN(passwordProtected);
                    group.setGroupType(groupType);
                    group.setGroupPurpose(groupPurpose);
                    group.setGroupCreation(locale);
                    group.setEndToEndEncrypted(owner);

                    // A failed save is logged; the group still counts as present, so it is not
                    // deactivated.
                    try {
                        dbHelper.saveGroup(group);
                    } catch (Exception exception) {
                        AppLogger.log(exception.getMessage(), exception);
                    }
                    activeGroups.remove(qualifiedName);
                }
                for (String groupId : activeGroups) {
                    dbHelper.deactivateGroup(groupId);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception unchanged, so JSONException escapes without a throws
            // clause; syncProfile's listener catches it as an Exception.
            throw sneakyThrow(thrown);
        }
    }

    public static void resetSyncFlag() {
        syncInProgress = false;
    }

    /**
     * Each present key overwrites its preference and absent keys keep their earlier value, except
     * the aadhaar flag, which is always written.
     */
    public static void saveProfile(JSONObject profile) {
        try {
            if (profile.has("designation")) {
                PreferenceStore2.putString("GIM_PROFILE_DESIGNATION", profile.getString("designation"), GIMApplication.getAppContext());
            }
            if (profile.has("photo")) {
                PreferenceStore2.putString("GIM_PROFILE_PHOTO", profile.getString("photo"), GIMApplication.getAppContext());
            }
            if (profile.has("ou")) {
                PreferenceStore2.putString("GIM_PROFILE_UNIT", profile.getString("ou"), GIMApplication.getAppContext());
            }
            if (profile.has("name")) {
                PreferenceStore2.putString("GIM_PROFILE_NAME", profile.getString("name"), GIMApplication.getAppContext());
            }
            if (profile.has("email")) {
                PreferenceStore2.putString("GIM_PROFILE_EMAIL", profile.getString("email"), GIMApplication.getAppContext());
            }
            if (profile.has("account_status")) {
                PreferenceStore2.putString("GIM_PROFILE_ACCOUNT_STATUS", profile.getString("account_status"), GIMApplication.getAppContext());
            }
            if (profile.has("active")) {
                PreferenceStore2.putString("GIM_PROFILE_ACTIVE", profile.getString("active"), GIMApplication.getAppContext());
            }
            if (profile.has("app_type")) {
                PreferenceStore2.putString("GIM_PROFILE_APP_TYPE", profile.getString("app_type"), GIMApplication.getAppContext());
            }
            if (profile.has("district")) {
                PreferenceStore2.putString("GIM_PROFILE_DISTRICT", profile.getString("district"), GIMApplication.getAppContext());
            }
            if (profile.has("state")) {
                PreferenceStore2.putString("GIM_PROFILE_STATE", profile.getString("state"), GIMApplication.getAppContext());
            }
            if (profile.has("country")) {
                PreferenceStore2.putString("GIM_PROFILE_COUNTRY", profile.getString("country"), GIMApplication.getAppContext());
            }
            if (profile.has("user_type")) {
                PreferenceStore2.putString("GIM_PROFILE_USER_TYPE", profile.getString("user_type"), GIMApplication.getAppContext());
            }
            if (profile.has("dob")) {
                PreferenceStore2.putString("GIM_PROFILE_DOB", profile.getString("dob"), GIMApplication.getAppContext());
            }
            if (profile.has("gender")) {
                PreferenceStore2.putString("GIM_PROFILE_GENDER", profile.getString("gender"), GIMApplication.getAppContext());
            }
            if (profile.has("mobile_country_code")) {
                PreferenceStore2.putString("GIM_PROFILE_MOBILE_COUNTRY_CODE", profile.getString("mobile_country_code"), GIMApplication.getAppContext());
            }
            if (profile.has("cover_photo")) {
                PreferenceStore2.putString("GIM_PROFILE_COVER", profile.getString("cover_photo"), GIMApplication.getAppContext());
            }
            if (profile.has("registration_mode")) {
                PreferenceStore2.putString("GIM_PROFILE_REGISTRATION_MODE", profile.getString("registration_mode"), GIMApplication.getAppContext());
            }
            if (profile.has("ou")) {
                PreferenceStore2.putString("GIM_PROFILE_UNIT", profile.getString("ou"), GIMApplication.getAppContext());
            }
            if (profile.has("mobile")) {
                PreferenceStore2.putString("GIM_PROFILE_MOBILE", profile.getString("mobile"), GIMApplication.getAppContext());
            }
            if (profile.has("designation_level")) {
                PreferenceStore2.putString("GIM_PROFILE_LEVEL", profile.getString("designation_level"), GIMApplication.getAppContext());
            }
            // Both level keys share GIM_PROFILE_LEVEL; when both are present, employee_level wins
            // because it is written later.
            if (profile.has("employee_level")) {
                PreferenceStore2.putString("GIM_PROFILE_LEVEL", profile.getString("employee_level"), GIMApplication.getAppContext());
            }
            if (profile.has("ministry_category_id")) {
                PreferenceStore2.putString("GIM_PROFILE_MINISTRY_CATEGORY_ID", profile.getString("ministry_category_id"), GIMApplication.getAppContext());
            }
            if (profile.has("ministry_id")) {
                PreferenceStore2.putString("GIM_PROFILE_MINISTRY_ID", profile.getString("ministry_id"), GIMApplication.getAppContext());
            }
            if (profile.has("organization_id")) {
                PreferenceStore2.putString("GIM_PROFILE_ORGANIZATION_ID", profile.getString("organization_id"), GIMApplication.getAppContext());
            }
            if (profile.has("designation_id")) {
                PreferenceStore2.putString("GIM_PROFILE_DESIGNATION_ID", profile.getString("designation_id"), GIMApplication.getAppContext());
            }
            if (profile.has("ou_id")) {
                PreferenceStore2.putString("GIM_PROFILE_OU_ID", profile.getString("ou_id"), GIMApplication.getAppContext());
            }
            if (profile.has("user_type_id")) {
                PreferenceStore2.putString("GIM_PROFILE_USER_TYPE_ID", profile.getString("user_type_id"), GIMApplication.getAppContext());
            }
            if (profile.has("country_id")) {
                PreferenceStore2.putString("GIM_PROFILE_COUNTRY_ID", profile.getString("country_id"), GIMApplication.getAppContext());
            }
            if (profile.has("state_id")) {
                PreferenceStore2.putString("GIM_PROFILE_STATE_ID", profile.getString("state_id"), GIMApplication.getAppContext());
            }
            if (profile.has("district_id")) {
                PreferenceStore2.putString("GIM_PROFILE_DISTRICT_ID", profile.getString("district_id"), GIMApplication.getAppContext());
            }
            // onboarding_request is stored under the remarks key.
            if (profile.has("onboarding_request")) {
                PreferenceStore2.putString("GIM_PROFILE_REMARKS", profile.getString("onboarding_request"), GIMApplication.getAppContext());
            }
            // Written even when the key is absent, so a profile without it resets the stored flag
            // to false.
            boolean aadhaarLinked = false;
            if (profile.has("aadhaar_linked")) {
                aadhaarLinked = profile.getBoolean("aadhaar_linked");
            }
            PreferenceStore2.putBoolean("GIM_PROFILE_AADHAAR_LINKED", aadhaarLinked, GIMApplication.getAppContext());
            if (profile.has("e2ee")) {
                PreferenceStore2.putString("GIM_E2E_ENABLED", profile.getString("e2ee"), GIMApplication.getAppContext());
            }
            // The broadcast is limited to this app's package, and receivers must hold the named
            // permission.
            Intent intent = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI_PROFILE");
            intent.setPackage(GIMApplication.getAppContext().getPackageName());
            intent.putExtra("b_body", "PROFILE_REFRESH");
            GIMApplication.getAppContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Failure handling only clears the sync flag; nothing is rolled back.
     */
    public static void onSyncFailed() {
        resetSyncFlag();
    }

    /**
     * Returns the flag it set, so it can be used inside an expression.
     */
    public static boolean applySyncInProgress(boolean flag) {
        syncInProgress = flag;
        return flag;
    }

    /**
     * Does nothing when logged out or while a sync is running. A throttled call is also skipped
     * when MessageTypeHelper.toHours gives under 12 since the last stamped sync. An unthrottled call
     * has no time check.
     */
    public static void syncProfile(boolean throttled) {
        boolean loggedIn = PreferenceStore2.getBoolean("LOGGED_IN", false, GIMApplication.getAppContext());
        if (!loggedIn) {
            return;
        }
        if (syncInProgress) {
            return;
        }
        // Before the first stamp, accessTime is 0, so the difference is the whole current epoch
        // time and a throttled call goes ahead.
        long currentTime = System.currentTimeMillis();
        long accessTime = PreferenceStore2.getLong("PROFILE_ACCESS_TIME", 0L, GIMApplication.getAppContext());
        if (throttled && (MessageTypeHelper.toHours(currentTime - accessTime) < 12)) {
            return;
        }
        // Set before the request is queued, so a second call while this one is in flight returns
        // at the guard above.
        syncInProgress = true;
        // The URL is looked up from PreferenceStore under the "profile-sync" key.
        String apiUrl = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "profile-sync"));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, apiUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply with no "status" stores nothing and only clears the flag
                            // below. A status other than "success" counts as a failure. A success
                            // without "data" neither stamps nor stores.
                            if (response.has("status")) {
                                if (response.getString("status").equals("error")
                                        || !response.getString("status").equals("success")) {
                                    onSyncFailed();
                                } else if (response.has("data")) {
                                    AppLogger.log("Profile Sync started", null);
                                    // Stamped before parsing, so a response that then fails still
                                    // holds off throttled syncs.
                                    PreferenceStore2.putLong("PROFILE_ACCESS_TIME", System.currentTimeMillis(), GIMApplication.getAppContext());
                                    // The profile goes first; a missing data.profile throws into
                                    // the catch, so lists and groups are skipped, though the stamp
                                    // is already written.
                                    saveProfile(response.getJSONObject("data").getJSONObject("profile"));
                                    // Gets the whole response because processSyncData reads "data"
                                    // itself.
                                    processSyncData(response);
                                    AppLogger.log("Profile Sync ended", null);
                                }
                            }
                        } catch (Exception ex) {
                            onSyncFailed();
                        }
                        // Runs on every success-listener path, including after the catch.
                        applySyncInProgress(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        applySyncInProgress(false);
                        String body = "";
                        try {
                            // networkResponse is null when no HTTP reply arrived (timeouts, no
                            // connection); the exception is caught and body stays "".
                            body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        } catch (Exception ex) {
                            AppLogger.log(ex.getMessage(), ex);
                        }
                        AppLogger.log("Profile Refresh Failed " + body, null);
                        onSyncFailed();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + UserSession.getAccessToken());
                return headers;
            }
        };
        // The shared tag lets pending requests be cancelled together through the queue.
        request.setTag(VolleyLog.TAG);
        // 10-second timeout and zero retries, so the 2.5 backoff multiplier never applies.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, 2500.0F);
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    public static void setSyncInProgress(boolean value) {
        syncInProgress = value;
    }

    /**
     * Only starts the same sync as syncProfile, under the same throttle rule.
     */
    public static void setProfileSaved(boolean throttled) {
        syncProfile(throttled);
    }

    /**
     * Clears nothing; it starts the same sync as syncProfile.
     */
    public static void clearProfile(boolean throttled) {
        syncProfile(throttled);
    }

    /**
     * Only starts the same sync as syncProfile.
     */
    public static void setDataAvailable(boolean throttled) {
        syncProfile(throttled);
    }

    /**
     * Resets nothing; it starts the same sync as syncProfile.
     */
    public static void setResetFlag(boolean throttled) {
        syncProfile(throttled);
    }

    /**
     * Logs out after a failed session check: backs up and wipes the session through
     * PreferenceStore2.logout, then opens the welcome screen in a fresh task.
     */
    public static void resetApp(Activity activity) {
        PreferenceStore2.logout(activity.getApplicationContext(), false, "Force logout");
        Intent intent = new Intent(activity.getApplicationContext(), WelcomeActivity1.class);
        // NEW_TASK with CLEAR_TASK leaves the welcome screen as the only activity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Also finishes this activity's affinity group, so the back button cannot return to a
        // signed-in screen.
        activity.finishAffinity();
    }

    // Rethrows any throwable, including checked JSON errors, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erasure makes the cast a no-op, and the RuntimeException return type lets
        // callers write "throw sneakyThrow(...)" to satisfy the compiler.
        throw (T) thrown;
    }

}
