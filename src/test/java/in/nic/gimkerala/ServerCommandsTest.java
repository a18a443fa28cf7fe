/*
 * Checks how the app reacts to commands the back end pushes while the home screen is open and XMPP
 * is connected. Covered are group membership and title changes, contact and profile refreshes,
 * control messages for reload, wipe and alerts, new versions, account status, and sealed wipeout
 * and retract commands. signInAndOpenHome creates three users and gives the signed-in one a fresh
 * EC key pair. It stores that user's credentials and endpoints, opens MainActivity and waits until
 * the XMPP session authenticates. Other users act through call, which sends HTTP requests with
 * their own tokens, so the back end emits the commands the app would see in use. Tests then poll
 * with waitFor, or with executed, which watches the log for a command's completion line.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.core.AppInfo;
import app.core.ContactManager;
import app.core.ContactSync;
import in.nic.gimkerala.gimpack.chat.GimContact;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import in.nic.gimkerala.Activities.AlertsActivity;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import stubs.backend.BackendServer;

/**
 * The commands the back end sends from its system JID with a subject (queued, then run by
 * SystemCommandHandler.processChatQueue) while the home screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    private Context ctx;
    private BackendServer backend;
    /**
     * Three fresh users per test: the app's user and two peers.
     */
    private BackendServer.User me, bob, carol;
    /**
     * Kept so that signOut can take the home screen through pause, stop and destroy.
     */
    private ActivityController<MainActivity> home;
    /**
     * A space plus the first four characters of a random UUID. It is appended to names so each
     * test can recognise its own records among everything on the back end.
     */
    private final String tag = " " + UUID.randomUUID().toString().substring(0, 4);

    /**
     * Disconnects, then sets the static "instance" field to null through reflection, so the next
     * getInstance builds a new connection with the next test's credentials. This depends on the
     * field keeping that name.
     */
    private static void forgetXmppConnection() throws Exception {
        GIMXMPPConnection.disconnectManually();
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
    }

    private BackendServer.User user(String name) throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", name);
        profile.addProperty("designation", "Officer");
        // Takes the UUID's hash modulo one billion and zero-pads it to nine digits after the 9; a
        // hash of 12345 gives "9000012345".
        String mobile = "9" + String.format("%09d", Math.abs(UUID.randomUUID().hashCode()) % 1000000000);
        return backend.addUser("M", mobile, "91", profile);
    }

    @Before
    public void signInAndOpenHome() throws Exception {
        forgetXmppConnection();
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        me = user("Me" + tag);
        bob = user("Bob" + tag);
        carol = user("Carol" + tag);
        // A 256-bit EC pair. The Base64 public key, in X.509 encoding, is stored both on the back
        // end and locally; the private key is stored locally in PKCS#8 encoding.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair keys = gen.generateKeyPair();
        String pub = java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        me.setE2eeKey(pub);
        PreferenceStore.putString(ctx, "MY_PUB_KEY", pub);
        PreferenceStore.putString(ctx, "MY_PRI_KEY", java.util.Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        // The credentials are issued for a fixed device id.
        JsonObject cred = backend.credentialsFor(me, "device-syscmd");
        PreferenceStore.putString(ctx, "xmpp_jid", cred.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", cred.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", cred.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", cred.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", cred.get("jwt_refresh").getAsString());
        for (Map.Entry<String, com.google.gson.JsonElement> e : cred.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        // Marks the profile active and the account status "V", and the data migration as done, so
        // the home screen starts normally instead of diverting.
        PreferenceStore2.putString("GIM_PROFILE_ACTIVE", "Y", ctx);
        PreferenceStore2.putString("GIM_PROFILE_ACCOUNT_STATUS", "V", ctx);
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("GIM_V5_DATA_MIGRATED", "Y", ctx);
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        GIMXMPPConnection xmpp = GIMXMPPConnection.getInstance(ctx);
        // Allows up to about twelve seconds for the home screen to connect and authenticate.
        waitFor(() -> xmpp.getXmppConnection() != null && xmpp.getXmppConnection().isAuthenticated());
        assertTrue("home connects the signed-in user", xmpp.getXmppConnection().isAuthenticated());
    }

    @After
    public void signOut() throws Exception {
        // The screen is wound down before the connection is dropped and its singleton forgotten.
        home.pause().stop().destroy();
        forgetXmppConnection();
        // The back end is stopped after every test here, and a new one is started in the next
        // setup.
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    /**
     * Up to 60 rounds of idle and 200 ms sleep, about twelve seconds. It returns silently on
     * timeout and, unlike ProfileTest's await, does not idle once more at the end.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    /** Waits until processChatQueue has run a command of that subject (it logs each it runs). */
    private static void executed(String subject) throws InterruptedException {
        // The trailing space in the prefix keeps a subject from matching a longer one; for
        // example, "GROUP" would not match a line for "GROUP_MEMBER".
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.startsWith("COMMAND EXECUTED " + subject + " ")));
    }

    /** A request of another user's app to the back end. */
    private JsonObject call(BackendServer.User as, String method, String path, String json) throws Exception {
        // Fetches a fresh token for the acting user on every call, for a device id derived from
        // that user's JID.
        String token = backend.credentialsFor(as, "device-" + as.getJid()).get("jwt_access").getAsString();
        Request.Builder r = new Request.Builder().url(backend.api(path)).header("Authorization", "Bearer " + token);
        // A null json gives a request without a body, as used for DELETE.
        r.method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        try (Response response = new OkHttpClient().newCall(r.build()).execute()) {
            String body = response.body().string();
            // The response body is the assertion message, so a refusal shows the server's own
            // reply.
            assertEquals(body, 200, response.code());
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** Bob makes a group of himself, the app's user and Carol; returns its jid once the app stores it. */
    private String bobsGroup(String title) throws Exception {
        // The JSON is built by string concatenation, so the title must contain no quote
        // characters.
        JsonObject made = call(bob, "POST", "/group-management", "{\"title\":\"" + title + "\",\"description\":\"d\",\"member\":[\""
                + me.getJid() + "\",\"" + carol.getJid() + "\"]}").getAsJsonObject("data");
        // The room JID is the group name, an "@", and the host.
        String room = made.get("group_name").getAsString() + "@" + made.get("host").getAsString();
        // The group exists locally only once the app has handled the back end's command for it, so
        // this wait is the real check.
        waitFor(() -> new ContactManager(ctx).getGroup(room) != null);
        return room;
    }

    private boolean isMember(String room, BackendServer.User u) {
        // Compares only the part before "@", ignoring case, so differences in domain or resource
        // do not matter.
        return new ContactManager(ctx).getGroupMembers(room).stream().anyMatch(c -> c.getJid().split("@")[0].equalsIgnoreCase(u.getJid().split("@")[0]));
    }

    @Test
    public void groupMemberCommandsAddTheUserAndOthersAndRemoveMembers() throws Exception {
        String room = bobsGroup("Survey" + tag);
        assertNotNull("GROUP_MEMBER ADD of the user syncs the group Bob made", new ContactManager(ctx).getGroup(room));
        assertTrue(isMember(room, bob) && isMember(room, carol));
        // Tab 2 holds GroupsFragment.
        app.core.GroupsFragment tab = (app.core.GroupsFragment) home.get().pagerAdapter.instantiateItem(home.get().viewPager, 2);
        // The app's user is new in every test, so the group just made should be the only row.
        waitFor(() -> tab.contactsRecyclerView.getAdapter() != null && tab.contactsRecyclerView.getAdapter().getItemCount() == 1);
        assertEquals("the groups tab lists the group", 1, tab.contactsRecyclerView.getAdapter().getItemCount());
        BackendServer.User dave = user("Dave" + tag);
        // g[0] is the group name and g[1] its host, both used in the URL paths below.
        String[] g = room.split("@");
        call(bob, "POST", "/group-management/" + g[0] + "/" + g[1] + "/member", "{\"member\":[{\"jid\":\"" + dave.getJid() + "\",\"affiliation\":\"1\",\"role\":\"1\"}]}");
        waitFor(() -> isMember(room, dave));
        assertTrue("GROUP_MEMBER ADD of another member adds that member", isMember(room, dave));
        call(bob, "DELETE", "/group-management/" + g[0] + "/" + g[1] + "/member/" + carol.getJid(), null);
        waitFor(() -> !isMember(room, carol));
        assertFalse("GROUP_MEMBER REMOVE drops the member", isMember(room, carol));
        // The same member is posted again with affiliation "3"; the app's stored affiliation
        // should then read "Admin".
        call(bob, "POST", "/group-management/" + g[0] + "/" + g[1] + "/member", "{\"member\":[{\"jid\":\"" + dave.getJid() + "\",\"affiliation\":\"3\",\"role\":\"1\"}]}");
        waitFor(() -> "Admin".equals(new ContactManager(ctx).getGroupMember(room, dave.getJid()).getGroupAffiliation()));
        assertEquals("GROUP_MEMBER UPDATE writes the member's details", "Admin", new ContactManager(ctx).getGroupMember(room, dave.getJid()).getGroupAffiliation());
        assertTrue(new ContactManager(ctx).isGroupActive(room));
        // Removing the app's own user leaves the group stored but inactive.
        call(bob, "DELETE", "/group-management/" + g[0] + "/" + g[1] + "/member/" + me.getJid(), null);
        waitFor(() -> !new ContactManager(ctx).isGroupActive(room));
        assertFalse("removed from the group, the user's copy is inactive", new ContactManager(ctx).isGroupActive(room));
    }

    @Test
    public void groupCommandsRenameAndDisperseTheGroup() throws Exception {
        String room = bobsGroup("Audit" + tag);
        String[] g = room.split("@");
        // The back end takes a single attribute name and value per update.
        call(bob, "PUT", "/group-management/" + g[0] + "/" + g[1], "{\"attr_name\":\"title\",\"attr_val\":\"Audit 2026\"}");
        waitFor(() -> "Audit 2026".equals(new ContactManager(ctx).getGroup(room).getTitle()));
        assertEquals("GROUP UPDATE writes the attribute", "Audit 2026", new ContactManager(ctx).getGroup(room).getTitle());
        call(bob, "POST", "/group-management/" + g[0] + "/" + g[1] + "/disperse", "{}");
        waitFor(() -> !new ContactManager(ctx).isGroupActive(room));
        assertFalse("GROUP DISPERSE makes the group inactive", new ContactManager(ctx).isGroupActive(room));
    }

    @Test
    public void refreshContactFollowsAProfileChangeOfTheContact() throws Exception {
        // The contact is synced first, so that a stored record exists for the later change to
        // update.
        new ContactSync(ctx).syncContacts(new java.util.ArrayList<>(Arrays.asList(bob.getJid())), false);
        assertEquals("Bob" + tag, new ContactManager(ctx).getContact(bob.getJid()).getName());
        // Only the peer's own profile is changed; no command is sent here, so the update must
        // reach the app through the back end.
        call(bob, "POST", "/employee/personal-profile", "{\"name\":\"Robert" + tag + "\",\"designation\":\"Officer\"}");
        waitFor(() -> ("Robert" + tag).equals(new ContactManager(ctx).getContact(bob.getJid()).getName()));
        assertEquals("Robert" + tag, new ContactManager(ctx).getContact(bob.getJid()).getName());
    }

    @Test
    public void refreshProfileReloadsTheUsersOwnProfile() throws Exception {
        call(me, "POST", "/employee/personal-profile", "{\"name\":\"Renamed" + tag + "\",\"designation\":\"Director\"}");
        // The app's user changes the profile through the API and then gets an explicit REFRESH
        // command naming the profile.
        backend.sendSystemMessage(me.getJid(), "REFRESH", "{\"entity\":\"PROFILE\"}");
        waitFor(() -> ("Renamed" + tag).equals(PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx)));
        assertEquals("Renamed" + tag, PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx));
        assertEquals("Director", PreferenceStore2.getString("GIM_PROFILE_DESIGNATION", "", ctx));
    }

    @Test
    public void profileReloadControlMessageReloadsTheUsersOwnProfile() throws Exception {
        call(me, "POST", "/employee/personal-profile", "{\"name\":\"Reloaded" + tag + "\",\"designation\":\"Director\"}");
        // A control message goes with no subject and carries its kind in its fields.
        backend.sendSystemMessage(me.getJid(), null, "{\"T\":\"C\",\"C\":\"C\",\"M\":\"P\"}");
        waitFor(() -> ("Reloaded" + tag).equals(PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx)));
        assertEquals("Reloaded" + tag, PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx));
    }

    @Test
    public void wipeoutControlMessageWipesTheDeviceAndRestartsTheApp() throws Exception {
        backend.sendSystemMessage(me.getJid(), null, "{\"T\":\"C\",\"C\":\"C\",\"M\":\"W\"}");
        // Waits for the stored JID to disappear, which marks the wipe as done.
        waitFor(() -> PreferenceStore2.getString("xmpp_jid", "", ctx).isEmpty());
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", false, ctx));
        assertEquals("wiped: nothing of the user is kept", "", PreferenceStore2.getString("xmpp_last_login_jid", "", ctx));
        // After the wipe, the home screen starts the splash screen and finishes itself.
        android.content.Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(in.nic.gimkerala.Activities.SplashscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void profileCommandStoresTheProfileItCarries() throws Exception {
        backend.sendSystemMessage(me.getJid(), "PROFILE", "{\"name\":\"Given" + tag + "\",\"designation\":\"Secretary\"}");
        waitFor(() -> ("Given" + tag).equals(PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx)));
        assertEquals("Given" + tag, PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx));
        assertEquals("Secretary", PreferenceStore2.getString("GIM_PROFILE_DESIGNATION", "", ctx));
    }

    @Test
    public void contactCommandUpdatesTheStoredContact() throws Exception {
        new ContactSync(ctx).syncContacts(new java.util.ArrayList<>(Arrays.asList(carol.getJid())), false);
        assertEquals("Carol" + tag, new ContactManager(ctx).getContact(carol.getJid()).getName());
        // Every contact field is supplied, with empty strings where there is no value.
        JSONObject contact = new JSONObject().put("jid", carol.getJid()).put("name", "Caroline" + tag).put("designation", "Clerk")
                .put("email", "").put("puk_v2", "").put("e2ee", "v2").put("photo", "").put("gender", "F")
                .put("organization", "").put("mobile", "").put("app_type", "A").put("account_status", "V")
                .put("user_type", "").put("active", "Y");
        backend.sendSystemMessage(me.getJid(), "CONTACT", contact.toString());
        waitFor(() -> ("Caroline" + tag).equals(new ContactManager(ctx).getContact(carol.getJid()).getName()));
        GimContact stored = new ContactManager(ctx).getContact(carol.getJid());
        assertEquals("Caroline" + tag, stored.getName());
        assertEquals("Clerk", stored.getDesignation());
        // Tab 1 holds ContactsFragment; its list must reflect the stored change as well.
        app.core.ContactsFragment tab = (app.core.ContactsFragment) home.get().pagerAdapter.instantiateItem(home.get().viewPager, 1);
        waitFor(() -> tab.contacts != null && tab.contacts.stream().anyMatch(c -> ("Caroline" + tag).equals(c.getName())));
        assertTrue("the contacts tab shows the new name", tab.contacts.stream().anyMatch(c -> ("Caroline" + tag).equals(c.getName())));
    }

    @Test
    public void newVersionCommandKeepsTheReleaseAndNotifies() throws Exception {
        backend.sendSystemMessage(me.getJid(), "NEW_VERSION_ANDROID",
                "{\"forceupdate\":false,\"current_version_no\":\"999999\",\"current_app_version\":\"99.1\",\"release_date\":\"01-12-2026\"}");
        // Waits on the log line rather than on a preference, because the expected values could
        // also stay unchanged if the command never ran.
        executed("NEW_VERSION_ANDROID");
        assertEquals("999999", PreferenceStore2.getString("LATEST_APK_VERSION_AVAILABLE", "", ctx));
        assertEquals("99.1", PreferenceStore2.getString("LATEST_APK_VERSION_NAME", "", ctx));
        assertFalse(PreferenceStore2.getBoolean("LATEST_APK_VERSION_AVAILABLE_FORCE_UPDATE", true, ctx));
        // The update notification is posted under id 1093.
        Notification shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1093);
        assertNotNull("the new version is announced", shown);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull("home, still open, shows the update dialog", ShadowDialog.getLatestDialog());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("There is a new version available 99.1"));
    }

    @Test
    public void alertOpensTheAlertsListShowingItsText() throws Exception {
        backend.sendSystemMessage(me.getJid(), null, "{\"T\":\"I\",\"C\":\"A\",\"M\":\"Offices close at noon" + tag + "\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Clicking the alert's text opens the alerts list.
        sheet.findViewById(R.id.message_description).performClick();
        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Builds the first row directly from the adapter to read its text.
        View row = alerts.alertsList.getAdapter().getView(0, null, alerts.alertsList);
        assertEquals("Offices close at noon" + tag, ((TextView) row.findViewById(R.id.alert_message)).getText().toString());
    }

    @Test
    public void activeCommandSignsTheUserOutOnlyForStatusN() throws Exception {
        // A status of "Y" must leave the user signed in; executed confirms the command really ran
        // before that is checked.
        backend.sendSystemMessage(me.getJid(), "ACTIVE", "{\"status\":\"Y\"}");
        executed("ACTIVE");
        assertTrue("status Y leaves the user signed in", PreferenceStore2.getBoolean("LOGGED_IN", false, ctx));
        backend.sendSystemMessage(me.getJid(), "ACTIVE", "{\"status\":\"N\",\"reason\":\"Account suspended\"}");
        waitFor(() -> !PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        // A sign-out keeps the last login JID, unlike the wipes, which clear it.
        assertEquals("signed out, not wiped", me.getJid(), PreferenceStore2.getString("xmpp_last_login_jid", "", ctx));
        // The reason is shown in a notification under id 636373.
        Notification shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(636373);
        assertNotNull("the reason is shown", shown);
        assertEquals("Account suspended", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void wipeoutCommandWipesOnlyTheDeviceItNames() throws Exception {
        // The sealed command names another device, so it must run without effect here.
        backend.sendSealedCommand(me, "WIPEOUT", "another-device");
        executed("WIPEOUT");
        assertTrue("another device's wipeout does nothing here", PreferenceStore2.getBoolean("LOGGED_IN", false, ctx));
        // This time the command names this device's own id.
        backend.sendSealedCommand(me, "WIPEOUT", AppInfo.getDeviceId(ctx));
        waitFor(() -> PreferenceStore2.getString("xmpp_jid", "", ctx).isEmpty());
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", false, ctx));
        assertEquals("", PreferenceStore2.getString("xmpp_jid", "", ctx));
        assertEquals("wiped: nothing of the user is kept", "", PreferenceStore2.getString("xmpp_last_login_jid", "", ctx));
        assertEquals("", PreferenceStore2.getString("MY_LAST_PRI_KEY", "", ctx));
    }

    @Test
    public void retractCommandDeletesTheMessageItNames() throws Exception {
        // The message is inserted directly into the store, with no network involved, so only the
        // command can change it.
        ChatClass chat = new ChatClass();
        chat.setStanzaId("P" + UUID.randomUUID());
        chat.setChatWithUserName(bob.getJid());
        chat.setAuthorUserName(bob.getJid());
        chat.setMessage("to be retracted");
        chat.setMessageType("TEXT_RECEIVED");
        chat.setInsert_time(System.currentTimeMillis());
        new MessageStore2(ctx).insertChat(chat);
        assertNotNull(new MessageStore2(ctx).findMessageByStanzaId(chat.getStanzaId()));
        backend.sendSealedCommand(me, "RETRACT", chat.getStanzaId());
        executed("RETRACT");
        // The message is marked deleted with "Y" rather than removed, so it can still be found by
        // its stanza id.
        assertEquals("the message is retracted", "Y", new MessageStore2(ctx).findMessageByStanzaId(chat.getStanzaId()).getDeleted());
    }
}
