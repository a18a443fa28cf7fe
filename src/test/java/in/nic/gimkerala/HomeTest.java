/*
 * Robolectric tests that drive the signed-in home screen against a stub back end started for each
 * test. Setup registers a user, writes its credentials and endpoints through PreferenceStore and
 * its session flags through PreferenceStore2, so MainActivity opens as for a logged-in user.
 * Screens opened through openHome are recorded so teardown can destroy them before the XMPP
 * singleton is dropped, the server stopped and the preferences cleared. Asynchronous work is
 * awaited with waitFor, which alternately drains the main looper and sleeps. Tests that add
 * contacts, groups or messages remove or deactivate what they added.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.core.ChatGroup;
import app.core.ContactManager;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.SandesHomeActivity;
import app.core.ProfileFragment;
import app.core.SessionManager;
import app.core.SettingsAdapter;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.SearchActivity;
import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala._gimsweb.CaptureActivityPortrait;
import in.nic.gimkerala._gimsweb.GimsWebService;
import in.nic.gimkerala._gimsweb.WebRunningActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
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

    /**
     * Application context from setup; every preference write and store in the tests goes through
     * it.
     */
    private Context ctx;
    /**
     * Stub server for this test: it issues credentials and endpoints, pushes system messages and
     * records web-login state.
     */
    private BackendServer backend;
    /**
     * User created in signIn; its jid addresses XMPP messages and the web session.
     */
    private BackendServer.User me;

    /** One Application per process on a device, one per test here: the singleton keeps the first one's context. */
    private static void forgetXmppConnection() throws Exception {
        // Disconnecting first acts on the connection the singleton still holds; once the static
        // field is null, the next getInstance builds a fresh one.
        GIMXMPPConnection.disconnectManually();
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
    }

    @Before
    public void signIn() throws Exception {
        // Runs before anything else, so a connection left by an earlier test cannot carry into
        // this one.
        forgetXmppConnection();
        // Cleared before the session keys are written, so only this test's values are present.
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        // "9" followed by nine digits: the hash's absolute value modulo 1,000,000,000 is
        // zero-padded by %09d, so 12345 gives "9000012345". A fresh UUID per test makes each
        // user's number likely to differ.
        String mobile = "9" + String.format("%09d", Math.abs(UUID.randomUUID().hashCode()) % 1000000000);
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Home Tester");
        profile.addProperty("designation", "Officer");
        me = backend.addUser("M", mobile, "91", profile);
        // The returned object carries jid, password, backup_key, jwt_access, jwt_refresh and an
        // endpoints object, all copied into preferences below.
        JsonObject cred = backend.credentialsFor(me, "device-home");
        PreferenceStore.putString(ctx, "xmpp_jid", cred.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", cred.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", cred.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", cred.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", cred.get("jwt_refresh").getAsString());
        // Each endpoint name becomes its own preference key holding its URL, the same map the
        // logout test reads "auth-refresh" from.
        for (Map.Entry<String, com.google.gson.JsonElement> e : cred.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        // Marks the profile and device as set up and migrated. The must-logout flag is set to the
        // app's own resource value, so the check made on opening passes; one test stores a
        // different value to force a logout.
        PreferenceStore2.putString("GIM_PROFILE_ACTIVE", "Y", ctx);
        PreferenceStore2.putString("GIM_PROFILE_ACCOUNT_STATUS", "V", ctx);
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("GIM_V5_DATA_MIGRATED", "Y", ctx);
        // Tests that need the live XMPP connection set LOGGED_IN_EJ back to false before opening
        // the home screen.
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", true, ctx);
    }

    /**
     * Every MainActivity opened by a test, walked by teardown.
     */
    private final java.util.List<ActivityController<MainActivity>> screens = new java.util.ArrayList<>();

    private MainActivity openHome() {
        // setup() runs create, start and resume, so onResume has already run when the activity is
        // returned.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void signOut() throws Exception {
        for (ActivityController<MainActivity> screen : screens) {
            // Lifecycle callbacks run while the XMPP singleton and the server still exist, because
            // both are torn down only after this loop.
            screen.pause().stop().destroy();
        }
        forgetXmppConnection();
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds of 200 ms, about 10 s. It returns silently on timeout, which is why
        // callers assert the same condition afterwards.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            // Drains posted main-thread work; the sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    private static int items(RecyclerView list) {
        // A list whose fragment has not yet attached an adapter counts as empty, so waitFor
        // conditions can poll it safely.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void mainActivityListsTheChatsContactsAndGroupsOfTheStores() throws Exception {
        // A complete contact record for peer1, with empty strings for fields this test does not
        // use.
        JSONObject peer = new JSONObject().put("jid", "peer1@localhost").put("name", "Peer One").put("designation", "Clerk")
                .put("email", "").put("puk_v2", "").put("e2ee", "v2").put("photo", "").put("gender", "M")
                .put("organization", "").put("mobile", "").put("app_type", "A").put("account_status", "V")
                .put("user_type", "").put("active", "Y");
        new ContactManager(ctx).saveContactJson(peer, true, false);
        // A single active group; the groups search test addresses such groups as gid@vhost.
        ChatGroup group = new ChatGroup();
        group.setGid("room1");
        group.setVhost("conference.localhost");
        group.setTitle("Room One");
        group.setName("Room One");
        group.setDescription("a group");
        group.setActive(true);
        group.setType("G");
        new ContactManager(ctx).saveGroup(group);
        // Written with insertChat, so the peer gets a row in the chats tab.
        ChatClass chat = new ChatClass();
        chat.setStanzaId("P" + UUID.randomUUID());
        chat.setChatWithUserName("peer1@localhost");
        chat.setAuthorUserName("peer1@localhost");
        chat.setMessage("hello");
        chat.setMessageType("TEXT_RECEIVED");
        chat.setInsert_time(System.currentTimeMillis());
        new MessageStore2(ctx).insertChat(chat);

        MainActivity main = openHome();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        // Four tabs: chats, contacts, groups and the profile/settings fragment at positions 0 to
        // 3.
        assertEquals(4, main.tabLayout.getTabCount());
        for (int tab = 0; tab < 4; tab++) {
            // Selecting each tab must move the pager to the same position.
            main.tabLayout.getTabAt(tab).select();
            ShadowLooper.idleMainLooper();
            assertEquals(tab, main.viewPager.getCurrentItem());
        }
        // instantiateItem is used to reach the fragment the pager holds at each position.
        app.core.ChatsFragment chats = (app.core.ChatsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 0);
        app.core.ContactsFragment contacts = (app.core.ContactsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 1);
        app.core.GroupsFragment groups = (app.core.GroupsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 2);
        // The groups list fills asynchronously; chats and contacts are checked directly once it
        // has.
        waitFor(() -> items(groups.contactsRecyclerView) > 0);
        // Exact counts of one rely on the stores holding no rows left by other tests.
        assertEquals("the chat with the peer", 1, items(chats.contactRecyclerView));
        assertEquals("the peer among the contacts", 1, items(contacts.contactList));
        assertEquals("the group", 1, items(groups.contactsRecyclerView));
    }

    @Test
    public void searchFromTheHomeMenuShowsAMatchAsStored() throws Exception {
        ChatClass chat = new ChatClass();
        chat.setStanzaId("P" + UUID.randomUUID());
        chat.setChatWithUserName("peer1@localhost");
        chat.setAuthorUserName("peer1@localhost");
        // The body is JSON whose M field is the text; search shows that text, not the raw JSON.
        chat.setMessage("{\"M\":\"Monsoon drill on Tuesday\"}");
        chat.setMessageType("TEXT_RECEIVED");
        new MessageStore2(ctx).insertMessage(chat);
        MainActivity main = openHome();
        shadowOf(main).clickMenuItem(R.id.search);
        // The intent fired by the menu click is used to build SearchActivity, since Robolectric
        // does not start it on its own.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.search)).setText("monsoon");
        RecyclerView results = search.messageRecyclerView;
        waitFor(() -> items(results) > 0);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create child views;
        // without it getChildAt(0) has no view to read.
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 1920);
        assertEquals("Monsoon drill on Tuesday", ((TextView) results.getChildAt(0).findViewById(R.id.tvChatMessage)).getText().toString());
        // Tapping the result row must open the chat with the message's sender.
        results.getChildAt(0).findViewById(R.id.llSearchResult).performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("a sender who is no saved contact still opens the chat", ChatUI.class.getName(), open.getComponent().getClassName());
        assertEquals("peer1@localhost", open.getStringExtra("EXTRA_CONTACT_JID"));
    }

    /** Stores a text message received from peer at the given time; returns its stanza id. */
    private String storeReceived(String peer, String text, long time) {
        ChatClass chat = new ChatClass();
        chat.setStanzaId("P" + UUID.randomUUID());
        chat.setChatWithUserName(peer);
        chat.setAuthorUserName(peer);
        // Wraps the text in the same {"M": ...} JSON body the search test stores.
        chat.setMessage("{\"M\":\"" + text + "\"}");
        chat.setMessageType("TEXT_RECEIVED");
        chat.setInsert_time(time);
        new MessageStore2(ctx).insertMessage(chat);
        return chat.getStanzaId();
    }

    @Test
    public void aChatWithoutMessagesBelowAnotherChatShowsNoLastMessage() throws Exception {
        // peer1's message is one minute (60,000 ms) newer than peer2's, so peer1's chat is row 0
        // and peer2's is row 1.
        storeReceived("peer1@localhost", "hello", System.currentTimeMillis());
        // Retracting peer2's only message leaves its chat listed (two items) but with no message
        // to preview.
        new MessageStore2(ctx).retractMessage(storeReceived("peer2@localhost", "sorry, wrong chat", System.currentTimeMillis() - 60000));

        MainActivity main = openHome();
        ShadowLooper.idleMainLooper();
        app.core.ChatsFragment chats = (app.core.ChatsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 0);
        RecyclerView list = chats.contactRecyclerView;
        assertEquals(2, items(list));
        // Layout is forced so both rows have views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.contact_detail)).getText().toString());
        assertEquals("the recalled chat has no latest message to show", "",
                ((TextView) list.getChildAt(1).findViewById(R.id.contact_detail)).getText().toString());
        // The stores outlive a test, so the other tests' chat counts stay as they were.
        new MessageStore2(ctx).clearChatMessages("peer2@localhost", false);
    }

    @Test
    public void theGroupsSearchStillFiltersAfterTheTabReloads() throws Exception {
        for (String title : new String[]{"Room One", "Staff Meeting"}) {
            ChatGroup group = new ChatGroup();
            // The gid is the lower-cased title with spaces as dashes: "Staff Meeting" becomes
            // "staff-meeting", matching the names deactivated at the end.
            group.setGid(title.toLowerCase().replace(' ', '-'));
            group.setVhost("conference.localhost");
            group.setTitle(title);
            group.setName(title);
            group.setDescription("a group");
            group.setActive(true);
            group.setType("G");
            new ContactManager(ctx).saveGroup(group);
        }
        MainActivity main = openHome();
        main.tabLayout.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        app.core.GroupsFragment groups = (app.core.GroupsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 2);
        // Both groups must be loaded before filtering, or the filtered count could be read from a
        // partial list.
        waitFor(() -> items(groups.contactsRecyclerView) == 2);
        // Filtering is case-insensitive and takes effect at once: "staff" leaves only "Staff
        // Meeting".
        groups.searchField.setText("staff");
        assertEquals(1, items(groups.contactsRecyclerView));
        // The adapter is kept so a reload can be detected by a new adapter instance.
        RecyclerView.Adapter before = groups.contactsRecyclerView.getAdapter();
        main.refreshGroupsTab(true);
        waitFor(() -> groups.contactsRecyclerView.getAdapter() != before);
        assertTrue("the tab reloaded", groups.contactsRecyclerView.getAdapter() != before);
        assertEquals("the entered search text still filters the reloaded list", 1, items(groups.contactsRecyclerView));
        // The stores outlive a test, so the other tests' group counts stay as they were.
        new ContactManager(ctx).deactivateGroup("room-one@conference.localhost");
        new ContactManager(ctx).deactivateGroup("staff-meeting@conference.localhost");
    }

    @Test
    public void systemLogoutCommandOverXmppSignsTheUserOut() throws Exception {
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", false, ctx);
        MainActivity main = openHome();
        // The same singleton that onResume used to connect.
        GIMXMPPConnection xmpp = GIMXMPPConnection.getInstance(ctx);
        waitFor(() -> xmpp.getXmppConnection() != null && xmpp.getXmppConnection().isAuthenticated());
        assertTrue("onResume connects the signed-in user", xmpp.getXmppConnection().isAuthenticated());
        // The back end pushes this system payload to the user's jid, as the server would.
        backend.sendSystemMessage(me.getJid(), null, "{\"T\":\"C\",\"C\":\"C\",\"M\":\"L\"}");
        // LOGGED_IN defaults to true, so a missing key still counts as signed in until the app
        // writes false.
        waitFor(() -> !PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertEquals("", PreferenceStore2.getString("JWT_ACCESS", "", ctx));
        // The access token is wiped, but the jid of the last login is kept.
        assertEquals(me.getJid(), PreferenceStore2.getString("xmpp_last_login_jid", "", ctx));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void tokenRefreshStoresNewTokensAtMostOnceIn30Seconds() throws Exception {
        String access = PreferenceStore2.getString("JWT_ACCESS", "", ctx);
        String refresh = PreferenceStore2.getString("JWT_REFRESH", "", ctx);
        // Resetting the static timestamp keeps a refresh from an earlier test from triggering the
        // 30-second refusal on the first call.
        SessionManager.lastRefreshTime = 0;
        // The refresh runs synchronously: it returns success and the new tokens are already
        // stored.
        assertTrue(SessionManager.refreshAccessToken());
        String newAccess = PreferenceStore2.getString("JWT_ACCESS", "", ctx);
        assertFalse(newAccess.isEmpty() || newAccess.equals(access));
        assertFalse(PreferenceStore2.getString("JWT_REFRESH", "", ctx).equals(refresh));
        // The time of the refresh is recorded; the refusal of the next call is measured from it.
        assertTrue(PreferenceStore2.getLong("JWT_ACCESS_TIME", 0L, ctx) > 0);
        assertFalse("a second refresh within 30 s is refused", SessionManager.refreshAccessToken());
        assertEquals(newAccess, PreferenceStore2.getString("JWT_ACCESS", "", ctx));
    }

    @Test
    public void logoutFromTheSettingsEndsTheSessionAtTheBackEnd() throws Exception {
        // The old access token is kept to prove afterwards that the back end revoked it.
        String access = PreferenceStore2.getString("JWT_ACCESS", "", ctx);
        MainActivity main = openHome();
        main.tabLayout.getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        ProfileFragment profile = (ProfileFragment) main.pagerAdapter.instantiateItem(main.viewPager, 3);
        RecyclerView.Adapter adapter = profile.settingsList.getAdapter();
        // A row is created and bound by hand for position 5 without layout; the label check
        // confirms it is the Logout entry.
        RecyclerView.ViewHolder row = adapter.createViewHolder(profile.settingsList, 0);
        adapter.bindViewHolder(row, 5);
        assertEquals("Logout", ((SettingsAdapter.ViewHolder) row).label.getText().toString());
        ((SettingsAdapter.ViewHolder) row).row.performClick();
        // Logout asks for confirmation; the positive button confirms it.
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertEquals("", PreferenceStore2.getString("xmpp_jid", "", ctx));
        // After logout the next screen is started through the application, not the home activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity1.class.getName(), next.getComponent().getClassName());
        // Using the old access token at the refresh endpoint must now be rejected with 401.
        Response again = new OkHttpClient().newCall(new Request.Builder().url(backend.endpoints().get("auth-refresh"))
                .header("Authorization", "Bearer " + access)
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()).execute();
        assertEquals("the back end ended the session", 401, again.code());
    }

    /** The browser opens a web session; the app gets WEB_LOGIN over XMPP and scans a QR image of qr (default: the session's). */
    private JsonObject openWebSessionAndScan(MainActivity main, String qr) throws Exception {
        GIMXMPPConnection xmpp = GIMXMPPConnection.getInstance(ctx);
        waitFor(() -> xmpp.getXmppConnection() != null && xmpp.getXmppConnection().isAuthenticated());
        // Acts as the browser: asks the back end to open a web session for this user, which
        // notifies the app over XMPP.
        Response opened = new OkHttpClient().newCall(new Request.Builder().url(backend.api("/web/session"))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"jid\":\"" + me.getJid() + "\"}")).build()).execute();
        // The data object carries the session's qr text and sid.
        JsonObject session = com.google.gson.JsonParser.parseString(opened.body().string()).getAsJsonObject().getAsJsonObject("data");
        // The sheet appears only once the notification has reached the app.
        waitFor(() -> SandesHomeActivity.sheetDialog != null && SandesHomeActivity.sheetDialog.isShowing());
        assertFalse("no session secret on screen", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("auth_secret"));
        SandesHomeActivity.sheetDialog.findViewById(R.id.goWeb).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // Intents without a component are skipped until the scanner's explicit intent is found.
        while (scan != null && scan.getComponent() == null) {
            scan = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());
        // The text is rendered as a 300 by 300 QR image and decoded again with ZXing, so the app
        // receives exactly what a real scan would return.
        BitMatrix image = new QRCodeWriter().encode(qr != null ? qr : session.get("qr").getAsString(), BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Row-major pixels: (x=5, y=2) is index 2*300+5 = 605; dark modules become opaque
                // black, the rest opaque white.
                pixels[y * 300 + x] = image.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        // The extras a scanner returns: the decoded text and its format name.
        Intent result = new Intent().putExtra("SCAN_RESULT", read.getText()).putExtra("SCAN_RESULT_FORMAT", read.getBarcodeFormat().toString());
        // Delivers the scan to the home activity as a RESULT_OK reply to the scanner intent.
        shadowOf(main).receiveResult(scan, android.app.Activity.RESULT_OK, result);
        return session;
    }

    @Test
    public void webLoginByQrReachesWebRunningActivityAndLogsOut() throws Exception {
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", false, ctx);
        MainActivity main = openHome();
        JsonObject session = openWebSessionAndScan(main, null);
        // Other services may start too, so the queue is drained until GimsWebService appears.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().equals(GimsWebService.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("the scan starts the web service", service);
        // Robolectric does not run started services, so this one is built and given a start
        // command by hand.
        Robolectric.buildService(GimsWebService.class, service).create().startCommand(0, 1);
        String sid = session.get("sid").getAsString();
        // Ready only when the back end marks the session ready and the app has set
        // WEB_WS_AVAILABLE.
        waitFor(() -> "ready".equals(backend.getWebLogin().get(sid).getState()) && PreferenceStore2.getBoolean("WEB_WS_AVAILABLE", false, ctx));
        assertEquals("ready", backend.getWebLogin().get(sid).getState());

        // With a web session active, the gims_web menu item opens WebRunningActivity.
        shadowOf(main).clickMenuItem(R.id.gims_web);
        Intent running = shadowOf(main).getNextStartedActivity();
        assertEquals(WebRunningActivity.class.getName(), running.getComponent().getClassName());
        WebRunningActivity web = Robolectric.buildActivity(WebRunningActivity.class, running).setup().get();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The logout control is found by its displayed text, taken from the home_web_logout
        // string.
        web.getWindow().getDecorView().findViewsWithText(found, web.getString(R.string.home_web_logout), android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Logout ends the activity; the back end's state and the local session keys are checked
        // only after that.
        waitFor(() -> web.isFinishing());
        assertEquals("closed", backend.getWebLogin().get(sid).getState());
        assertEquals("", PreferenceStore2.getString("WEB_SESSION_ID", "", ctx));
        assertFalse(PreferenceStore2.getBoolean("WEB_WS_AVAILABLE", true, ctx));
    }

    @Test
    public void aChangedMustLogoutFlagForcesTheUserOut() throws Exception {
        // "0" differs from the resource value stored in setup, so opening the home screen sees a
        // changed flag.
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", "0", ctx);
        MainActivity main = openHome();
        // The forced logout happens during setup itself: the activity is finishing with no
        // waiting.
        assertTrue(main.isFinishing());
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", true, ctx));
        assertEquals("", PreferenceStore2.getString("JWT_ACCESS", "", ctx));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity1.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aQrCodeThatIsNoWebSessionStartsNoWebService() throws Exception {
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", false, ctx);
        MainActivity main = openHome();
        // A QR payload that is no web session of this back end.
        openWebSessionAndScan(main, "https://portal.example/not-a-session");
        // The app's exact toast message for a rejected session.
        assertEquals("Looks like your web session is expired.Please try again after authenticating from the web browser",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Every service started during the attempt is checked; none may be GimsWebService.
        for (Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); s != null;
                s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            assertFalse(s.getComponent().getClassName().equals(GimsWebService.class.getName()));
        }
    }
}
