/*
 * Applies server-sent control commands on the device. A command can arrive as a single string or
 * as a queue of pending command messages held in MessageStore. handleSystemCommand wraps one
 * string in GimControlMessageWrapper and, for logout or wipe, either forwards it to the visible UI
 * by broadcast or logs out directly. processChatQueue reads the pending ChatClass entries,
 * dispatches on each subject to profile, contact, group, version, activation, wipe or retract
 * handling, and marks each one executed. The static processing flag makes a call that arrives
 * during a running pass return at once, and results reach the screens only through broadcasts
 * limited to this app's package.
 */
package app.core;

import android.content.Intent;

import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.GimControlMessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;

public class SystemCommandHandler {
    /**
     * Guards processChatQueue against overlapping passes. It is set before the store is read and
     * cleared after the loop ends, and any call made while it is true returns without doing
     * anything.
     */
    public static boolean processing = false;

    /**
     * Parses the raw text once and compares its command with three known values; any other command
     * is ignored. For LOGOUT and WIPEOUT the result depends on whether the app is visible. If it
     * is, the untouched text is broadcast in the b_body extra for the UI to act on; if not, logout
     * runs here.
     */
    public static void handleSystemCommand(String m){
        GimControlMessageWrapper control = new GimControlMessageWrapper(m);
        if (control.getCommand().equals(GimControlMessageWrapper.Commands.LOGOUT)) {
            if (GIMApplication.isAppVisible()) {
                // Setting the package and naming the permission means only receivers inside this
                // app that hold that permission get the command text.
                Intent intent = new Intent("in.nic.gimkerala.NEW_SYSTEM_COMMAND");
                intent.setPackage(GIMApplication.getAppContext().getPackageName());
                intent.putExtra("b_body", m);
                GIMApplication.getAppContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");
            } else {
                // With the app not visible nothing is broadcast. performLogout runs here with
                // false and a reason that includes the command text, and the notification with id
                // 1000 is cancelled afterwards.
                PreferenceStore2.performLogout(GIMApplication.getAppContext(), false, "Sys Command " + m);
                NotificationHelper.cancelNotification(GIMApplication.getAppContext(), 1000);
            }
        } else if (control.getCommand().equals(GimControlMessageWrapper.Commands.WIPEOUT)) {
            if (GIMApplication.isAppVisible()) {
                Intent intent = new Intent("in.nic.gimkerala.NEW_SYSTEM_COMMAND");
                intent.setPackage(GIMApplication.getAppContext().getPackageName());
                intent.putExtra("b_body", m);
                GIMApplication.getAppContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");
            } else {
                // Differs from the LOGOUT branch only in passing true to performLogout and in
                // using its own reason text.
                PreferenceStore2.performLogout(GIMApplication.getAppContext(), true, "Sys Command Wipeout " + m);
                NotificationHelper.cancelNotification(GIMApplication.getAppContext(), 1000);
            }
        } else if (control.getCommand().equals(GimControlMessageWrapper.Commands.PROFILE_RELOAD)) {
            // Profile reload calls syncProfile with false. Any exception is logged and swallowed,
            // so the caller never sees a failure from this command.
            try {
                DataResetHelper.syncProfile(false);
                DataResetHelper.syncProfile(false);
            }
            catch (Exception exp)
            {
                AppLogger.log(exp.getMessage(),exp);
            }
        }
    }

