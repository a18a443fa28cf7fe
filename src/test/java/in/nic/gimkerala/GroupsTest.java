/*
 * Drives the app's group, broadcast-list, contact, search, pin, report and invite screens one
 * Robolectric activity at a time, against a local backend and the local XMPP server. Each test
 * starts with a forgotten GIMXMPPConnection singleton and cleared preferences. Alice is signed in
 * with backend-issued credentials, and Bob and Carol are synced in as contacts. Screens are
 * chained by taking each started Intent and building the next activity from it; results from one
 * screen are handed back to another by hand. Work that reaches the server or the store is checked
 * through await, which idles the main looper between probes. Bob and other users take part through
 * their own Smack connections.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppInfo;
import app.core.ChatGroup;
import app.core.ContactManager;
import app.core.ContactSync;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.AddContactActivity;
import in.nic.gimkerala.Activities.GIMBroadcastMessage;
import in.nic.gimkerala.Activities.GroupCreateActivity;
import in.nic.gimkerala.Activities.GroupCreateActivityTwo;
import in.nic.gimkerala.Activities.GroupDetail;
import in.nic.gimkerala.Activities.InviteContacts;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.PinnedMessages;
import in.nic.gimkerala.Activities.ReportMessage;
import in.nic.gimkerala.Activities.SearchActivity;
import in.nic.gimkerala.Activities.SelectContactActivity;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendServer;

/** Groups, broadcast lists, search, pinned messages and reports, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private Context ctx;
    private BackendServer backend;
    /**
     * Alice is the signed-in user; Bob and Carol are her contacts, synced in setup.
     */
    private BackendServer.User alice, bob, carol;
    /** Contacts outlive a test in the app's stores, so each test's contacts get their own names. */
    private final String tag = " " + UUID.randomUUID().toString().substring(0, 4);

    /**
     * Registers a backend user with the given display name and a random ten-digit mobile number
     * that starts with 9. The nine digits after it are zero-padded: for nextInt 4521 the number is
     * 9000004521.
     */
    private BackendServer.User user(String name) throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", name);
        String mobile = "9" + String.format("%09d", new Random().nextInt(1_000_000_000));
        return backend.addUser("M", mobile, "91", profile);
    }

    /** One Application per process on a device, one per test here: the singleton keeps the first one's context. */
    private static void forgetConnection() throws Exception {
        GIMXMPPConnection.disconnectManually();
        // Clears the private static field named instance, so the next getInstance call builds a
        // new connection with the current test's context. This runs only after disconnectManually
        // has closed the old connection.
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
    }

    @Before
    public void signIn() throws Exception {
        // Forgetting the connection first keeps a connection built by an earlier test, with its
        // old context, from being reused here.
        forgetConnection();
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        // Bob and Carol carry the random tag, because rows are later found by their exact
        // displayed name.
        backend = BackendServer.start();
        alice = user("Alice");
        bob = user("Bob" + tag);
        carol = user("Carol" + tag);
        // The backend issues Alice's jid, XMPP password, backup key, tokens and endpoints for a
        // named device; each is stored under the key the app reads.
        JsonObject c = backend.credentialsFor(alice, "device-groups");
        PreferenceStore.putString(ctx, "xmpp_jid", c.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", c.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", c.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", c.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", c.get("jwt_refresh").getAsString());
        // Each endpoint the backend returns is stored under its own key, so the app's backend
        // calls go to this backend.
        for (Map.Entry<String, com.google.gson.JsonElement> e : c.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        // Stores the flags and the current APK version a signed-in, set-up device would have,
        // before any screen is built.
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.setBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        GIMXMPPConnection.getInstance(ctx).connect();
        // Setup stops here if Alice's connection did not authenticate.
        assertTrue(GIMXMPPConnection.getInstance(ctx).getXmppConnection().isAuthenticated());
        // Syncing Bob and Carol as contacts makes them show up in the pickers the tests click
        // through.
        new ContactSync(ctx).syncContacts(new java.util.ArrayList<>(Arrays.asList(bob.getJid(), carol.getJid())), false);
    }

    @After
    public void signOut() throws Exception {
        // Same order as setup in reverse: connection first, then the backend, then the
        // preferences.
        forgetConnection();
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    /**
     * Logs a user in over a direct Smack connection. The account name is the jid's local part:
     * "x@localhost" gives "x".
     */
    private static XMPPTCPConnection peer(BackendServer.User u) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(u.getJid().split("@")[0], u.getXmppPassword()).setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        return peer;
    }

    private static String text(String body) {
        MessageWrapper w = new MessageWrapper();
        w.setMessage(body);
        w.setContentType(MessageWrapper.ContentType.TEXT);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        return w.getWrappedMessageToSend();
    }

    /** Bob sends the texts to Alice over XMPP; returns them as the app stored them, oldest first. */
    private List<ChatClass> receiveFromBob(String... texts) throws Exception {
        XMPPTCPConnection peer = peer(bob);
        try {
            for (String t : texts) {
                // Each text is sent as a separate chat message with its own stanza id, wrapped
                // like the app's own messages.
                peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice.getJid()))
                        .ofType(Message.Type.chat).setBody(text(t)).build());
            }
            // Waits until the store holds exactly as many messages from Bob as were sent; the
            // assertion below fails on any other count.
            List<ChatClass> stored = await(() -> new MessageStore2(ctx).loadMessages(bob.getJid(), 50, 0, -1), l -> l.size() == texts.length);
            assertEquals(texts.length, stored.size());
            return stored;
        } finally {
            // The peer is closed even when waiting or the assertion fails, so no connection
            // outlives the helper.
            peer.disconnect();
        }
    }

    /**
     * Up to 60 more rounds of idling the main looper and sleeping 200 ms, about twelve seconds.
     * The last probed value is returned whether or not done held, so callers still assert on it.
     */
    private static <T> T await(Supplier<T> probe, Predicate<T> done) throws InterruptedException {
        T value = probe.get();
        for (int i = 0; i < 60 && !done.test(value); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            value = probe.get();
        }
        return value;
    }

    /** The next screen of that class the app opened (screens opened before it are passed over). */
    private static Intent opened(Class<?> expected) {
        // Idling first lets a screen start that was posted to the main thread.
        idle();
        // Reads the application-wide queue of started screens and consumes every Intent it passes
        // over. A later call can no longer see those. Fails if the queue runs dry without a match.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(expected.getSimpleName() + " is opened");
    }

    /**
     * Unlike opened, only the given activity's next started screen is taken, and it must be of the
     * expected class.
     */
    private static Intent next(Activity from, Class<?> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen follows " + from.getClass().getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Rows are clicked in the order given, each found by its displayed name.
     */
    private static void pick(RecyclerView list, String... names) {
        for (String name : names) {
            row(list, name).performClick();
        }
    }

    /** The shown row of the list whose contact_name is name. */
    private static View row(RecyclerView list, String name) {
        // Measuring and laying the list out 40000 pixels tall makes it bind enough rows as
        // children; only bound children are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 40000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is expected to hold a contact_name TextView; a row without one would fail
            // the cast or the lookup.
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Bob and Carol and names the group or list; returns the finished creation screen. */
    private GroupCreateActivity create(int button, String title) {
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        // The button decides what is built: new_group for a group, new_broadcast for a broadcast
        // list.
        select.findViewById(button).performClick();
        // Each screen is built from the Intent the previous one started, so the extras it passes
        // along are kept.
        GIMBroadcastMessage pickScreen = Robolectric.buildActivity(GIMBroadcastMessage.class, next(select, GIMBroadcastMessage.class)).setup().get();
        pick(pickScreen.frequentRecycler, "Bob" + tag, "Carol" + tag);
        pickScreen.actionButton.performClick();
        GroupCreateActivityTwo two = Robolectric.buildActivity(GroupCreateActivityTwo.class, next(pickScreen, GroupCreateActivityTwo.class)).setup().get();
        ((TextView) two.findViewById(R.id.group_name)).setText(title);
        ((TextView) two.findViewById(R.id.group_description)).setText("Our " + title);
        // Submitting the name and description leads to GroupCreateActivity, whose own confirm
        // button then triggers the creation.
        two.findViewById(R.id.group_create_ok).performClick();
        GroupCreateActivity third = Robolectric.buildActivity(GroupCreateActivity.class, next(two, GroupCreateActivity.class)).setup().get();
        third.findViewById(R.id.group_create_ok).performClick();
        return third;
    }

    /** A group of Alice (its owner), Bob and Carol, made through the screens; returns its room. */
    private String group(String title) throws InterruptedException {
        GroupCreateActivity screen = create(R.id.new_group, title);
        // Done only once the screen has a group jid and ContactManager has stored that group, so
        // callers get a room that already exists on the device.
        return await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
    }

    private static MultiUserChat enter(XMPPTCPConnection peer, String room, BackendServer.User as) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
        // The nickname is the user's full jid.
        muc.join(Resourcepart.from(as.getJid()));
        return muc;
    }

    private GroupDetail detail(String room) {
        // Opens the detail screen for a room the way the app does, with the jid and GROUP as the
        // chat type.
        Intent open = new Intent(ctx, GroupDetail.class).putExtra("EXTRA_CONTACT_JID", room).putExtra("CHAT_TYPE", "GROUP");
        GroupDetail detail = Robolectric.buildActivity(GroupDetail.class, open).setup().get();
        idle();
        return detail;
    }

    /** A long press on the member opens the admin's action dialog; action 1 removes, 2 toggles admin. */
    private static void memberAction(GroupDetail detail, String name, int action) {
        row(detail.contactRecyclerView, name).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerSelection)).setSelection(action);
        // Idling lets the spinner's selection reach its listener before the send button reads it.
        idle();
        dialog.findViewById(R.id.btnSend).performClick();
    }

    private static void confirm() {
        // Presses the positive button of the latest alert dialog, then idles so the chosen action
        // is carried out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newGroupWithTwoMembersHasARoomThatCarriesItsMessages() throws Exception {
        GroupCreateActivity screen = create(R.id.new_group, "Field team");
        // The server assigns the jid, so the test waits until the screen holds one and the group
        // is stored locally.
        String room = await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
        assertNotNull("the server names the group", room);
        ChatGroup saved = new ContactManager(ctx).getGroup(room);
        assertEquals("Field team", saved.getTitle());
        assertTrue(saved.getMembers().contains(bob.getJid()) && saved.getMembers().contains(carol.getJid()));
        // After creation the screen opens the chat for the new room.
        Intent chat = next(screen, ChatUI.class);
        assertEquals(room, chat.getStringExtra("EXTRA_CONTACT_JID"));

        XMPPTCPConnection peer = peer(bob);
        try {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
            // Room info for the jid must come back, which shows the app created the room on the
            // XMPP server, not just on the device.
            assertTrue("the room exists on the XMPP server", MultiUserChatManager.getInstanceFor(peer).getRoomInfo(muc.getRoom()) != null);
            BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
            // Bob listens before joining, so the app's message cannot slip by before the listener
            // exists.
            muc.addMessageListener(inbox::add);
            muc.join(Resourcepart.from(bob.getJid()));

            ChatUI ui = Robolectric.buildActivity(ChatUI.class, chat).setup().get();
            ((TextView) ui.findViewById(R.id.edittext_chatbox)).setText("meet at ten");
            ui.findViewById(R.id.button_chatbox_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Message got = inbox.poll(15, TimeUnit.SECONDS);
            // Bodyless stanzas are skipped until the text message arrives or a fifteen-second poll
            // gives up.
            while (got != null && got.getBody() == null) {
                got = inbox.poll(15, TimeUnit.SECONDS);
            }
            assertNotNull("Bob receives the group message", got);
            // contains, because the body carries the wrapped form of the typed text.
            assertTrue(got.getBody().contains("meet at ten"));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void broadcastListIsSavedOnTheDevice() throws Exception {
        GroupCreateActivity screen = create(R.id.new_broadcast, "Notices");
        String list = await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
        // A broadcast list gets a jid ending in @broadcast, not a room jid.
        assertTrue(list.endsWith("@broadcast"));
        ChatGroup saved = new ContactManager(ctx).getGroup(list);
        assertEquals("Notices", saved.getTitle());
        assertTrue(saved.getMembers().contains(bob.getJid()) && saved.getMembers().contains(carol.getJid()));
        Intent chat = next(screen, ChatUI.class);
        // The chat screen is told by this extra that it is sending to a broadcast list.
        assertEquals("Y", chat.getStringExtra("IS_BROADCAST_MESSAGE"));

        XMPPTCPConnection peer = peer(bob);
        try {
            BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
            // Bob listens for plain messages, not room messages, because a broadcast list reaches
            // each recipient one-to-one.
            peer.addAsyncStanzaListener(m -> inbox.add((Message) m), StanzaTypeFilter.MESSAGE);
            // The chat screen is made visible and idled before typing, unlike the group test.
            ChatUI ui = Robolectric.buildActivity(ChatUI.class, chat).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((TextView) ui.findViewById(R.id.edittext_chatbox)).setText("office closed");
            ui.findViewById(R.id.button_chatbox_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Message got = inbox.poll(15, TimeUnit.SECONDS);
            while (got != null && got.getBody() == null) {
                got = inbox.poll(15, TimeUnit.SECONDS);
            }
            assertNotNull("each recipient of the list gets the message one-to-one", got);
            assertTrue(got.getBody().contains("office closed"));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void groupDetailAddsAPickedContactAndRenamesTheGroup() throws Exception {
        BackendServer.User dave = user("Dave" + tag);
        // Dave is synced as a contact before the picker opens, so the picker can list him.
        new ContactSync(ctx).syncContact(dave.getJid(), false);
        GroupCreateActivity screen = create(R.id.new_group, "Planning");
        String room = await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
        Intent open = new Intent(ctx, GroupDetail.class).putExtra("EXTRA_CONTACT_JID", room).putExtra("CHAT_TYPE", "GROUP");
        GroupDetail detail = Robolectric.buildActivity(GroupDetail.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.add_memners).performClick();
        // Adding members opens the picker for a result, with request code 199.
        ShadowActivity.IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(199, ask.requestCode);
        GIMBroadcastMessage picker = Robolectric.buildActivity(GIMBroadcastMessage.class, ask.intent).setup().get();
        pick(picker.frequentRecycler, "Dave" + tag);
        picker.actionButton.performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and Intent are handed to the detail screen by hand, because the
        // two activities were built separately.
        shadowOf(detail).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The member list is read from the store after the server's list is synced back.
        List<GimContact> members = await(() -> new ContactManager(ctx).getGroupMembers(room),
                l -> l.stream().anyMatch(c -> c.getJid().equalsIgnoreCase(dave.getJid())));
        assertTrue("the server's member list, synced back, holds Dave",
                members.stream().anyMatch(c -> c.getJid().equalsIgnoreCase(dave.getJid())));
        // Alice, Bob, Carol and Dave: four members.
        assertEquals(4, members.size());

        // Menu item 1 opens the rename dialog, whose content view is the EditText filled below.
        detail.onContextItemSelected(new RoboMenuItem(1));
        AlertDialog ask2 = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask2).getView()).setText("Planning cell");
        ask2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored title changes only after the server's version is synced back, so the store is
        // polled.
        String title = await(() -> new ContactManager(ctx).getGroup(room).getTitle(), "Planning cell"::equals);
        assertEquals("the new title is synced back from the server", "Planning cell", title);
        // The header on the open detail screen must also change to the new title.
        await(() -> ((TextView) detail.findViewById(R.id.txtTitleH)).getText().toString(), "Planning cell"::equals);
        assertEquals("Planning cell", ((TextView) detail.findViewById(R.id.txtTitleH)).getText().toString());
    }

    @Test
    public void searchFindsAStoredMessage() throws Exception {
        // Two messages are received and only one holds the word searched for.
        receiveFromBob("the budget file is ready", "see you at lunch");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) search.findViewById(R.id.search)).setText("budget");
        RecyclerView results = search.messageRecyclerView;
        // The result adapter is set asynchronously, so the test waits for it before counting.
        await(() -> results.getAdapter(), a -> a != null);
        assertNotNull("message results are shown", results.getAdapter());
        // One result: only "the budget file is ready" matches "budget".
        assertEquals(1, results.getAdapter().getItemCount());
        assertTrue(search.messageResults.get(0).title.contains("the budget file is ready"));
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    @Test
    public void pinnedMessagesListsOnlyStarredMessages() throws Exception {
        List<ChatClass> stored = receiveFromBob("keep this one", "not this one");
        ChatClass keep = stored.stream().filter(c -> c.getMessage().contains("keep this one")).findFirst().get();
        // Only the first message is starred; the second stays unstarred and must not be listed.
        new MessageStore2(ctx).updateStarredStatus(Collections.singletonList(keep));
        PinnedMessages pinned = Robolectric.buildActivity(PinnedMessages.class).setup().get();
        assertEquals(1, pinned.recyclerView.getAdapter().getItemCount());
        assertEquals(keep.getStanzaId(), pinned.messages.get(0).getStanzaId());
        // With a pinned message present, the empty-list notice is hidden.
        assertEquals(View.GONE, pinned.findViewById(R.id.no_messages).getVisibility());
    }

    @Test
    public void reportMessagePostsTheMessageWithTheChosenReason() throws Exception {
        ChatClass spam = receiveFromBob("win a free prize now").get(0);
        Intent open = new Intent(ctx, ReportMessage.class).putExtra("STANZA", spam.getStanzaId());
        ReportMessage report = Robolectric.buildActivity(ReportMessage.class, open).setup().get();
        // Waits until the spinner holds more than one entry, that is, until the reasons loaded
        // from the server are in.
        await(() -> report.reasons.size(), n -> n > 1);
        int spamAt = report.reasons.indexOf("Spam");
        // A position above zero shows that "Spam" is among the loaded reasons and not the
        // spinner's first entry.
        assertTrue("the server's reasons are offered", spamAt > 0);
        // Selecting without animation; the short idle after it lets the selection listener enable
        // the button.
        report.reasonSpinner.setSelection(spamAt, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(report.deleteButton.isEnabled());
        report.deleteButton.performClick();
        List<JsonObject> got = await(() -> backend.getReports(), l -> !l.isEmpty());
        assertEquals(1, got.size());
        JsonObject r = got.get(0);
        // The posted report carries the chosen reason id, Bob as sender, and the message's
        // unwrapped text, not the wrapped body that was received.
        assertEquals("1", r.get("reason_id").getAsString());
        assertEquals(bob.getJid(), r.get("sender").getAsString());
        assertEquals("win a free prize now", r.getAsJsonObject("message_payload").get("message").getAsString());
        // The report screen closes itself once the report is sent.
        await(() -> report.isFinishing(), f -> f);
        assertTrue(report.isFinishing());
    }

    @Test
    public void broadcastListNeedsTwoRecipients() {
        Intent i = new Intent(ctx, GIMBroadcastMessage.class).putExtra("TARGET", "BROADCAST");
        GIMBroadcastMessage pickScreen = Robolectric.buildActivity(GIMBroadcastMessage.class, i).setup().get();
        // Only one contact is picked, one short of the two a broadcast list needs.
        pick(pickScreen.frequentRecycler, "Bob" + tag);
        pickScreen.actionButton.performClick();
        assertEquals("Please select at least two contacts", ShadowToast.getTextOfLatestToast());
        // The screen refuses with a toast and starts nothing.
        assertEquals(null, shadowOf(pickScreen).getNextStartedActivity());
    }

    @Test
    public void groupTitleWithMarkupIsRefused() {
        // Members arrive as a comma-terminated jid list, here just Bob's.
        Intent i = new Intent(ctx, GroupCreateActivityTwo.class).putExtra("TARGET", "GROUP").putExtra("EXTRA_CONTACT_JID", bob.getJid() + ",");
        GroupCreateActivityTwo two = Robolectric.buildActivity(GroupCreateActivityTwo.class, i).setup().get();
        ((TextView) two.findViewById(R.id.group_name)).setText("<b>team</b>");
        ((TextView) two.findViewById(R.id.group_description)).setText("ours");
        two.findViewById(R.id.group_create_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A title containing < or > is refused with this toast, and no next screen is started.
        assertEquals("Invalid character in group title. <,>,& are not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(two).getNextStartedActivity());
    }

    @Test
    public void groupDetailRemovesAMemberFromTheGroupAndItsRoom() throws Exception {
        String room = group("Drivers");
        XMPPTCPConnection peer = peer(bob);
        try {
            // Bob is in the room first, so removing him can be seen as his connection being put
            // out.
            MultiUserChat muc = enter(peer, room, bob);
            // Action 1 on Bob's row removes him.
            memberAction(detail(room), "Bob" + tag, 1);
            List<GimContact> left = await(() -> new ContactManager(ctx).getGroupMembers(room),
                    l -> l.stream().noneMatch(c -> c.getJid().equalsIgnoreCase(bob.getJid())));
            assertTrue(left.stream().noneMatch(c -> c.getJid().equalsIgnoreCase(bob.getJid())));
            // Two members remain after Bob is removed: Alice and Carol.
            assertEquals("Alice and Carol remain", 2, left.size());
            // isJoined is polled until Bob's connection sees itself out of the room.
            assertFalse("Bob is put out of the room", await(muc::isJoined, j -> !j));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void theOnlyAdminExitsOnlyAfterMakingAnotherAdminAndThenLeavesTheRoom() throws Exception {
        String room = group("Night shift");
        GroupDetail detail = detail(room);
        // As the group's only admin, Alice is not offered the exit button.
        assertEquals("the only admin may not leave", View.GONE, detail.exitGroupButton.getVisibility());
        // Action 2 makes Bob an admin, which should make the exit button appear.
        memberAction(detail, "Bob" + tag, 2);
        assertEquals(View.VISIBLE, (int) await(() -> detail.exitGroupButton.getVisibility(), v -> v == View.VISIBLE));
        detail.exitGroupButton.performClick();
        confirm();
        // Leaving marks the group inactive in the store, and the app goes back to MainActivity.
        assertFalse(await(() -> new ContactManager(ctx).isGroupActive(room), a -> !a));
        opened(MainActivity.class);
        XMPPTCPConnection peer = peer(bob);
        try {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
            // Read over Bob's connection after Alice left; the owner list must be exactly Bob.
            List<String> owners = muc.getOwners().stream().map(a -> a.getJid().toString()).collect(Collectors.toList());
            assertEquals("Bob owns the room now", Collections.singletonList(bob.getJid()), owners);
            // Alice may appear neither as a member nor as an admin of the room afterward.
            assertTrue(muc.getMembers().stream().noneMatch(a -> a.getJid().toString().equals(alice.getJid())));
            assertTrue(muc.getAdmins().stream().noneMatch(a -> a.getJid().toString().equals(alice.getJid())));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void disperseEndsTheGroupAndDestroysItsRoom() throws Exception {
        String room = group("Old team");
        XMPPTCPConnection peer = peer(bob);
        try {
            // Bob is in the room so the test can watch him being put out when it is destroyed.
            MultiUserChat muc = enter(peer, room, bob);
            GroupDetail detail = detail(room);
            detail.findViewById(R.id.disperse_group).performClick();
            confirm();
            // Dispersing marks the group inactive and returns to MainActivity.
            assertFalse(await(() -> new ContactManager(ctx).isGroupActive(room), a -> !a));
            opened(MainActivity.class);
            assertFalse("the members are put out of the room", await(muc::isJoined, j -> !j));
            try {
                // Asking for the room's info must fail with the gone condition; any reply means
                // the room still exists.
                MultiUserChatManager.getInstanceFor(peer).getRoomInfo(muc.getRoom());
                fail("the room is gone");
            } catch (XMPPException.XMPPErrorException e) {
                assertEquals(StanzaError.Condition.gone, e.getStanzaError().getCondition());
            }
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void groupDetailAddsAMemberByEmail() throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Eve" + tag);
        String email = "eve" + UUID.randomUUID().toString().substring(0, 6) + "@example.in";
        // Eve is registered by email with no country code, so she can be added only through the
        // email dialog.
        BackendServer.User eve = backend.addUser("E", email, null, profile);
        String room = group("Mail room");
        GroupDetail detail = detail(room);
        detail.findViewById(R.id.add_email).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText(email);
        confirm();
        List<GimContact> members = await(() -> new ContactManager(ctx).getGroupMembers(room),
                l -> l.stream().anyMatch(c -> c.getJid().equalsIgnoreCase(eve.getJid())));
        assertTrue(members.stream().anyMatch(c -> c.getJid().equalsIgnoreCase(eve.getJid())));
        XMPPTCPConnection peer = peer(eve);
        try {
            // Eve can join, which shows she was also added to the members-only room's member list,
            // not only to the stored group.
            assertTrue("Eve may enter the members-only room", enter(peer, room, eve).isJoined());
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void addContactByMobileStoresThePersonAndOpensTheChat() throws Exception {
        BackendServer.User dave = user("Dave" + tag);
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        select.findViewById(R.id.add_contact).performClick();
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, next(select, AddContactActivity.class)).setup().get();
        // The number is typed with the +91 prefix and a space, as a user might enter it.
        add.idField.setText("+91 " + dave.getMobile());
        add.findViewById(R.id.add_contact_button).performClick();
        // The chat screen is started after an asynchronous lookup, so the test waits for an
        // Intent.
        Intent chat = await(() -> shadowOf(add).getNextStartedActivity(), i -> i != null);
        assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
        assertEquals(dave.getJid(), chat.getStringExtra("EXTRA_CONTACT_JID"));
        // Dave is stored among the active contacts, not just opened in a chat.
        assertTrue(new ContactManager(ctx).getActiveContactIds().contains(dave.getJid()));
    }

    @Test
    public void addContactSaysSoWhenNobodyHasTheNumber() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        // A number no backend user has.
        add.idField.setText("8000000001");
        add.findViewById(R.id.add_contact_button).performClick();
        String notFound = ctx.getString(R.string.add_contact_not_found);
        // The status line shows the not-found text, and no chat screen is started.
        assertEquals(notFound, await(() -> add.statusView.getText().toString(), notFound::equals));
        assertEquals(null, shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void removingAContactDropsItFromTheContactsTabStoreAndRoster() throws Exception {
        // The data-migration flag is set before MainActivity is built.
        PreferenceStore2.putString("GIM_V5_DATA_MIGRATED", "Y", ctx);
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = home.get();
            main.tabLayout.getTabAt(1).select();
            idle();
            // instantiateItem returns the fragment already attached at position 1, the contacts
            // tab selected above.
            app.core.ContactsFragment contacts = (app.core.ContactsFragment) main.pagerAdapter.instantiateItem(main.viewPager, 1);
            await(() -> contacts.contactList.getAdapter() == null ? 0 : contacts.contactList.getAdapter().getItemCount(), n -> n > 0);
            org.jivesoftware.smack.roster.Roster roster = org.jivesoftware.smack.roster.Roster.getInstanceFor(GIMXMPPConnection.getInstance(ctx).getXmppConnection());
            org.jxmpp.jid.BareJid bobJid = JidCreate.bareFrom(bob.getJid());
            // Bob must be on Alice's roster before removal, so the later null check means
            // something.
            assertNotNull(await(() -> roster.getEntry(bobJid), e -> e != null));
            row(contacts.contactList, "Bob" + tag).performLongClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // In the long-press dialog, remove is chosen, then send carries it out.
            dialog.findViewById(R.id.removecontact).performClick();
            dialog.findViewById(R.id.btnSend).performClick();
            idle();
            assertEquals("User removed from contact", ShadowToast.getTextOfLatestToast());
            // The roster entry disappears only after the server confirms, so it is polled until
            // null.
            assertNull("Bob is off the roster", await(() -> roster.getEntry(bobJid), e -> e == null));
            assertFalse("the store no longer lists Bob", new ContactManager(ctx).getActiveContactIds().contains(bob.getJid()));
            // Carol stays, so only the chosen contact is removed.
            assertTrue(new ContactManager(ctx).getActiveContactIds().contains(carol.getJid()));
        } finally {
            // The home screen goes through pause, stop and destroy even when an assertion fails.
            home.pause().stop().destroy();
        }
    }

    /** The phone's address book: one person with an Indian mobile number. */
    public static class AddressBook extends ContentProvider {
        /**
         * The default person, put back after a test swaps person for another entry.
         */
        static final String NAME = "Eve Address-Book";
        static final String NUMBER = "+91 98775-12345";
        /** Who the book holds: name and number. */
        static String[] person = {NAME, NUMBER};

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores projection, selection and sort. A query under the phone-data URI returns one
         * NUMBER column with the person's number; any other query returns one contact row with id
         * "1", the name, no photo and has-phone "1".
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{person[1]});
                return phones;
            }
            MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            people.addRow(new Object[]{"1", person[0], null, "1"});
            return people;
        }

        @Override
        public String getType(Uri uri) {
            // Read-only: no type, inserts return null, and deletes and updates change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** InviteContacts over the address book, its list laid out. */
    private RecyclerView inviteScreenList() throws InterruptedException {
        // Reading the address book needs READ_CONTACTS; it is granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering the provider under the contacts authority sends the screen's contact queries
        // to AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        InviteContacts invite = Robolectric.buildActivity(InviteContacts.class).setup().get();
        RecyclerView list = invite.findViewById(R.id.recyclerview_adapter_contacts);
        // Waits until the adapter lists at least one entry, then lays the list out so its rows
        // exist as children.
        await(() -> list.getAdapter().getItemCount(), n -> n > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    @Test
    public void invitingANumberAlreadyRegisteredSyncsThePersonIntoTheContacts() throws Exception {
        BackendServer.User frank = user("Frank" + tag);
        // The address book now holds Frank's registered number instead of the default person.
        AddressBook.person = new String[]{"Frank Phone", "+91 " + frank.getMobile()};
        try {
            inviteScreenList().getChildAt(0).findViewById(R.id.invite_button).performClick();
            AlertDialog told = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog(), d -> d != null);
            // A number that is already registered is synced into the contacts, with no invite
            // sent.
            assertEquals("User added to your contacts", shadowOf(told).getMessage().toString());
            assertTrue("the phone-book sync stored Frank", new ContactManager(ctx).getActiveContactIds().contains(frank.getJid()));
        } finally {
            // person is static and shared by every test, so the default is always put back.
            AddressBook.person = new String[]{AddressBook.NAME, AddressBook.NUMBER};
        }
    }

    @Test
    public void inviteContactsInvitesAnAddressBookNumber() throws Exception {
        RecyclerView list = inviteScreenList();
        View row = list.getChildAt(0);
        assertEquals(AddressBook.NAME, ((TextView) row.findViewById(R.id.invite_name)).getText().toString());
        // The number is shown without the country code, spaces or dash: "+91 98775-12345" appears
        // as "9877512345".
        assertEquals("9877512345", ((TextView) row.findViewById(R.id.invite_number)).getText().toString());
        row.findViewById(R.id.invite_button).performClick();
        AlertDialog told = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog(), d -> d != null);
        // An unregistered number gets an invite, and the dialog reports it as sent.
        assertEquals("sent", shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Laying the list out again rebinds the row, so the button shows its changed text.
        list.layout(0, 0, 1080, 2000);
        assertEquals(ctx.getString(R.string.invite_again),
                ((TextView) list.getChildAt(0).findViewById(R.id.invite_button)).getText().toString());
    }
}
