package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import in.nic.gimkerala.Activities.GIMBroadcastMessage;
import in.nic.gimkerala.Activities.GroupCreateActivity;
import in.nic.gimkerala.Activities.GroupCreateActivityTwo;
import in.nic.gimkerala.Activities.GroupDetail;
import in.nic.gimkerala.Activities.InviteContacts;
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
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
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
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendServer;

/** Groups, broadcast lists, search, pinned messages and reports, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private Context ctx;
    private BackendServer backend;
    private BackendServer.User alice, bob, carol;
    /** Contacts outlive a test in the app's stores, so each test's contacts get their own names. */
    private final String tag = " " + UUID.randomUUID().toString().substring(0, 4);

    private BackendServer.User user(String name) throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", name);
        String mobile = "9" + String.format("%09d", new Random().nextInt(1_000_000_000));
        return backend.addUser("M", mobile, "91", profile);
    }

    /** One Application per process on a device, one per test here: the singleton keeps the first one's context. */
    private static void forgetConnection() throws Exception {
        GIMXMPPConnection.disconnectManually();
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
    }

    @Before
    public void signIn() throws Exception {
        forgetConnection();
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        alice = user("Alice");
        bob = user("Bob" + tag);
        carol = user("Carol" + tag);
        JsonObject c = backend.credentialsFor(alice, "device-groups");
        PreferenceStore.putString(ctx, "xmpp_jid", c.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", c.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", c.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", c.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", c.get("jwt_refresh").getAsString());
        for (Map.Entry<String, com.google.gson.JsonElement> e : c.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.setBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        GIMXMPPConnection.getInstance(ctx).connect();
        assertTrue(GIMXMPPConnection.getInstance(ctx).getXmppConnection().isAuthenticated());
        new ContactSync(ctx).syncContacts(new java.util.ArrayList<>(Arrays.asList(bob.getJid(), carol.getJid())), false);
    }

    @After
    public void signOut() throws Exception {
        forgetConnection();
        BackendServer.stop();
        PreferenceStore2.clear();
    }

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
                peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice.getJid()))
                        .ofType(Message.Type.chat).setBody(text(t)).build());
            }
            List<ChatClass> stored = await(() -> new MessageStore2(ctx).loadMessages(bob.getJid(), 50, 0, -1), l -> l.size() == texts.length);
            assertEquals(texts.length, stored.size());
            return stored;
        } finally {
            peer.disconnect();
        }
    }

    private static <T> T await(Supplier<T> probe, Predicate<T> done) throws InterruptedException {
        T value = probe.get();
        for (int i = 0; i < 60 && !done.test(value); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            value = probe.get();
        }
        return value;
    }

    private static Intent next(Activity from, Class<?> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen follows " + from.getClass().getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void pick(RecyclerView list, String... names) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contact_name);
            if (Arrays.asList(names).contains(name.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
    }

    /** Picks Bob and Carol and names the group or list; returns the finished creation screen. */
    private GroupCreateActivity create(int button, String title) {
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        select.findViewById(button).performClick();
        GIMBroadcastMessage pickScreen = Robolectric.buildActivity(GIMBroadcastMessage.class, next(select, GIMBroadcastMessage.class)).setup().get();
        pick(pickScreen.frequentRecycler, "Bob" + tag, "Carol" + tag);
        pickScreen.actionButton.performClick();
        GroupCreateActivityTwo two = Robolectric.buildActivity(GroupCreateActivityTwo.class, next(pickScreen, GroupCreateActivityTwo.class)).setup().get();
        ((TextView) two.findViewById(R.id.group_name)).setText(title);
        ((TextView) two.findViewById(R.id.group_description)).setText("Our " + title);
        two.findViewById(R.id.group_create_ok).performClick();
        GroupCreateActivity third = Robolectric.buildActivity(GroupCreateActivity.class, next(two, GroupCreateActivity.class)).setup().get();
        third.findViewById(R.id.group_create_ok).performClick();
        return third;
    }

    @Test
    public void newGroupWithTwoMembersHasARoomThatCarriesItsMessages() throws Exception {
        GroupCreateActivity screen = create(R.id.new_group, "Field team");
        String room = await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
        assertNotNull("the server names the group", room);
        ChatGroup saved = new ContactManager(ctx).getGroup(room);
        assertEquals("Field team", saved.getTitle());
        assertTrue(saved.getMembers().contains(bob.getJid()) && saved.getMembers().contains(carol.getJid()));
        Intent chat = next(screen, ChatUI.class);
        assertEquals(room, chat.getStringExtra("EXTRA_CONTACT_JID"));

        XMPPTCPConnection peer = peer(bob);
        try {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
            assertTrue("the room exists on the XMPP server", MultiUserChatManager.getInstanceFor(peer).getRoomInfo(muc.getRoom()) != null);
            BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
            muc.addMessageListener(inbox::add);
            muc.join(Resourcepart.from(bob.getJid()));

            ChatUI ui = Robolectric.buildActivity(ChatUI.class, chat).setup().get();
            ((TextView) ui.findViewById(R.id.edittext_chatbox)).setText("meet at ten");
            ui.findViewById(R.id.button_chatbox_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Message got = inbox.poll(15, TimeUnit.SECONDS);
            while (got != null && got.getBody() == null) {
                got = inbox.poll(15, TimeUnit.SECONDS);
            }
            assertNotNull("Bob receives the group message", got);
            assertTrue(got.getBody().contains("meet at ten"));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void broadcastListIsSavedOnTheDevice() throws Exception {
        GroupCreateActivity screen = create(R.id.new_broadcast, "Notices");
        String list = await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
        assertTrue(list.endsWith("@broadcast"));
        ChatGroup saved = new ContactManager(ctx).getGroup(list);
        assertEquals("Notices", saved.getTitle());
        assertTrue(saved.getMembers().contains(bob.getJid()) && saved.getMembers().contains(carol.getJid()));
        Intent chat = next(screen, ChatUI.class);
        assertEquals("Y", chat.getStringExtra("IS_BROADCAST_MESSAGE"));

        XMPPTCPConnection peer = peer(bob);
        try {
            BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
            peer.addAsyncStanzaListener(m -> inbox.add((Message) m), StanzaTypeFilter.MESSAGE);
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
        new ContactSync(ctx).syncContact(dave.getJid(), false);
        GroupCreateActivity screen = create(R.id.new_group, "Planning");
        String room = await(() -> screen.groupJid, j -> j != null && new ContactManager(ctx).getGroup(j) != null);
        Intent open = new Intent(ctx, GroupDetail.class).putExtra("EXTRA_CONTACT_JID", room).putExtra("CHAT_TYPE", "GROUP");
        GroupDetail detail = Robolectric.buildActivity(GroupDetail.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.add_memners).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(199, ask.requestCode);
        GIMBroadcastMessage picker = Robolectric.buildActivity(GIMBroadcastMessage.class, ask.intent).setup().get();
        pick(picker.frequentRecycler, "Dave" + tag);
        picker.actionButton.performClick();
        assertTrue(picker.isFinishing());
        shadowOf(detail).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        List<GimContact> members = await(() -> new ContactManager(ctx).getGroupMembers(room),
                l -> l.stream().anyMatch(c -> c.getJid().equalsIgnoreCase(dave.getJid())));
        assertTrue("the server's member list, synced back, holds Dave",
                members.stream().anyMatch(c -> c.getJid().equalsIgnoreCase(dave.getJid())));
        assertEquals(4, members.size());

        detail.onContextItemSelected(new RoboMenuItem(1));
        AlertDialog ask2 = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask2).getView()).setText("Planning cell");
        ask2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String title = await(() -> new ContactManager(ctx).getGroup(room).getTitle(), "Planning cell"::equals);
        assertEquals("the new title is synced back from the server", "Planning cell", title);
        await(() -> ((TextView) detail.findViewById(R.id.txtTitleH)).getText().toString(), "Planning cell"::equals);
        assertEquals("Planning cell", ((TextView) detail.findViewById(R.id.txtTitleH)).getText().toString());
    }

    @Test
    public void searchFindsAStoredMessage() throws Exception {
        receiveFromBob("the budget file is ready", "see you at lunch");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) search.findViewById(R.id.search)).setText("budget");
        RecyclerView results = search.messageRecyclerView;
        await(() -> results.getAdapter(), a -> a != null);
        assertNotNull("message results are shown", results.getAdapter());
        assertEquals(1, results.getAdapter().getItemCount());
        assertTrue(search.messageResults.get(0).title.contains("the budget file is ready"));
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    @Test
    public void pinnedMessagesListsOnlyStarredMessages() throws Exception {
        List<ChatClass> stored = receiveFromBob("keep this one", "not this one");
        ChatClass keep = stored.stream().filter(c -> c.getMessage().contains("keep this one")).findFirst().get();
        new MessageStore2(ctx).updateStarredStatus(Collections.singletonList(keep));
        PinnedMessages pinned = Robolectric.buildActivity(PinnedMessages.class).setup().get();
        assertEquals(1, pinned.recyclerView.getAdapter().getItemCount());
        assertEquals(keep.getStanzaId(), pinned.messages.get(0).getStanzaId());
        assertEquals(View.GONE, pinned.findViewById(R.id.no_messages).getVisibility());
    }

    @Test
    public void reportMessagePostsTheMessageWithTheChosenReason() throws Exception {
        ChatClass spam = receiveFromBob("win a free prize now").get(0);
        Intent open = new Intent(ctx, ReportMessage.class).putExtra("STANZA", spam.getStanzaId());
        ReportMessage report = Robolectric.buildActivity(ReportMessage.class, open).setup().get();
        await(() -> report.reasons.size(), n -> n > 1);
        int spamAt = report.reasons.indexOf("Spam");
        assertTrue("the server's reasons are offered", spamAt > 0);
        report.reasonSpinner.setSelection(spamAt, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(report.deleteButton.isEnabled());
        report.deleteButton.performClick();
        List<JsonObject> got = await(() -> backend.getReports(), l -> !l.isEmpty());
        assertEquals(1, got.size());
        JsonObject r = got.get(0);
        assertEquals("1", r.get("reason_id").getAsString());
        assertEquals(bob.getJid(), r.get("sender").getAsString());
        assertEquals("win a free prize now", r.getAsJsonObject("message_payload").get("message").getAsString());
        await(() -> report.isFinishing(), f -> f);
        assertTrue(report.isFinishing());
    }

    @Test
    public void broadcastListNeedsTwoRecipients() {
        Intent i = new Intent(ctx, GIMBroadcastMessage.class).putExtra("TARGET", "BROADCAST");
        GIMBroadcastMessage pickScreen = Robolectric.buildActivity(GIMBroadcastMessage.class, i).setup().get();
        pick(pickScreen.frequentRecycler, "Bob" + tag);
        pickScreen.actionButton.performClick();
        assertEquals("Please select at least two contacts", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(pickScreen).getNextStartedActivity());
    }

    @Test
    public void groupTitleWithMarkupIsRefused() {
        Intent i = new Intent(ctx, GroupCreateActivityTwo.class).putExtra("TARGET", "GROUP").putExtra("EXTRA_CONTACT_JID", bob.getJid() + ",");
        GroupCreateActivityTwo two = Robolectric.buildActivity(GroupCreateActivityTwo.class, i).setup().get();
        ((TextView) two.findViewById(R.id.group_name)).setText("<b>team</b>");
        ((TextView) two.findViewById(R.id.group_description)).setText("ours");
        two.findViewById(R.id.group_create_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid character in group title. <,>,& are not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(two).getNextStartedActivity());
    }

    /** The phone's address book: one person with an Indian mobile number. */
    public static class AddressBook extends ContentProvider {
        static final String NAME = "Eve Address-Book";
        static final String NUMBER = "+91 98775-12345";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{NUMBER});
                return phones;
            }
            MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            people.addRow(new Object[]{"1", NAME, null, "1"});
            return people;
        }

        @Override
        public String getType(Uri uri) {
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

    @Test
    public void inviteContactsInvitesAnAddressBookNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        InviteContacts invite = Robolectric.buildActivity(InviteContacts.class).setup().get();
        RecyclerView list = invite.findViewById(R.id.recyclerview_adapter_contacts);
        await(() -> list.getAdapter().getItemCount(), n -> n > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        View row = list.getChildAt(0);
        assertEquals(AddressBook.NAME, ((TextView) row.findViewById(R.id.invite_name)).getText().toString());
        assertEquals("9877512345", ((TextView) row.findViewById(R.id.invite_number)).getText().toString());
        row.findViewById(R.id.invite_button).performClick();
        AlertDialog told = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog(), d -> d != null);
        assertEquals("sent", shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1080, 2000);
        assertEquals(ctx.getString(R.string.invite_again),
                ((TextView) list.getChildAt(0).findViewById(R.id.invite_button)).getText().toString());
    }
}
