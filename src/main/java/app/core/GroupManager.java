/*
 * Fetches group records from the group management endpoint and saves them through ContactManager
 * as ChatGroup rows. Each network method splits a name@host key, appends name and host to the base
 * URL stored under "group-management", sends a GET with the session bearer token over a
 * certificate-pinned OkHttp client, and blocks the calling thread on execute(). A response counts
 * only if it is 2xx and carries status "success" plus a data object; its fields are copied onto a
 * new ChatGroup, with booleans flattened to "Y" or "N" and the members array kept as JSON text. A
 * failed response is logged, and a body code of AUTH003 forces a token refresh without retrying.
 * createGroupFromJson applies the same mapping to a JSON object already in hand, with no network
 * call.
 */
package app.core;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches group details from the group management service and stores them locally.
 */
public class GroupManager {


    /**
     * Returns data.members from a successful response, or null on every other path: non-2xx
     * status, a status other than success, missing data, or no members array. For "team@host" the
     * URL is the base plus "/team/host"; a key without '@' makes s_array[1] throw
     * ArrayIndexOutOfBoundsException before any request.
     */
    public JSONArray fetchMembers(String group_key) throws JSONException, IOException {
        String[] s_array = group_key.split("@");
        String name = s_array[0];
        String host = s_array[1];

        String urlServer =  String.format(PreferenceStore.get(GIMApplication.getContext(), "group-management"));
        new CertificatePinner.Builder().build();
        // This client keeps OkHttp's default timeouts, unlike the 10/10/30-second settings in the
        // other two fetch methods.
        OkHttpClient httpClient = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).build();
        String url =   urlServer +"/" + name + "/"+host;
        Request requests = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .get().build();
        // execute() blocks until the response arrives, and a network failure surfaces as
        // IOException to the caller.
        Response response = httpClient.newCall(requests).execute();
        if (response.isSuccessful()) {
            // string() consumes the body stream, so the text is read once and then parsed; a body
            // that is not JSON throws JSONException out of the method.
            String body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            response.close();
            // All three checks must pass and status is compared case-insensitively, so "SUCCESS"
            // is accepted; any other status falls through to the final return of null.
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success") && jsonObject.has("data")) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                try {
                    // getJSONArray throws when members is absent or not an array, which the catch
                    // turns into a logged error and a null result.
                    return   jsonData.getJSONArray("members");
                }catch (Exception e){
                    AppLogger.log(e.getMessage(),e);
                    return null;
                }

            }
        }else{
            try {
                // The error body is read only for logging and the AUTH003 check; any parse failure
                // here is caught, so the method still returns null instead of throwing.
                String body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                AppLogger.log("API Call " + body, null);
                if (jsonObject.has("code")) {
                    String code = jsonObject.getString("code");
                    // The code matches case-insensitively; after the refresh the request is not
                    // repeated, so the caller must call again to get data.
                    if (code.equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                }
            }catch (Exception e){
                AppLogger.log(e.getMessage(),e);
            }
        }
        return null;
    }
    /**
     * Returns "success" once the group is saved, "Group Creation Failed" if saving throws, and ""
     * on any other path. A required data field that is missing or of the wrong type throws
     * JSONException out of the method before anything is saved.
     */
    public String syncGroupDetails(String group_key,long timestamp) throws JSONException, IOException {

        String[] s_array = group_key.split("@");
        String name = s_array[0];
        String host = s_array[1];

        String urlServer =  String.format(PreferenceStore.get(GIMApplication.getContext(), "group-management"));

        AppLogger.log("E2EE:- Group $$$ 2 update details request ", null);
        OkHttpClient httpClient = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS) // Set custom connect timeout
                .readTimeout(10, TimeUnit.SECONDS)    // Set custom read timeout
                .writeTimeout(30, TimeUnit.SECONDS)   // Set custom write timeout
                .build();
        String url =   urlServer +"/" + name + "/"+host;
        // No method is set on the builder, and OkHttp's Request.Builder defaults to GET, so this
        // is the same GET as in fetchMembers.
        Request  requests = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build();
        Response responses = httpClient.newCall(requests).execute();
        if (responses.isSuccessful()) {
            String body = responses.body().string();
            JSONObject jsonObject = new JSONObject(body);
            responses.close();
            AppLogger.log("GroupManager 115 \n" + body,null);
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success") && jsonObject.has("data")) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                String group_key_d = jsonData.getString("name").toLowerCase()+"@"+jsonData.getString("host").toLowerCase();
                String title = jsonData.getString("title");
                String description = jsonData.getString("description");
                String image = jsonData.getString("image");
                String cover_image = jsonData.getString("cover_image");
                // getBoolean throws JSONException when the key is absent or not a boolean, which
                // aborts the whole sync.
                Boolean hidden = jsonData.getBoolean("hidden");
                Boolean member_only = jsonData.getBoolean("member_only");
                Boolean moderated = jsonData.getBoolean("moderated");
                Boolean password_proteted = jsonData.getBoolean("password_proteted");
                String group_type = jsonData.getString("group_type");
                String group_purpose = jsonData.getString("group_purpose");
                String group_creation = jsonData.getString("group_creation");

                // A missing e2ee field defaults to "N", and the check below also turns an empty
                // value into "N", so the stored flag is never empty.
                String e2ee = jsonData.has("e2ee") ? jsonData.getString("e2ee") : "N";
                if(e2ee==null || e2ee.isEmpty()){
                    e2ee="N";
                }

                // Each boxed flag is unboxed and mapped to a string, true to "Y" and false to "N";
                // the four flags below follow the same rule.
                boolean hidden_i = hidden?true:false;
                String hidden_s = hidden_i?"Y":"N";
                boolean member_only_i = member_only?true:false;
                String member_only_s = member_only_i?"Y":"N";

                boolean moderated_i = moderated?true:false;
                String moderated_s = moderated_i?"Y":"N";


                boolean password_proteted_i = password_proteted?true:false;
                String password_proteted_s = password_proteted_i?"Y":"N";

                // members stays "" when the array is absent or not an array; that failure is only
                // logged and the group is still saved.
                String members = "";

                try {
                    JSONArray jsonArray = jsonData.getJSONArray("members");
                    if(jsonArray!=null){
                        members = jsonArray.toString();
                    }
                }catch (Exception e){
                    AppLogger.log(e.getMessage(),e);
                }



                // Every stored group is marked active and synced, its password is cleared to "",
                // and its timestamp comes from the caller.
                ChatGroup groupInfo = new ChatGroup();
                groupInfo.setDescription(description);
                groupInfo.setActive(true);
                groupInfo.setCoverImage(cover_image);
                groupInfo.setMembers(members);
                groupInfo.setPassword("");
                groupInfo.setImage(image);
                groupInfo.setTitle(title);
                // Name and host are recovered by splitting the lowercased key at '@' and taking
                // the first two pieces.
                String[] s_array_d = group_key_d.split("@");
                groupInfo.setName(s_array_d[0]);
                groupInfo.setHost(s_array_d[1]);
                groupInfo.setSynced(true);
                groupInfo.setHidden(hidden_s);
                groupInfo.setMemberOnly(member_only_s);
                groupInfo.setModerated(moderated_s);
                groupInfo.setPasswordProtected(password_proteted_s);
                groupInfo.setGroupType(group_type);
                groupInfo.setGroupPurpose(group_purpose);
                groupInfo.setGroupCreation(group_creation);
                groupInfo.setE2ee(e2ee);
                groupInfo.setTimestamp(timestamp);
                try {
                    // A new ContactManager is built on the application context for each save; any
                    // exception it throws becomes the failure string instead of propagating.
                    new ContactManager(GIMApplication.getContext()).saveGroup(groupInfo);
                    return "success";
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(),e);
                    return "Group Creation Failed";
                }

            }
        }else{
            try {
                // Same handling as the error branch in fetchMembers: log the body and force a
                // token refresh on AUTH003.
                String body = responses.body().string();
                JSONObject jsonObject = new JSONObject(body);
                AppLogger.log("API Call " + body, null);
                if (jsonObject.has("code")) {
                    String code = jsonObject.getString("code");
                    if (code.equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                }
            }catch (Exception e){
                AppLogger.log(e.getMessage(),e);
            }
        }
        // Reached on non-2xx responses and on 2xx responses whose status is not success or that
        // lack data.
        return "";
    }

    /**
     * Deactivates the stored group; returns "success" or "Group Creation Failed".
     */
    public String deactivateGroup(String groupJid) {
        try {
            // Every exception is caught and logged, so callers learn of a failure only from the
            // returned string.
            new ContactManager(GIMApplication.getContext()).deactivateGroup(groupJid);
            return "success";
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);
            return "Group Creation Failed";
        }
    }

    /**
     * Applies the syncGroupDetails mapping directly to the given object. It reads name, host,
     * title, description, image, cover_image, group_type, group_purpose and group_creation as
     * strings and the four flags as booleans, and throws JSONException if any is missing. It
     * returns "success" or "Group Creation Failed".
     */
    public String createGroupFromJson(JSONObject jsonObject,long timestamp) throws JSONException {
        // The whole incoming object is logged before any field is read.
        AppLogger.log("UpdateGrouoDetails 210 system command\n" + jsonObject.toString(), null);
        String group_key = jsonObject.getString("name").toLowerCase()+"@"+jsonObject.getString("host").toLowerCase();
        String title = jsonObject.getString("title");
        String description = jsonObject.getString("description");
        String image = jsonObject.getString("image");
        String cover_image = jsonObject.getString("cover_image");
        Boolean hidden = jsonObject.getBoolean("hidden");
        Boolean member_only = jsonObject.getBoolean("member_only");
        Boolean moderated = jsonObject.getBoolean("moderated");
        Boolean password_proteted = jsonObject.getBoolean("password_proteted");
        String group_type = jsonObject.getString("group_type");
        String group_purpose = jsonObject.getString("group_purpose");
        String group_creation = jsonObject.getString("group_creation");

        // As in syncGroupDetails, a missing or empty e2ee value is stored as "N".
        String e2ee = jsonObject.has("e2ee") ? jsonObject.getString("e2ee") : "N";
        if(e2ee==null || e2ee.isEmpty()){
            e2ee="N";
        }

        boolean hidden_i = hidden?true:false;
        String hidden_s = hidden_i?"Y":"N";
        boolean member_only_i = member_only?true:false;
        String member_only_s = member_only_i?"Y":"N";

        boolean moderated_i = moderated?true:false;
        String moderated_s = moderated_i?"Y":"N";


        boolean password_proteted_i = password_proteted?true:false;
        String password_proteted_s = password_proteted_i?"Y":"N";

        String members = "";

        try {
            // Absence of members is tolerated: the exception is logged and the group is saved with
            // an empty members string.
            JSONArray jsonArray = jsonObject.getJSONArray("members");
            if(jsonArray!=null){
                members = jsonArray.toString();
            }
        }catch (Exception e){
            AppLogger.log(e.getMessage(),e);
        }



        ChatGroup groupInfo = new ChatGroup();
        groupInfo.setDescription(description);
        groupInfo.setActive(true);
        groupInfo.setCoverImage(cover_image);
        groupInfo.setMembers(members);
        groupInfo.setPassword("");
        groupInfo.setImage(image);
        groupInfo.setTitle(title);
        // The key rebuilt above is split back into name and host, so the stored values are the
        // lowercased ones.
        String[] s_array = group_key.split("@");
        groupInfo.setName(s_array[0]);
        groupInfo.setHost(s_array[1]);
        groupInfo.setSynced(true);
        groupInfo.setHidden(hidden_s);
        groupInfo.setMemberOnly(member_only_s);
        groupInfo.setModerated(moderated_s);
        groupInfo.setPasswordProtected(password_proteted_s);
        groupInfo.setGroupType(group_type);
        groupInfo.setGroupPurpose(group_purpose);
        groupInfo.setGroupCreation(group_creation);
        groupInfo.setE2ee(e2ee);
        groupInfo.setTimestamp(timestamp);
        try {
            // A save exception is logged and reported as the failure string; it does not
            // propagate.
            new ContactManager(GIMApplication.getContext()).saveGroup(groupInfo);
            return "success";
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);
            return "Group Creation Failed";
        }
    }


    /**
     * Fetches the group details from the server, stores them and returns the group key.
     */
    public String fetchGroupIdentifier(String group_key,long timestamp) throws JSONException, IOException {
        // Runs the same request, mapping and save as syncGroupDetails but returns the lowercased
        // name@host key from the response instead of "success". For an argument "Team@Host"
        // answered with name "TEAM" and host "HOST", the result is "team@host". It returns "Group
        // Creation Failed" if saving throws and "" on any other path.
        String[] s_array = group_key.split("@");
        String name = s_array[0];
        String host = s_array[1];

        String urlServer =  String.format(PreferenceStore.get(GIMApplication.getContext(), "group-management"));

        AppLogger.log("E2EE:- Group $$$ 2 update details request ", null);
        OkHttpClient httpClient = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS) // Set custom connect timeout
                .readTimeout(10, TimeUnit.SECONDS)    // Set custom read timeout
                .writeTimeout(30, TimeUnit.SECONDS)   // Set custom write timeout
                .build();
        String url =   urlServer +"/" + name + "/"+host;
        Request  requests = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + UserSession.getToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build();
        Response responses = httpClient.newCall(requests).execute();
        if (responses.isSuccessful()) {
            String body = responses.body().string();
            JSONObject jsonObject = new JSONObject(body);
            responses.close();
            AppLogger.log("GroupManager 115 \n" + body,null);
            // The same three conditions as in syncGroupDetails decide whether the group is stored.
            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success") && jsonObject.has("data")) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                String group_key_d = jsonData.getString("name").toLowerCase()+"@"+jsonData.getString("host").toLowerCase();
                String title = jsonData.getString("title");
                String description = jsonData.getString("description");
                String image = jsonData.getString("image");
                String cover_image = jsonData.getString("cover_image");
                Boolean hidden = jsonData.getBoolean("hidden");
                Boolean member_only = jsonData.getBoolean("member_only");
                Boolean moderated = jsonData.getBoolean("moderated");
                Boolean password_proteted = jsonData.getBoolean("password_proteted");
                String group_type = jsonData.getString("group_type");
                String group_purpose = jsonData.getString("group_purpose");
                String group_creation = jsonData.getString("group_creation");

                String e2ee = jsonData.has("e2ee") ? jsonData.getString("e2ee") : "N";
                if(e2ee==null || e2ee.isEmpty()){
                    e2ee="N";
                }

                boolean hidden_i = hidden?true:false;
                String hidden_s = hidden_i?"Y":"N";
                boolean member_only_i = member_only?true:false;
                String member_only_s = member_only_i?"Y":"N";

                boolean moderated_i = moderated?true:false;
                String moderated_s = moderated_i?"Y":"N";


                boolean password_proteted_i = password_proteted?true:false;
                String password_proteted_s = password_proteted_i?"Y":"N";

                String members = "";

                try {
                    JSONArray jsonArray = jsonData.getJSONArray("members");
                    if(jsonArray!=null){
                        members = jsonArray.toString();
                    }
                }catch (Exception e){
                    AppLogger.log(e.getMessage(),e);
                }



                ChatGroup groupInfo = new ChatGroup();
                groupInfo.setDescription(description);
                groupInfo.setActive(true);
                groupInfo.setCoverImage(cover_image);
                groupInfo.setMembers(members);
                groupInfo.setPassword("");
                groupInfo.setImage(image);
                groupInfo.setTitle(title);
                String[] s_array_d = group_key_d.split("@");
                groupInfo.setName(s_array_d[0]);
                groupInfo.setHost(s_array_d[1]);
                groupInfo.setSynced(true);
                groupInfo.setHidden(hidden_s);
                groupInfo.setMemberOnly(member_only_s);
                groupInfo.setModerated(moderated_s);
                groupInfo.setPasswordProtected(password_proteted_s);
                groupInfo.setGroupType(group_type);
                groupInfo.setGroupPurpose(group_purpose);
                groupInfo.setGroupCreation(group_creation);
                groupInfo.setE2ee(e2ee);
                groupInfo.setTimestamp(timestamp);
                try {
                    new ContactManager(GIMApplication.getContext()).saveGroup(groupInfo);
                    // Returning the rebuilt key is the only point where this method differs from
                    // syncGroupDetails.
                    return group_key_d;
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(),e);
                    return "Group Creation Failed";
                }

            }
        }else{
            try {
                // Non-2xx handling matches the other two fetch methods: log the body and force a
                // token refresh on AUTH003.
                String body = responses.body().string();
                JSONObject jsonObject = new JSONObject(body);
                AppLogger.log("API Call " + body, null);
                if (jsonObject.has("code")) {
                    String code = jsonObject.getString("code");
                    if (code.equalsIgnoreCase("AUTH003")) {
                        SessionManager.refreshTokenIfExpired(true);
                    }
                }
            }catch (Exception e){
                AppLogger.log(e.getMessage(),e);
            }
        }
        // An empty string marks any failure other than a failed save, so callers must check for
        // both "" and the failure string.
        return "";
    }
}
