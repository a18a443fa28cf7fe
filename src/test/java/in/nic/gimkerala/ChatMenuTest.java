package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppInfo;
import app.core.ContactManager;
import app.core.ContactSync;
import app.core.E2eeGroupSession;
import app.core.E2eeStore;
import app.core.MessageStore2;
import app.core.NotificationHelper;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.webrtc.CallActivitySfu;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.backend.BackendCrypto;
import stubs.backend.BackendServer;

/** The chat screen's menus and the jobs they start: clear, archive by mail, mute, calls, reset encryption, list send. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    /**
     * Robolectric's application context, passed to every store, preference and manager call.
     */
    private Context ctx;
    private BackendServer backend;
    private BackendServer.User alice, bob;
    /**
     * Bob's own session, independent of the app's connection; every message it receives lands in
     * peerInbox.
     */
    private XMPPTCPConnection peer;
    /**
     * Shared by every connection made through login, so the list bot's messages arrive here too.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
    /**
     * The open chat screen; signOut tears it down when it is non-null, so a test that destroys it
     * by hand without reopening must set it to null.
     */
    private ActivityController<ChatUI> screen;

    @Before
    public void signIn() throws Exception {
        // Drops any singleton left from an earlier test before new credentials are stored, so
        // connect below uses this test's user.
        forgetConnection();
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        // Six random characters keep each test's names and mail address distinct.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Alice " + tag);
        alice = backend.addUser("E", "alice" + tag + "@example.in", "", profile);
        profile = new JsonObject();
        profile.addProperty("name", "Bob " + tag);
        profile.addProperty("designation", "Clerk");
        // Bob's identifier is "9" followed by a zero-padded nine-digit random number, so it always
        // has ten digits; nextInt returning 4521 gives "9000004521".
        bob = backend.addUser("M", "9" + String.format("%09d", new Random().nextInt(1_000_000_000)), "91", profile);
        // The returned object carries the jid, password, backup key, tokens and an endpoints
        // object, each copied into PreferenceStore under the same key.
        JsonObject c = backend.credentialsFor(alice, "device-chatmenu");
        PreferenceStore.putString(ctx, "xmpp_jid", c.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", c.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", c.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", c.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", c.get("jwt_refresh").getAsString());
        // Every endpoint is stored under its own key name; a value that is not a JSON primitive
        // makes getAsString throw and fails setup.
        for (Map.Entry<String, com.google.gson.JsonElement> e : c.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        // The profile and state flags are written before the connection starts and before any
        // screen opens, and LAST_APK_VERSION is set to the running APK's version.
        PreferenceStore2.putString("GIM_PROFILE_EMAIL", alice.getEmail(), ctx);
        PreferenceStore2.putString("GIM_PROFILE_NAME", alice.getProfile().get("name"), ctx);
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.setBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        // Connects before the contact sync and before bob logs in, so the app is online to receive
        // his messages.
        GIMXMPPConnection.getInstance(ctx).connect();
        new ContactSync(ctx).syncContact(bob.getJid(), false);
        // Bob logs in with the local part of his jid, the text before "@".
        peer = login(bob.getJid().split("@")[0], bob.getXmppPassword());
    }

    @After
    public void signOut() throws Exception {
        if (screen != null) {
            // Runs the screen's lifecycle down before its connections are closed.
            screen.pause().stop().destroy();
        }
        peer.disconnect();
        forgetConnection();
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    /**
     * Disconnects the singleton, then uses reflection to null its private static "instance" field
     * so the next getInstance creates a new connection. This throws NoSuchFieldException if that
     * field is renamed.
     */
    private static void forgetConnection() throws Exception {
        GIMXMPPConnection.disconnectManually();
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
    }

    private XMPPTCPConnection login(String user, String password) throws Exception {
        // Plain TCP with TLS disabled, domain "localhost". A random resource starting with "menu"
        // keeps two sessions of the same account apart.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(user, password).setResource("menu" + UUID.randomUUID().toString().substring(0, 4))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect().login();
        // The listener is added after login, so a message delivered before this line is not
        // queued; the cast holds because the filter passes only message stanzas.
        c.addAsyncStanzaListener(s -> peerInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
        return c;
    }

    private static String text(String body) {
        // Builds the wrapped wire form of a plain text body, TEXT content and ORIGINAL response
        // type; MessageWrapper's string constructor parses it back, as the reset test does.
        MessageWrapper w = new MessageWrapper();
        w.setMessage(body);
        w.setContentType(MessageWrapper.ContentType.TEXT);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        return w.getWrappedMessageToSend();
    }

    /** A message from Bob as the app stores an incoming one. */
    private ChatClass fromBob(String body, boolean starred) {
        ChatClass row = new ChatClass();
        // A "P" plus a UUID gives each row a unique stanza id for later lookups.
        row.setStanzaId("P" + UUID.randomUUID());
        row.setChatWithUserName(bob.getJid());
        row.setAuthorUserName(bob.getJid());
        row.setMessage(text(body));
        row.setMessageType("TEXT_RECEIVED");
        row.setMeReadYN("Y");
        // Starred rows are the ones the clear-chat test expects to survive.
        row.setStarYN(starred ? "Y" : "N");
        row.setInsert_time(System.currentTimeMillis());
        // Rows are written before the screen opens, so the list loads them on creation.
        new MessageStore2(ctx).insertMessage(row);
        return row;
    }

    /** An image from Bob, its file on the device, as the app stores a downloaded one. */
    private java.io.File imageFromBob(String name) throws Exception {
        // The photo is a small text file in the app's files directory; the archive test reads
        // these exact bytes back from the mailed attachment.
        java.io.File photo = new java.io.File(ctx.getFilesDir(), name);
        java.nio.file.Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        ChatClass image = new ChatClass();
        image.setStanzaId("P" + UUID.randomUUID());
        image.setChatWithUserName(bob.getJid());
        image.setAuthorUserName(bob.getJid());
        MessageWrapper w = new MessageWrapper();
        // The wrapper's message is the file path, typed as MEDIA, matching the attachment path set
        // below.
        w.setMessage(photo.getPath());
        w.setContentType(MessageWrapper.ContentType.MEDIA);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        image.setMessage(w.getWrappedMessageToSend());
        image.setMessageType("IMAGE_RECEIVED");
        image.setMedia(true);
        image.setAttachmentPath(photo.getPath());
        image.setMeReadYN("Y");
        // One millisecond ahead of the current time, so the image sorts after a text row made just
        // before it even within the same millisecond; the archive test relies on text at row 0 and
        // image at row 1.
        image.setInsert_time(System.currentTimeMillis() + 1);
        new MessageStore2(ctx).insertMessage(image);
        return photo;
    }

    private ChatUI open(Intent intent) {
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // the work it posted to the main looper, such as loading the list.
        screen = Robolectric.buildActivity(ChatUI.class, intent).setup();
        idle();
        return screen.get();
    }

    private ChatUI openWithBob() {
        return open(new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", bob.getJid()));
    }

    private static void idle() {
        // Runs every main-looper task that is due now; delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(ChatUI chat) {
        // Invalidating and idling makes the menu rebuild before it is read, so titles and
        // visibility reflect the latest state, such as mute.
        chat.invalidateOptionsMenu();
        idle();
        return ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a visible item of the chat's options menu. */
    private static void tap(ChatUI chat, int item) {
        // Checks that the item exists and is visible before acting, so a hidden or missing item
        // fails with a message instead of performIdentifierAction quietly doing nothing.
        Menu m = menu(chat);
        assertNotNull("the menu offers the item", m.findItem(item));
        assertTrue("the item is visible", m.findItem(item).isVisible());
        m.performIdentifierAction(item, 0);
        idle();
    }

    private static RecyclerView list(ChatUI chat) {
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // Measures and lays out the list at a fixed 1080 by 1920 so rows are bound and positioned
        // before findViewByPosition or shownTexts reads them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> shownTexts(View root) {
        // Walks the view tree depth first and collects the text of every TextView, EditText
        // included, whether or not the view is visible.
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(shownTexts(g.getChildAt(i)));
            }
        }
        return out;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 60 times, each time advancing the looper clock 300 ms and sleeping 200 ms of
        // real time so background threads can progress: about 12 s real and 18 s looper time at
        // most. It returns the last check so the caller can assert it.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(200);
        }
        return done.getAsBoolean();
    }

    private Message peerGets(Predicate<Message> wanted, long millis) throws InterruptedException {
        // Until the deadline, each round advances the looper 100 ms and waits up to 200 ms for a
        // message. Messages that fail the predicate are taken off the queue and dropped, so a
        // later call cannot see them. It returns null on timeout, and the reset test relies on
        // that.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Message m = peerInbox.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        return null;
    }

    private static void longPress(RecyclerView list, int position) {
        // Holds 100 ms past the platform long-press timeout so the long-press callback fires
        // before the finger lifts.
        touch(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** A finger on the row for the given time: a tap when short, a long press when long. */
    private static void touch(RecyclerView list, int position, long millis) {
        // The row must already be laid out through list(); otherwise findViewByPosition returns
        // null and this throws.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper clock between down and up lets timed callbacks run: a long press
        // fires for long holds, while a 50 ms hold counts as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        list.dispatchTouchEvent(MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void clearChatEmptiesStoreAndScreenButKeepsStarredMessages() throws Exception {
        // Three rows: a plain text, an image with a file on disk, and a starred text.
        fromBob("first", false);
        java.io.File photo = imageFromBob("photo.jpg");
        ChatClass kept = fromBob("keep me", true);
        ChatUI chat = openWithBob();
        assertEquals(3, list(chat).getAdapter().getItemCount());
        tap(chat, R.id.clear);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the positive button is pressed and no box is touched, so the media deletion checked
        // at the end comes from the dialog's default state.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The store is read directly to show the rows were deleted, not just hidden from the
        // screen.
        List<ChatClass> left = new MessageStore2(ctx).loadMessages(bob.getJid(), 50, 0, -1);
        assertEquals(1, left.size());
        assertEquals(kept.getStanzaId(), left.get(0).getStanzaId());
        RecyclerView list = list(chat);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(shownTexts(list).contains("keep me"));
        assertFalse(shownTexts(list).contains("first"));
        assertFalse("the ticked box deletes the chat's media", photo.exists());
    }

    @Test
    public void archiveMailsTheSelectedMessagesToTheUserAndDeletesThem() throws Exception {
        fromBob("minutes of the meeting", false);
        imageFromBob("minutes.jpg");
        // The current outbox size marks where this test's mail will appear, so mail from earlier
        // work is ignored.
        int mailed = backend.getOutbox().size();
        ChatUI chat = openWithBob();
        // A long press on the text row starts selection, and a 50 ms tap on the image row adds it,
        // so both are archived.
        longPress(list(chat), 0);
        touch(list(chat), 1, 50);
        chat.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // On this dialog the negative button is the archive choice that mails the selection.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue("the back end queues the mail", await(() -> backend.getOutbox().size() > mailed));
        JsonObject mail = backend.getOutbox().get(mailed);
        assertEquals(alice.getEmail(), mail.get("to").getAsString());
        // The outbox body is raw MIME text, parsed with an empty mail session only to read its
        // subject and parts.
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mail.get("body").getAsString().getBytes(StandardCharsets.UTF_8)));
        assertTrue(mime.getSubject(), mime.getSubject().endsWith("GIMS - Message Archive"));
        Multipart parts = (Multipart) mime.getContent();
        String html = (String) parts.getBodyPart(0).getContent();
        // Part 0 is the HTML body, with the image replaced by a numbered placeholder; part 1
        // carries the file itself, renamed to match that number.
        assertTrue(html, html.contains("minutes of the meeting") && html.contains("[[ATTACHMENT 1]]"));
        assertEquals("ATTACHMENT1.jpg", parts.getBodyPart(1).getFileName());
        assertEquals("jpeg bytes", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Deletion happens after the mail and off the main thread, so it is polled.
        assertTrue("the archived messages leave the store",
                await(() -> new MessageStore2(ctx).loadMessages(bob.getJid(), 50, 0, -1).isEmpty()));
        assertEquals(0, list(chat).getAdapter().getItemCount());
    }

    @Test
    public void archiveThatCannotBeMailedKeepsTheMessage() throws Exception {
        ChatClass row = fromBob("do not lose me", false);
        ChatUI chat = openWithBob();
        longPress(list(chat), 0);
        chat.findViewById(R.id.delete).performClick();
        // The back end stops after the dialog opens but before the archive choice, so the mailing
        // call fails while the UI is intact.
        BackendServer.stop();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The failure is reported by a toast with the text "FAILED"; the row must stay in both the
        // store and the list.
        assertTrue("the failure is shown", await(() -> "FAILED".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertNotNull(new MessageStore2(ctx).findMessageByStanzaId(row.getStanzaId()));
        assertEquals(1, list(chat).getAdapter().getItemCount());
    }

    @Test
    public void muteIsStoredAndSilencesTheChatsNotifications() throws Exception {
        ChatUI chat = openWithBob();
        // The menu title shows the mute state: "Mute Notification Sound" before and "Un Mute"
        // after.
        assertEquals("Mute Notification Sound", menu(chat).findItem(R.id.mute).getTitle().toString());
        tap(chat, R.id.mute);
        assertTrue(new ContactManager(ctx).getContact(bob.getJid()).isMuted());
        assertEquals("Un Mute", menu(chat).findItem(R.id.mute).getTitle().toString());
        // The screen is closed and nulled so the incoming message arrives for a chat that is not
        // open.
        screen.pause().stop().destroy();
        screen = null;
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice.getJid()))
                .ofType(Message.Type.chat).setBody(text("quiet please")).build());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("the message is notified",
                await(() -> shadowOf(nm).getNotification(NotificationHelper.UNREAD_NOTIFICATION_ID) != null));
        Notification n = shadowOf(nm).getNotification(NotificationHelper.UNREAD_NOTIFICATION_ID);
        // A muted chat still notifies, but on the silent channel.
        assertEquals("a muted chat notifies without sound", NotificationHelper.CHANNEL_SILENT, n.getChannelId());
    }

    @Test
    public void muteInAGroupIsStoredOnTheGroup() {
        String name = "room" + UUID.randomUUID().toString().substring(0, 8);
        app.core.ChatGroup group = new app.core.ChatGroup();
        group.setName(name);
        group.setHost("conference.localhost");
        group.setTitle("Planning");
        group.setActive(true);
        new ContactManager(ctx).saveGroup(group);
        // IS_GROUP_MESSAGE set to "Y" opens the saved group rather than a one-to-one chat.
        Intent open = new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", group.getJid()).putExtra("IS_GROUP_MESSAGE", "Y");
        tap(open(open), R.id.mute);
        assertTrue(new ContactManager(ctx).getGroupContact(group.getJid()).isMuted());
        screen.pause().stop().destroy();
        // A second screen reads the stored state back; open reassigns screen, so signOut destroys
        // this one.
        assertEquals("Un Mute", menu(open(open)).findItem(R.id.mute).getTitle().toString());
    }

    @Test
    public void videoCallItemStartsTheCallScreenForTheContact() {
        // Granting all four permissions first lets the tap start the call directly instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatUI chat = openWithBob();
        tap(chat, R.id.vid_call);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(CallActivitySfu.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("b_call_initiator", false));
        assertTrue(call.getBooleanExtra("b_call_type_video", false));
        assertFalse(call.getBooleanExtra("b_call_type_group", true));
        assertEquals(bob.getJid(), call.getStringExtra("b_from"));
        // The chat finishes once the call screen is started.
        assertTrue(chat.isFinishing());
        // Only create runs on the call screen, which is enough to see the contact's profile name
        // in its caller view.
        ActivityController<CallActivitySfu> callScreen = Robolectric.buildActivity(CallActivitySfu.class, call).create();
        assertEquals(bob.getProfile().get("name"), ((TextView) callScreen.get().findViewById(R.id.caller_text_view)).getText().toString());
        callScreen.destroy();
    }

    @Test
    public void voiceCallItemAsksForThePermissionsThenStartsTheCallScreen() {
        ChatUI chat = openWithBob();
        // Nothing is granted here, so the tap first starts the permission request activity, with
        // request code 11.
        tap(chat, R.id.aud_call);
        assertEquals("the permission request comes first, not the call",
                "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(chat).getNextStartedActivity().getAction());
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        assertEquals(11, shadowOf(chat).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Feeding a granted result back under code 11 is what starts the voice call.
        chat.onRequestPermissionsResult(11, asked, granted);
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(CallActivitySfu.class.getName(), call.getComponent().getClassName());
        assertFalse(call.getBooleanExtra("b_call_type_video", true));
        assertEquals(bob.getJid(), call.getStringExtra("b_from"));
    }

    @Test
    public void answeringTheStoragePromptOfAnOpenedChatStartsNoCall() {
        // Microphone and phone permissions are granted but storage is not, so opening the chat
        // asks for storage first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ChatUI chat = openWithBob();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Drains the permission request intent so the check below sees only activities started
        // afterwards.
        shadowOf(chat).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Answering the storage prompt must not start a call, even though permission results share
        // one callback.
        assertNull("no voice call starts", shadowOf(chat).getNextStartedActivity());
        assertFalse(chat.isFinishing());
        assertTrue(PreferenceStore2.getBoolean("external_storage_permission_prompted", false, ctx));
    }

    @Test
    public void menusFollowTheChatType() {
        // Three chat types are opened in turn: a group via IS_GROUP_MESSAGE, a list via
        // IS_LIST_MESSAGE, and a broadcast chosen by a jid on the "broadcast" domain.
        String room = "room" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        ChatUI group = open(new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", room).putExtra("IS_GROUP_MESSAGE", "Y"));
        Menu m = menu(group);
        assertTrue(m.findItem(R.id.resetE2EE).isVisible());
        assertTrue(m.findItem(R.id.mute).isVisible());
        assertTrue(m.findItem(R.id.clear).isVisible());
        assertTrue("a group chat starts no call from its menu",
                m.findItem(R.id.vid_call) == null && m.findItem(R.id.aud_call) == null);
        screen.pause().stop().destroy();
        ChatUI list = open(new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", "list1@localhost").putExtra("IS_LIST_MESSAGE", "Y"));
        assertFalse("a list has no group session to reset", menu(list).findItem(R.id.resetE2EE).isVisible());
        screen.pause().stop().destroy();
        ChatUI broadcast = open(new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", UUID.randomUUID() + "@broadcast"));
        assertNull(menu(broadcast).findItem(R.id.vid_call));
        screen.pause().stop().destroy();
        // Nulled after the last screen is destroyed by hand, so signOut does not destroy it again.
        screen = null;
    }

    @Test
    public void resetEncryptionDropsTheOwnGroupSessionAndNotesItInTheChat() throws Exception {
        String room = "room" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        // The app and the peer both join the room, so anything the reset sends to the room would
        // reach peerInbox.
        GIMXMPPConnection.getInstance(ctx).joinRoom(room);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
        muc.join(Resourcepart.from(bob.getJid()));
        // The app's own sender session in this room, written straight into E2eeStore so the reset
        // has something to drop.
        E2eeGroupSession own = new E2eeGroupSession();
        own.setGroupJid(room);
        own.setOccupantJid(alice.getJid());
        own.setSessionId(UUID.randomUUID().toString());
        own.setSenderKey("c2VuZGVyLWtleQ==");
        own.setTimeStamp(System.currentTimeMillis());
        E2eeStore store = new E2eeStore(ctx);
        store.insertGroupSession(own);
        assertNotNull(store.fetchGroupSession(room, alice.getJid()));
        ChatUI chat = open(new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", room).putExtra("IS_GROUP_MESSAGE", "Y"));
        tap(chat, R.id.resetE2EE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull("the own sender session is gone", store.fetchGroupSession(room, alice.getJid()));
        // The reset leaves exactly one local note row in the chat.
        List<ChatClass> rows = new MessageStore2(ctx).loadMessages(room, 50, 0, -1);
        assertEquals(1, rows.size());
        assertEquals("You reset the E2EE session", new MessageWrapper(rows.get(0).getMessage()).getMessage());
        assertTrue(await(() -> list(chat).getAdapter().getItemCount() == 1));
        assertNull("the reset itself sends nothing to the room",
                peerGets(m -> m.getType() == Message.Type.groupchat && m.getBody() != null, 2000));
    }

    @Test
    public void textToAListGoesToTheListBotWithTheListAddress() throws Exception {
        // The bot logs in through the same helper, so its incoming messages also land in
        // peerInbox, where peerGets looks.
        XMPPTCPConnection bot = login("gimbot", BackendCrypto.xmppPassword("gimbot"));
        try {
            String listJid = "list" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
            ChatUI chat = open(new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", listJid).putExtra("IS_LIST_MESSAGE", "Y"));
            ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("notice to all");
            chat.findViewById(R.id.button_chatbox_send).performClick();
            // List sends are recognised by a stanza id starting with "L" and a non-null body;
            // other queued messages are dropped.
            Message got = peerGets(m -> m.getStanzaId() != null && m.getStanzaId().startsWith("L") && m.getBody() != null, 10000);
            assertNotNull("the list bot receives the message", got);
            assertEquals("gimbot@localhost", got.getTo().asBareJid().toString());
            // The body is JSON: LIST holds the list's jid and MESSAGE holds the wrapped text,
            // which carries the author's jid and name.
            JSONObject body = new JSONObject(got.getBody());
            assertEquals(listJid, body.getString("LIST"));
            MessageWrapper inner = new MessageWrapper(body.getString("MESSAGE"));
            assertEquals("notice to all", inner.getMessage());
            assertTrue(inner.isListMessage());
            assertEquals(alice.getJid(), inner.getListAuthorJid());
            assertEquals(alice.getProfile().get("name"), inner.getListAuthor());
            // The app stores the sent row under the same stanza id, flagged as a list message for
            // the list's chat.
            ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
            assertNotNull(row);
            assertTrue(row.isList());
            assertEquals(listJid, row.getChatWithJid());
        } finally {
            // Disconnects the bot even when an assertion fails, so its session does not outlive
            // the test.
            bot.disconnect();
        }
    }
}