    /**
     * Handles each pending message returned by the store, in list order. Each message is matched
     * on its subject, and a null or unknown subject goes straight to being marked executed. The
     * branches catch and log their own exceptions, some catching only JSONException. After a
     * caught failure the message is still marked executed and the loop moves on to the next one.
     */
    public static void processChatQueue(){

        // A call made while another pass is running does nothing and returns at once.
        if(processing)
        {
            return;
        }
        processing = true;

        // One store instance both supplies the pending list and records each message as executed.
        MessageStore chatMessageStore = new MessageStore(GIMApplication.getAppContext());

        List<ChatClass> cmds = chatMessageStore.getPendingMessages();
        // Gson parses only the REFRESH payloads; every other subject is parsed with org.json.
        Gson fileTransferSerializer = new Gson();
        // A null list means no message is handled, but the flag is still cleared at the end.
        if(cmds != null)
        {
            for(ChatClass cc:cmds)
            {
                // A REFRESH payload is a JSON object read into a map, and its entity value selects
                // the work, compared case-insensitively. For example,
                // {"entity":"contact","jid":"x"} syncs only contact x, while an entity of PROFILE
                // refreshes the user's own data.
                if(cc.getSubject() != null && cc.getSubject().equals("REFRESH") )
                {
                    Map<String, String> cmsg = fileTransferSerializer.fromJson(cc.getMessage(), HashMap.class);
                    if(cmsg.get("entity") != null && cmsg.get("entity").equalsIgnoreCase("PROFILE"))
                    {
                        try {
                            // The profile sync runs first, then the token refresh with true, then
                            // two broadcasts: one with b_body PROFILE_REFRESH for profile screens,
                            // and one refreshing the group tab. If any step throws, the later
                            // steps, the broadcasts included, are skipped.
                            DataResetHelper.syncProfile(false);
                            DataResetHelper.syncProfile(false);
                            SessionManager.refreshTokenIfExpired(true);

                            Intent UIUpdateIntent = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI_PROFILE");
                            UIUpdateIntent.setPackage(GIMApplication.getAppContext().getPackageName());
                            UIUpdateIntent.putExtra("b_body", "PROFILE_REFRESH");
                            GIMApplication.getAppContext().sendBroadcast(UIUpdateIntent, "in.nic.gimkerala.GIMPERMISSION");

                            Intent in = new Intent("in.nic.gimkerala.REFRESH_GROUP_TAB");
                            in.setPackage(GIMApplication.getAppContext().getPackageName());
                            GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                        }
                        catch (Exception exp)
                        {
                            AppLogger.log(exp.getMessage(),exp);
                        }
                    }
                    else if(cmsg.get("entity") != null && cmsg.get("entity").equalsIgnoreCase("CONTACT") && cmsg.get("jid") != null)
                    {
                        try {
                            String jid = cmsg.get("jid");
                            // syncContact gets false as its second argument. A failure is only
                            // logged.
                            new ContactSync(GIMApplication.getAppContext()).syncContact(jid, false);
                        }
                        catch (Exception exp)
                        {
                            AppLogger.log(exp.getMessage(),exp);
                        }
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("GROUP_MEMBER") )
                {
                    try {
                        // add, remove or update a group member
                        JSONObject cmsg = new JSONObject(cc.getMessage());

                        // The fields start empty, so a missing key leaves its field empty and the
                        // check below skips the action. They still feed the closing broadcast,
                        // where a message with neither group nor host sends b_from as just "@".
                        String jidMemberString = "";
                        String group_name = "";
                        String group_host = "";

                        if(cmsg.has("action") && "REMOVE".equalsIgnoreCase(cmsg.getString("action")))
                        {
                            if(cmsg.has("jid") && cmsg.getString("jid") != null)
                            {
                                jidMemberString = cmsg.getString("jid");
                            }

                            if(cmsg.has("group") && cmsg.getString("group") != null)
                            {
                                group_name = cmsg.getString("group");
                            }

                            if(cmsg.has("host") && cmsg.getString("host") != null)
                            {
                                group_host = cmsg.getString("host");
                            }

                            // All three of jid, group and host must be non-empty before the member
                            // is removed from the locally stored group.
                            if(!jidMemberString.isEmpty() && !group_name.isEmpty() && !group_host.isEmpty()) {
                                ContactManager pdb = new ContactManager(GIMApplication.getAppContext());
                                pdb.removeGroupMember(group_name + "@" + group_host, jidMemberString);

                                // Only when the removed member is the current user is the room
                                // left and the chat marked inactive. The broadcast action carries
                                // the group name, so group g sends CHAT_INACTIVATED_g with b_from
                                // g@h and a removal note.
                                if(UserSession.getUserJid().equalsIgnoreCase(jidMemberString)) {
                                    // leave group room
                                    GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).leaveRoom(group_name + "@" + group_host);

                                    // send broadcast to change UI
                                    Intent in = new Intent("in.nic.gimkerala.CHAT_INACTIVATED_" + group_name);
                                    in.setPackage(GIMApplication.getAppContext().getPackageName());
                                    in.putExtra("b_from", group_name + "@" + group_host);
                                    in.putExtra("in.nic.gimkerala.CHAT_INACTIVATED_INFO", "You are removed from this group.");
                                    GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                                }
                            }
                        }
                        else if(cmsg.has("action") && "ADD".equalsIgnoreCase(cmsg.getString("action")))
                        {
                            if(cmsg.has("jid") && cmsg.getString("jid") != null)
                            {
                                jidMemberString = cmsg.getString("jid");
                            }

                            if(cmsg.has("group") && cmsg.getString("group") != null)
                            {
                                group_name = cmsg.getString("group");
                            }

                            if(cmsg.has("host") && cmsg.getString("host") != null)
                            {
                                group_host = cmsg.getString("host");
                            }

                            // An ADD missing any of jid, group or host changes nothing locally.
                            if(!jidMemberString.isEmpty() && !group_name.isEmpty() && !group_host.isEmpty()) {
                                GroupManager groupManager = new GroupManager();
                                // When the current user is the one added, the whole group is
                                // synced using this message's insert time, and the room is joined
                                // after that. When someone else is added, member_detail is stored
                                // directly if present; otherwise the whole group is synced.
                                if(UserSession.getUserJid().equalsIgnoreCase(jidMemberString)) {
                                    groupManager.syncGroupDetails(group_name + "@" + group_host, cc.getInsert_time());

                                    // join room
                                    GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).joinRoom(group_name + "@" + group_host);
                                }
                                else if(cmsg.has("member_detail"))
                                {
                                    // insert into group member list
                                    ContactManager pdb = new ContactManager(GIMApplication.getAppContext());
                                    // member_detail is handed over as the raw string from the
                                    // payload, with the room address as the group key.
                                    pdb.addGroupMember(cmsg.getString("member_detail"),group_name + "@" + group_host);
                                }
                                else
                                {
                                    groupManager.syncGroupDetails(group_name + "@" + group_host, cc.getInsert_time());
                                }
                            }
                        }
                        else if(cmsg.has("action") && "UPDATE".equalsIgnoreCase(cmsg.getString("action")))
                        {
                            if(cmsg.has("jid") && cmsg.getString("jid") != null)
                            {
                                jidMemberString = cmsg.getString("jid");
                            }

                            if(cmsg.has("group") && cmsg.getString("group") != null)
                            {
                                group_name = cmsg.getString("group");
                            }

                            if(cmsg.has("host") && cmsg.getString("host") != null)
                            {
                                group_host = cmsg.getString("host");
                            }

                            // UPDATE follows the ADD rules for another member: with member_detail
                            // present it goes through addGroupMember, otherwise the group is
                            // synced. Unlike ADD, it never joins or leaves a room, even when the
                            // jid is the current user's.
                            if(!jidMemberString.isEmpty() && !group_name.isEmpty() && !group_host.isEmpty()) {
                                GroupManager groupManager = new GroupManager();
                                 if(cmsg.has("member_detail"))
                                {
                                    // insert into group member list
                                    ContactManager pdb = new ContactManager(GIMApplication.getAppContext());
                                    pdb.addGroupMember(cmsg.getString("member_detail"),group_name + "@" + group_host);
                                }
                                else
                                {
                                    groupManager.syncGroupDetails(group_name + "@" + group_host, cc.getInsert_time());
                                }
                            }
                        }

                        // send broadcast to update ui
                        Intent in = new Intent("in.nic.gimkerala.REFRESH_GROUP_TAB");
                        // Reached by every GROUP_MEMBER message whose handling did not throw,
                        // whatever the action or its outcome. b_from is the room address, or "@"
                        // when group and host are absent.
                        in.putExtra("b_from", group_name + "@" + group_host);
                        in.setPackage(GIMApplication.getAppContext().getPackageName());
                        GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                    }
                    catch (Exception exp)
                    {
                        AppLogger.log(exp.getMessage(),exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("GROUP"))
                {
                    try {
                        // update or disperse a group
                        JSONObject cmsg = new JSONObject(cc.getMessage());

                        String jidMemberString = "";
                        String group_name = "";
                        String group_host = "";

                        if(cmsg.has("action") && "UPDATE".equalsIgnoreCase(cmsg.getString("action")))
                        {
                            if(cmsg.has("jid") && cmsg.getString("jid") != null)
                            {
                                jidMemberString = cmsg.getString("jid");
                            }

                            if(cmsg.has("group") && cmsg.getString("group") != null)
                            {
                                group_name = cmsg.getString("group");
                            }

                            if(cmsg.has("host") && cmsg.getString("host") != null)
                            {
                                group_host = cmsg.getString("host");
                            }

                            // The move branch does not check that group and host are non-empty,
                            // unlike the branch below.
                            if(cmsg.has("attr") && cmsg.has("val") && cmsg.getString("attr").equals("jid"))
                            {
                                AppLogger.log("GRP__MIG: Control message received "  + group_name + "@" + group_host, null);
                                // The order is: leave the old room, join the room named in val,
                                // pass that new address to migrateChatVhost, then delete this
                                // user's group session.
                                String jid = cmsg.getString("val");
                                // leave from old group
                                GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).leaveRoom(group_name + "@" + group_host);

                                // join new group
                                GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).joinRoom(jid);

                                new MessageStore2(GIMApplication.getAppContext()).migrateChatVhost(jid);

                                E2eeStore s = new E2eeStore(GIMApplication.getAppContext());
                                // The session removed is the one for the old address g@h, not for
                                // the new address in val.
                                s.deleteGroupSessionOfSelf(group_name + "@" + group_host);

                                AppLogger.log("GRP__MIG: Join room 3: "  + jid, null);
                            }
                            else
                            {

                                // Without both group and host nothing is updated, but the refresh
                                // broadcast below still goes out.
                                if(!group_name.isEmpty() && !group_host.isEmpty())
                                {
                                    // A single attribute is written straight into the local group
                                    // record; for example, attr x with val y sets field x of g@h
                                    // to y.
                                    if(cmsg.has("attr") && cmsg.has("val"))
                                    {
                                        ContactManager pdb = new ContactManager(GIMApplication.getAppContext());
                                        pdb.updateGroupField(group_name + "@" + group_host, cmsg.getString("attr"), cmsg.getString("val"));
                                    }
                                    else
                                    {
                                        GroupManager groupManager = new GroupManager();
                                        groupManager.syncGroupDetails(group_name + "@" + group_host, cc.getInsert_time());
                                    }
                                }
                            }
                        }
                        else if(cmsg.has("action") && "DISPERSE".equalsIgnoreCase(cmsg.getString("action")))
                        {
                            if(cmsg.has("jid") && cmsg.getString("jid") != null)
                            {
                                jidMemberString = cmsg.getString("jid");
                            }

                            if(cmsg.has("group") && cmsg.getString("group") != null)
                            {
                                group_name = cmsg.getString("group");
                            }

                            if(cmsg.has("host") && cmsg.getString("host") != null)
                            {
                                group_host = cmsg.getString("host");
                            }

                            // Dispersal deactivates the group locally whenever group and host are
                            // given. The room is left only when the message's jid matches the
                            // current user's. The CHAT_INACTIVATED broadcast with the dispersal
                            // note is sent either way.
                            if(!group_name.isEmpty() && !group_host.isEmpty())
                                {
                                GroupManager groupManager = new GroupManager();
                                groupManager.deactivateGroup(group_name + "@" + group_host);

                                // leave group room
                                if(UserSession.getUserJid().equalsIgnoreCase(jidMemberString)) {
                                    GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).leaveRoom(group_name + "@" + group_host);
                                }

                                // send broadcast to change UI
                                Intent in = new Intent("in.nic.gimkerala.CHAT_INACTIVATED_" + group_name);
                                in.setPackage(GIMApplication.getAppContext().getPackageName());
                                in.putExtra("b_from", group_name + "@" + group_host);
                                in.putExtra("in.nic.gimkerala.CHAT_INACTIVATED_INFO", "Group dispersed");
                                GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                            }
                        }

                        // send broadcast to update ui
                        Intent in = new Intent("in.nic.gimkerala.REFRESH_GROUP_TAB");
                        // As with GROUP_MEMBER, the group-tab refresh follows any GROUP message
                        // that did not throw. A dispersed group therefore gets two broadcasts.
                        in.putExtra("b_from", group_name + "@" + group_host);
                        in.setPackage(GIMApplication.getAppContext().getPackageName());
                        GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                    }
                    catch (Exception exp)
                    {
                        AppLogger.log(exp.getMessage(),exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("NEW_VERSION_ANDROID"))
                {
                    // getBoolean and getString throw JSONException when a key is missing. That
                    // skips storage, notification and the alert broadcast, and the message is
                    // still marked executed.
                    try {
                        JSONObject others = new JSONObject(cc.getMessage());
                        boolean forcupdate = others.getBoolean("forceupdate");
                        String version_no = others.getString("current_version_no");
                        String current_app_version = others.getString("current_app_version");
                        String release_date = others.getString("release_date");


                        // All four values are stored before the installed-version check, so they
                        // are kept even when that version is already on the device.
                        PreferenceStore2.putString("LATEST_APK_VERSION_AVAILABLE",version_no,GIMApplication.getAppContext());
                        PreferenceStore2.putBoolean("LATEST_APK_VERSION_AVAILABLE_FORCE_UPDATE",forcupdate,GIMApplication.getAppContext());
                        PreferenceStore2.putString("LATEST_APK_VERSION_NAME",current_app_version,GIMApplication.getAppContext());
                        PreferenceStore2.putString("LATEST_APK_VERSION_RELEASE_DATE",release_date,GIMApplication.getAppContext());

                        // A forced update shows notification 1093, with an intent for the splash
                        // screen, only when current_version_no is not installed. The normal path
                        // uses the same id and intent but first cancels every notification and
                        // sets LATEST_APK_MESSAGE_SHOWN back to false.
                        if(forcupdate)
                        {
                                if(AppInfo.isVersionInstalled(GIMApplication.getAppContext(), version_no))
                                {
                                    // no need to show
                                }
                                else
                                {
                                    String msg = "Version "+ current_app_version +" dated " + release_date + " is available.You must update to the latest version to continue using Sandes. ";
                                    Intent intent = new Intent(GIMApplication.getAppContext(), SplashscreenActivity.class);
                                    NotificationHelper.showNotification(GIMApplication.getAppContext(), "Sandes", "A New Version of Sandes is available..", "Sandes New version available.", msg, 1093, intent, true);
                                }
                        }
                        else {
                            if(!AppInfo.isVersionInstalled(GIMApplication.getAppContext(), version_no))
                            {
                                try {
                                    String msg = "There is a new version available "+ current_app_version +" dated " + release_date + ". Please update to the lastest version. ";
                                    Intent intent = new Intent(GIMApplication.getAppContext(), SplashscreenActivity.class);
                                    NotificationHelper.cancelAllNotifications(GIMApplication.getAppContext());
                                    NotificationHelper.showNotification(GIMApplication.getAppContext(), "Sandes", "A New Version of Sandes is available..", "Sandes New version available.", msg, 1093, intent, true);
                                    PreferenceStore2.putBoolean("LATEST_APK_MESSAGE_SHOWN",false,GIMApplication.getAppContext());
                                }
                                catch (Exception exp)
                                {
                                    AppLogger.log(exp.getMessage(),exp);
                                }
                            }
                        }
                        // The alert broadcast goes out in both cases, even when the announced
                        // version is already installed.
                        Intent alert = new Intent("in.nic.gimkerala.gimpack.NEW_VERSION_ALERT");
                        alert.setPackage(GIMApplication.getAppContext().getPackageName());
                        GIMApplication.getAppContext().sendBroadcast(alert, "in.nic.gimkerala.GIMPERMISSION");
                    }
                    catch (JSONException exp)
                    {
                        AppLogger.log("New Version System Command", exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("PROFILE"))
                {
                    // PROFILE carries the profile data itself, saved from the payload, followed by
                    // the same token refresh and group-tab broadcast as a REFRESH. Only
                    // JSONException is caught here.
                    try {
                        JSONObject profileJson = new JSONObject(cc.getMessage());
                        DataResetHelper.saveProfile(profileJson);
                        SessionManager.refreshTokenIfExpired(true);

                        Intent in = new Intent("in.nic.gimkerala.REFRESH_GROUP_TAB");
                        in.setPackage(GIMApplication.getAppContext().getPackageName());
                        GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                    }
                    catch (JSONException exp)
                    {
                        AppLogger.log("PROFILE System Command", exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("CONTACT"))
                {
                    try {
                        // The whole payload goes to saveContactJson with false and true, then
                        // CONTACT_ADDED is broadcast. Any failure, JSON or otherwise, is logged
                        // and skips the broadcast.
                        JSONObject cmsg = new JSONObject(cc.getMessage());


                        ContactManager pdb = new ContactManager(GIMApplication.getAppContext());
                        pdb.saveContactJson(cmsg, false, true);

                        Intent in = new Intent("in.nic.gimkerala.gimpack.CONTACT_ADDED");
                        in.setPackage(GIMApplication.getAppContext().getPackageName());
                        GIMApplication.getAppContext().sendBroadcast(in, "in.nic.gimkerala.GIMPERMISSION");
                    }
                    catch (JSONException exp)
                    {
                        AppLogger.log("PROFILE System Command", exp);
                    }
                    catch (Exception exp)
                    {
                        AppLogger.log("PROFILE System Command", exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("ACTIVE"))
                {

                    try {
                        JSONObject cmsg = new JSONObject(cc.getMessage());

                        // Only a status equal to "N" acts. An optional reason is shown as
                        // notification 636373, with an intent for the welcome screen, and then
                        // logout runs with false. Any other status, or none, leaves only the
                        // normal marking at the end of the loop.
                        if (cmsg.has("status") && cmsg.get("status").equals("N")) {

                            if (cmsg.has("reason")) {
                                Intent intent = new Intent(GIMApplication.getAppContext(), WelcomeActivity1.class);
                                NotificationHelper.showNotification(GIMApplication.getAppContext(), "GIMS ", "GIMS Activation", "GIMS Activation",
                                        cmsg.get("reason").toString(), 636373, intent, true);
                            }

                            // The message is marked executed before performLogout runs, not only
                            // at the end of the loop.
                            chatMessageStore.markExecuted(cc.getStanzaId());
                            PreferenceStore2.performLogout(GIMApplication.getAppContext(), false, "SYS COMMAND Subject: ACTIVE " + cc.getMessage());
                        }
                    }
                    catch (JSONException exp)
                    {
                        AppLogger.log("PROFILE System Command", exp);
                    }
                    catch (Exception exp)
                    {
                        AppLogger.log("PROFILE System Command", exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("WIPEOUT"))
                {
                    // The payload is checked by OtpSecretHolder against an app resource value and
                    // the stored MY_PRI_KEY. Only a valid result whose decrypted value equals this
                    // device's id is acted on. A payload for another device, or one that fails the
                    // check, is just marked executed.
                    String test_msg = cc.getMessage();

                    try {
                        OtpSecretHolder secret = new OtpSecretHolder(test_msg, GIMApplication.getAppContext().getString(R.string.cpu_k), PreferenceStore.getString(GIMApplication.getAppContext(), "MY_PRI_KEY").trim());
                        if(secret.isValid())
                        {
                            if(secret.getDecryptedValue().equals(AppInfo.getDeviceId(GIMApplication.getAppContext())))
                            {
                                chatMessageStore.markExecuted(cc.getStanzaId());
                                // performLogout gets true here, as in the WIPEOUT branch of
                                // handleSystemCommand.
                                PreferenceStore2.performLogout(GIMApplication.getAppContext(), true, "SYS: WIPEOUT " + secret.getDecryptedValue());
                            }
                        }
                    }catch (Exception exp)
                    {
                        AppLogger.log("WIPEOUT error", exp);
                    }
                }
                else if(cc.getSubject() != null && cc.getSubject().equals("RETRACT"))
                {
                    // Uses the same check as WIPEOUT but without the device match. A valid
                    // decrypted value is handed to retractMessage, and any exception is ignored
                    // without logging.
                    String test_msg = cc.getMessage();

                    try {
                        OtpSecretHolder secret = new OtpSecretHolder(test_msg, GIMApplication.getAppContext().getString(R.string.cpu_k), PreferenceStore.getString(GIMApplication.getAppContext(), "MY_PRI_KEY").trim());
                        if(secret.isValid())
                        {
                            MessageStore2 msgst = new MessageStore2(GIMApplication.getAppContext());
                            msgst.retractMessage(secret.getDecryptedValue());
                        }
                    }catch (Exception exp)
                    {
                    }
                }

                // Every message that reaches this point is marked executed, whatever its subject
                // or outcome. ACTIVE and WIPEOUT messages that were already marked above get
                // marked again here.
                chatMessageStore.markExecuted(cc.getStanzaId());

                // The log records the subject and full payload of each command handled.
                AppLogger.log("COMMAND EXECUTED "  + cc.getSubject() + " " + cc.getMessage(), null);
            }
        }

        // Cleared only after the whole list has been handled, so a later call can start a new
        // pass.
        processing = false;
    }
}
