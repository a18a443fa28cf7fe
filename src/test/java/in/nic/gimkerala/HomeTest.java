package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.core.ChatGroup;
import app.core.ContactManager;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.ProfileFragment;
import app.core.SessionManager;
import app.core.SettingsAdapter;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowLooper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.backend.BackendServer;

/** The home screen of a signed-in user, its session guard, token refresh, logout and web login. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Context ctx;
    private BackendServer backend;
    private BackendServer.User me;

    @Before
    public void signIn() throws Exception {
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        String mobile = "9" + String.format("%09d", Math.abs(UUID.randomUUID().hashCode()) % 1000000000);
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Home Tester");
        profile.addProperty("designation", "Officer");
        me = backend.addUser("M", mobile, "91", profile);
        JsonObject cred = backend.credentialsFor(me, "device-home");
        PreferenceStore.putString(ctx, "xmpp_jid", cred.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", cred.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", cred.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", cred.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", cred.get("jwt_refresh").getAsString());
        for (Map.Entry<String, com.google.gson.JsonElement> e : cred.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        PreferenceStore2.putString("GIM_PROFILE_ACTIVE", "Y", ctx);
        PreferenceStore2.putString("GIM_PROFILE_ACCOUNT_STATUS", "V", ctx);
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("GIM_V5_DATA_MIGRATED", "Y", ctx);
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", true, ctx);
    }

    @After
    public void signOut() throws Exception {
        GIMXMPPConnection.disconnectManually();
        // One Application per process on a device, one per test here: the singleton keeps the first one's context.
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    private static int items(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void mainActivityListsTheChatsContactsAndGroupsOfTheStores() throws Exception {
        JSONObject peer = new JSONObject().put("jid", "peer1@localhost").put("name", "Peer One").put("designation", "Clerk")
                .put("email", "").put("puk_v2", "").put("e2ee", "v2").put("photo", "").put("gender", "M")
                .put("organization", "").put("mobile", "").put("app_type", "A").put("account_status", "V")
                .put("user_type", "").put("active", "Y");
        new ContactManager(ctx).saveContactJson(peer, true, false);
        ChatGroup group = new ChatGroup();
        group.setGid("room1");
        group.setVhost("conference.localhost");
        group.setTitle("Room One");
        group.setName("Room One");
        group.setDescription("a group");
        group.setActive(true);
        group.setType("G");
        new ContactManager(ctx).saveGroup(group);
        ChatClass chat = new ChatClass();
        chat.setStanzaId("P" + UUID.randomUUID());
        chat.setChatWithUserName("peer1@localhost");
        chat.setAuthorUserName("peer1@localhost");
        chat.setMessage("hello");
        chat.setMessageType("TEXT_RECEIVED");
        chat.setInsert_time(System.currentTimeMillis());
        new MessageStore2(ctx).insertChat(chat);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        assertEquals(4, main.tabLayout.getTabCount());
        for (int tab = 0; tab < 4; tab++) {
            main.tabLayout.getTabAt(tab).select();
            ShadowLooper.idleMainLooper();
            assertEquals(tab, main.viewPager.getCurrentItem());
        }
        app.core.ChatsFragment chats = (app.core.ChatsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 0);
        app.core.ContactsFragment contacts = (app.core.ContactsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 1);
        app.core.GroupsFragment groups = (app.core.GroupsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 2);
        waitFor(() -> items(groups.contactsRecyclerView) > 0);
        assertEquals("the chat with the peer", 1, items(chats.contactRecyclerView));
        assertEquals("the peer among the contacts", 1, items(contacts.contactList));
        assertEquals("the group", 1, items(groups.contactsRecyclerView));
    }

    @Test
    public void systemLogoutCommandOverXmppSignsTheUserOut() throws Exception {
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", false, ctx);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GIMXMPPConnection xmpp = GIMXMPPConnection.getInstance(ctx);
        waitFor(() -> xmpp.getXmppConnection() != null && xmpp.getXmppConnection().isAuthenticated());
        assertTrue("onResume connects the signed-in user", xmpp.getXmppConnection().isAuthenticated());
        backend.sendSystemMessage(me.getJid(), null, "{\"T\":\"C\",\"C\":\"C\",\"M\":\"L\"}");
        waitFor(() -> !PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertEquals("", PreferenceStore2.getString("JWT_ACCESS", "", ctx));
        assertEquals(me.getJid(), PreferenceStore2.getString("xmpp_last_login_jid", "", ctx));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void tokenRefreshStoresNewTokensAtMostOnceIn30Seconds() throws Exception {
        String access = PreferenceStore2.getString("JWT_ACCESS", "", ctx);
        String refresh = PreferenceStore2.getString("JWT_REFRESH", "", ctx);
        SessionManager.lastRefreshTime = 0;
        assertTrue(SessionManager.refreshAccessToken());
        String newAccess = PreferenceStore2.getString("JWT_ACCESS", "", ctx);
        assertFalse(newAccess.isEmpty() || newAccess.equals(access));
        assertFalse(PreferenceStore2.getString("JWT_REFRESH", "", ctx).equals(refresh));
        assertTrue(PreferenceStore2.getLong("JWT_ACCESS_TIME", 0L, ctx) > 0);
        assertFalse("a second refresh within 30 s is refused", SessionManager.refreshAccessToken());
        assertEquals(newAccess, PreferenceStore2.getString("JWT_ACCESS", "", ctx));
    }

    @Test
    public void logoutFromTheSettingsEndsTheSessionAtTheBackEnd() throws Exception {
        String access = PreferenceStore2.getString("JWT_ACCESS", "", ctx);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tabLayout.getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        ProfileFragment profile = (ProfileFragment) main.pagerAdapter.instantiateItem(main.viewPager, 3);
        RecyclerView.Adapter adapter = profile.settingsList.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(profile.settingsList, 0);
        adapter.bindViewHolder(row, 5);
        assertEquals("Logout", ((SettingsAdapter.ViewHolder) row).label.getText().toString());
        ((SettingsAdapter.ViewHolder) row).row.performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertEquals("", PreferenceStore2.getString("xmpp_jid", "", ctx));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity1.class.getName(), next.getComponent().getClassName());
        Response again = new OkHttpClient().newCall(new Request.Builder().url(backend.endpoints().get("auth-refresh"))
                .header("Authorization", "Bearer " + access)
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()).execute();
        assertEquals("the back end ended the session", 401, again.code());
    }
}
