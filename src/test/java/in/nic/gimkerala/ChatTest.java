/*
 * Drives the real chat screen end to end under Robolectric. signIn registers two fresh accounts,
 * stores the preferences the app reads at login and connects the app's XMPP connection. It also
 * logs a second Smack client in as the peer, whose incoming messages collect in peerInbox. Each
 * test opens ChatUI through open, acts on views as a user would, then checks what the peer
 * received, what MessageStore2 holds and what the list shows. Waits go through await and peerGets,
 * which alternate main-looper idling with real sleeps because stanzas arrive on Smack threads.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppInfo;
import app.core.ContactManager;
import app.core.ReadReceipt2;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import in.nic.gimkerala.Activities.GroupReceiptActivity;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.backend.XmppRegistrar;

/** The chat screen (ChatUI) driven as a user does, with the app on the local prosody and a peer over Smack. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Random 8-character suffixes give each run new accounts, so history left on the shared server
     * by earlier runs cannot reach the assertions.
     */
    private final String alice = "alice" + UUID.randomUUID().toString().substring(0, 8);
    private final String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
    private Context ctx;
    private GIMXMPPConnection app;
    private XMPPTCPConnection peer;
    /**
     * Filled from a Smack listener thread; the blocking queue lets peerGets poll it from the test
     * thread with a timeout.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
    /**
     * Kept so signOut can take the activity through pause, stop and destroy; it stays null in
     * tests that never call open.
     */
    private ActivityController<ChatUI> screen;

    @Before
    public void signIn() throws Exception {
        // Both accounts must exist on the server before either connection logs in.
        XmppRegistrar registrar = XmppRegistrar.fromSettings();
        registrar.ensureAccount(alice, "pw-a");
        registrar.ensureAccount(bob, "pw-b");
        ctx = RuntimeEnvironment.getApplication();
        // The app's account JID and password for its XMPP login, and the key its local stores use,
        // are written before anything reads them.
        PreferenceStore.putString(ctx, "xmpp_jid", alice + "@localhost");
        PreferenceStore.putString(ctx, "xmpp_password", "pw-a");
        PreferenceStore.putString(ctx, "BACKUP_KEY", "0123456789abcdef0123456789abcdef");
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        // Connected before any screen opens, so ChatUI starts with the app already online.
        app = GIMXMPPConnection.getInstance(ctx);
        app.connect();
        // The peer connects directly to the local server with TLS disabled and its own resource,
        // as a client separate from the app's session.
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(bob, "pw-b").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        // The listener is attached after login, so only messages arriving from now on are queued.
        // The cast holds because StanzaTypeFilter.MESSAGE admits only Message stanzas.
        peer.addAsyncStanzaListener(s -> peerInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
    }

    @After
    public void signOut() {
        if (screen != null) {
            // Only tests that called open have a screen to tear down; it is closed before the
            // connections.
            screen.pause().stop().destroy();
        }
        peer.disconnect();
        GIMXMPPConnection.disconnectManually();
        PreferenceStore2.clear();
    }

    /**
     * Builds the body the app itself sends for plain text, an ORIGINAL TEXT wrapper, so stored
     * rows and peer stanzas look like real messages.
     */
    private static String text(String body) {
        MessageWrapper w = new MessageWrapper();
        w.setMessage(body);
        w.setContentType(MessageWrapper.ContentType.TEXT);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        return w.getWrappedMessageToSend();
    }

    /**
     * Inserts a row as if it had been sent or received earlier, with the author setting the
     * direction. Rows by the app's account are TEXT_SENT and go through insertChat; others are
     * TEXT_RECEIVED and go through insertMessage. read=false leaves a row unread for the
     * read-receipt test.
     */
    private ChatClass stored(String author, String chatWith, String body, boolean read) {
        ChatClass row = new ChatClass();
        row.setStanzaId("P" + UUID.randomUUID());
        row.setChatWithUserName(chatWith);
        row.setAuthorUserName(author);
        row.setMessage(text(body));
        row.setMessageType(author.startsWith(alice) ? "TEXT_SENT" : "TEXT_RECEIVED");
        row.setSend(author.startsWith(alice));
        row.setMeReadYN(read ? "Y" : "N");
        row.setInsert_time(System.currentTimeMillis());
        if (row.isSend()) {
            new MessageStore2(ctx).insertChat(row);
        } else {
            new MessageStore2(ctx).insertMessage(row);
        }
        return row;
    }

    /**
     * Starts ChatUI for a JID, adding IS_GROUP_MESSAGE=Y for a room. setup takes it from create to
     * resume, and the idle that follows runs the main-looper work posted during startup.
     */
    private ChatUI open(String jid, boolean group) {
        Intent intent = new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", jid);
        if (group) {
            intent.putExtra("IS_GROUP_MESSAGE", "Y");
        }
        screen = Robolectric.buildActivity(ChatUI.class, intent).setup();
        idle();
        return screen.get();
    }

    /**
     * Runs only the tasks already due on the main looper without moving its clock; await, peerGets
     * and longPress use idleFor when delayed work must run.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the text of every TextView under root, depth first and whatever its visibility.
     */
    private static List<String> shownTexts(View root) {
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

    @Test
    public void openingAChatShowsItsStoredHistory() throws Exception {
        // The contact and the full feature flags are stored before open so the screen reads them
        // at startup.
        saveContact(bob + "@localhost", "Bob Varghese");
        grantAllFeatures();
        stored(bob + "@localhost", bob + "@localhost", "first from bob", true);
        stored(alice + "@localhost", bob + "@localhost", "reply from alice", true);
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // Item views exist only after measure and layout, so they are looked up after this call.
        layout(list);
        // One stored row from each side gives exactly two items.
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> texts = shownTexts(list);
        assertTrue(texts.toString(), texts.contains("first from bob"));
        assertTrue(texts.toString(), texts.contains("reply from alice"));
        // Checks each row: no visible preview image, no shown empty text view, and a time text
        // equal to the adapter's formatted time for that position.
        for (int position = 0; position < 2; position++) {
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            assertTrue("a plain text row leaves out the preview image", !row.findViewById(R.id.img_preview).isShown());
            assertEquals("a plain text bubble is its text and its time row", "[]", emptyLines(row).toString());
            assertEquals(ChatUI.getChatAdapter(chat).getMessage(position).getDatetime_str(),
                    ((TextView) row.findViewById(R.id.txt_time)).getText().toString());
        }
        // Only the first row's date header is checked against that message's date.
        assertEquals("the header above the first message shows its date", ChatUI.getChatAdapter(chat).getMessage(0).getDateOnly(),
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_date)).getText().toString());
        // Both call actions must be visible toolbar menu items that carry an icon.
        android.view.Menu header = ((androidx.appcompat.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        for (int call : new int[] {R.id.vid_call, R.id.aud_call}) {
            assertTrue("the header offers the call", header.findItem(call).isVisible());
            assertNotNull("as an icon, so the name keeps its room", header.findItem(call).getIcon());
        }
    }

    /** The shown text views under root that show no text: each is an empty line in a bubble. */
    private static List<String> emptyLines(View root) {
        // Returns the resource entry names of shown TextViews with no text, so a row without blank
        // lines yields "[]". A TextView is not descended into, and each match needs an id, since
        // getResourceEntryName throws for a view without one.
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().length() == 0) {
            out.add(root.getResources().getResourceEntryName(root.getId()));
        } else if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(emptyLines(g.getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Forces an exact 1080×1920 px measure and layout so the RecyclerView binds and places its
     * visible rows.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * 50 rounds by default, about 10 s of real sleep in total at 200 ms per round.
     */
    private static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        return await(done, 50);
    }

    /**
     * The condition is checked before each round and once more at the end, so one already true
     * returns at once. idleFor moves the looper clock 300 ms so delayed UI work runs, and the
     * sleep gives Smack threads real time to deliver.
     */
    private static boolean await(java.util.function.BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            Thread.sleep(200);
        }
        return done.getAsBoolean();
    }

    /**
     * Waits up to 10 s of wall time for a matching message, idling the looper 100 ms of clock
     * between polls so the app keeps working. It returns null on timeout, which the offline test
     * relies on.
     */
    private Message peerGets(java.util.function.Predicate<Message> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Messages that fail the predicate are consumed and dropped, so a later call never
            // sees them.
            Message m = peerInbox.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void typedTextGoesToTheOtherAccountAndIntoTheStore() throws Exception {
        ChatUI chat = open(bob + "@localhost", false);
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("hello bob");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        // Any message with a body; receipts carry none.
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the message", got);
        // One-to-one stanza ids start with P.
        assertTrue(got.getStanzaId(), got.getStanzaId().startsWith("P"));
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertNotNull("the store holds the sent row", row);
        assertEquals("TEXT_SENT", row.getMessageType());
        // The row's receipt id equals the sent stanza id, which is how a returning delivery
        // receipt finds the row.
        assertEquals("the stored receipt id is the sent stanza's", got.getStanzaId(), row.getDeliveryReceiptId());
        assertEquals("hello bob", new MessageWrapper(row.getMessage()).getMessage());
        // The input box is empty again after sending.
        assertEquals("", ((EditText) chat.findViewById(R.id.edittext_chatbox)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // The new row reaches the list asynchronously, so the count is awaited rather than read
        // once.
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
    }

    @Test
    public void aConsultTagGoesWithTheMessageAndShowsBesideItsTime() throws Exception {
        ChatUI chat = open(bob + "@localhost", false);
        // Toggling the consult tag before sending puts tag "C" in the wrapper, which the peer's
        // side reads back with getTags.
        chat.findViewById(R.id.tag_toggle_c).performClick();
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("please advise");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull(got);
        assertEquals("C", new MessageWrapper(got.getBody()).getTags());
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
        View row = shownRow(list, 0);
        // Shown with a positive width after layout means the tag is visible beside the time and
        // not squeezed to nothing.
        assertTrue("the row shows the tag", row.findViewById(R.id.tag_consult).isShown() && row.findViewById(R.id.tag_consult).getWidth() > 0);
        assertTrue("and keeps its time", row.findViewById(R.id.txt_time).getWidth() > 0);
    }

    @Test
    public void aMessageFromTheOtherAccountArrivesIntoTheOpenChat() throws Exception {
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // Built like the app's own messages, with a P-prefixed id and a wrapped text body.
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(text("are you there?")).build());
        // The message arrives on a Smack thread, so the list count is polled.
        assertTrue("the open chat lists the incoming message", await(() -> list.getAdapter().getItemCount() == 1));
        layout(list);
        assertTrue(shownTexts(list).contains("are you there?"));
    }

    @Test
    public void openingAChatWithAnUnreadMessageSendsTheReadReceipt() throws Exception {
        // Stored unread before the chat opens, so opening the chat is what must mark it read.
        ChatClass unread = stored(bob + "@localhost", bob + "@localhost", "read me please", false);
        open(bob + "@localhost", false);
        // The receipt is recognised by the read namespace extension and by carrying the unread
        // message's own stanza id.
        Message receipt = peerGets(m -> m.hasExtension(GIMXMPPConnection.READ_NAMESPACE)
                && unread.getStanzaId().equals(m.getStanzaId()));
        assertNotNull("the other account gets the urn:xmpp:read receipt", receipt);
        // The local row is marked read as well.
        assertEquals("Y", new MessageStore2(ctx).findMessageByStanzaId(unread.getStanzaId()).getMeReadYN());
    }

    /**
     * Simulates a long press at the row's centre. A DOWN event is sent, the looper clock advances
     * past the system long-press timeout plus 100 ms so the pending long-click fires, and then UP
     * is sent. The row is laid out first so its bounds give real coordinates.
     */
    private static void longPress(RecyclerView list, int position) {
        layout(list);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void aGroupMessageGoesToTheRoomTheAppJoined() throws Exception {
        // A new room name per run. The app joins first, then the peer joins with its bare JID as
        // nickname, so both are occupants before anything is sent.
        String room = "room" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        app.joinRoom(room);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
        muc.join(Resourcepart.from(bob + "@localhost"));
        ChatUI chat = open(room, true);
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("hello room");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Message got = peerGets(m -> m.getType() == Message.Type.groupchat && m.getBody() != null);
        assertNotNull("the room member receives the message", got);
        // Group stanza ids start with G.
        assertTrue(got.getStanzaId(), got.getStanzaId().startsWith("G"));
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertNotNull(row);
        assertTrue(row.isGroup());
        // The stored row's chat JID is the room.
        assertEquals(room, row.getChatWithJid());
    }

    @Test
    public void deleteForEveryoneRecallsTheSentMessage() throws Exception {
        // A message the app's account sent, so the delete dialog must offer delete for everyone.
        ChatClass mine = stored(alice + "@localhost", bob + "@localhost", "oops", true);
        ChatUI chat = open(bob + "@localhost", false);
        longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
        chat.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View everyone = dialog.findViewById(R.id.delete_for_everyone);
        assertEquals(View.VISIBLE, everyone.getVisibility());
        everyone.performClick();
        // The recall goes out under the id "R_" plus the original stanza id, with a RECALL_MESSAGE
        // body. Locally the row is kept and flagged deleted rather than removed.
        Message recall = peerGets(m -> ("R_" + mine.getStanzaId()).equals(m.getStanzaId()));
        assertNotNull("the other account gets the recall", recall);
        assertEquals(MessageWrapper.ContentType.RECALL_MESSAGE, new MessageWrapper(recall.getBody()).getContentType());
        assertEquals("Y", new MessageStore2(ctx).findMessageByStanzaId(mine.getStanzaId()).getDeleted());
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // The row's text changes after a background update, so it is awaited.
        assertTrue("the row says the message was deleted",
                await(() -> shownTexts(shownRow(list, 0)).contains("This message was deleted")));
    }

    @Test
    public void aCallsEntryShowsItsTextInTheChat() throws Exception {
        // Writes a call-log entry for this chat; the text argument is what the chat must show as a
        // row.
        new MessageStore2(ctx).insertCallActivity(bob + "@localhost", "room1", "A", "O", "A",
                "Outgoing Call @ 10:15 AM", System.currentTimeMillis(), "N");
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        assertTrue(shownTexts(shownRow(list, 0)).toString(), shownTexts(shownRow(list, 0)).contains("Outgoing Call @ 10:15 AM"));
    }

    @Test
    public void deleteRemovesTheMessageFromStoreAndScreen() throws Exception {
        // A received message gets no delete-for-everyone option. The positive button deletes it
        // locally, from both the store and the list.
        ChatClass theirs = stored(bob + "@localhost", bob + "@localhost", "delete me", true);
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        longPress(list, 0);
        chat.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.delete_for_everyone).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, new MessageStore2(ctx).findMessageByStanzaId(theirs.getStanzaId()));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void starMarksTheSelectedMessage() throws Exception {
        // Starring must update both the stored row and the adapter's copy, and the row must appear
        // in loadMessagePage(50, 0).
        ChatClass theirs = stored(bob + "@localhost", bob + "@localhost", "keep this", true);
        ChatUI chat = open(bob + "@localhost", false);
        longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
        chat.findViewById(R.id.star).performClick();
        idle();
        assertEquals("Y", new MessageStore2(ctx).findMessageByStanzaId(theirs.getStanzaId()).getStarYN());
        assertEquals("Y", ChatUI.getChatAdapter(chat).getMessage(0).getStarYN());
        List<ChatClass> pinned = new MessageStore2(ctx).loadMessagePage(50, 0);
        assertTrue(pinned.stream().anyMatch(c -> c.getStanzaId().equals(theirs.getStanzaId())));
    }

    @Test
    public void everyOfferedActionOfTheSelectionBarsAndTheAttachSheetHasRoomAtAPhonesWidth() throws Exception {
        stored(bob + "@localhost", bob + "@localhost", "hi from bob", true);
        ChatUI chat = open(bob + "@localhost", false);
        longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
        // Both selection bars are checked at a phone's width while a message is selected.
        eachShownActionHasRoom(chat.findViewById(R.id.controls_top));
        eachShownActionHasRoom(chat.findViewById(R.id.controls));
        // The remove action must be hidden while a message is selected.
        assertTrue("Share, which nothing listens to, is not offered", !chat.findViewById(R.id.remove).isShown());
        chat.findViewById(R.id.sendAttachment).performClick();
        // The attach sheet's actions are reached through the parent of its camera button.
        eachShownActionHasRoom((View) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.camera).getParent());
    }

    private void eachShownActionHasRoom(View bar) {
        assertEquals(View.VISIBLE, bar.getVisibility());
        // 360 dp in pixels: for example, density 2.75 gives Math.round(990.0) = 990 px.
        int width = Math.round(360 * ctx.getResources().getDisplayMetrics().density);
        // Exact width and unbounded height, so the bar takes whatever height its children need.
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, width, bar.getMeasuredHeight());
        android.view.ViewGroup actions = (android.view.ViewGroup) bar;
        for (int i = 0; i < actions.getChildCount(); i++) {
            View action = actions.getChildAt(i);
            // Only VISIBLE direct children are checked; an action squeezed out of the row would
            // lay out with zero width.
            if (action.getVisibility() == View.VISIBLE) {
                assertTrue(ctx.getResources().getResourceEntryName(action.getId()) + " can be tapped", action.getWidth() > 0);
            }
        }
    }

    /**
     * Native graphics give real text measurement, so assertQuoteWhole's line and height checks
     * reflect actual rendering.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aReplyQuotesTheMessageWholeInTheChatAndInThePinnedList() throws Exception {
        saveContact(bob + "@localhost", "Bob Varghese");
        stored(bob + "@localhost", bob + "@localhost", "hi from bob", true);
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        longPress(list, 0);
        // Reply quotes the selected message, so the sent body must be a REPLY wrapper whose
        // original message is the quoted text.
        chat.findViewById(R.id.reply).performClick();
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("noted");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the reply", got);
        assertEquals(MessageWrapper.WrapperType.REPLY, new MessageWrapper(got.getBody()).getResponseType());
        assertEquals("hi from bob", new MessageWrapper(got.getBody()).getOriginalMessage());
        assertTrue(await(() -> list.getAdapter().getItemCount() == 2));
        // The reply is row 1, after the quoted message at row 0.
        assertQuoteWhole(shownRow(list, 1));
        // Starring the reply must mark its row and list it in the pinned messages screen with the
        // same whole quote.
        longPress(list, 1);
        chat.findViewById(R.id.star).performClick();
        idle();
        android.widget.ImageView mark = shownRow(list, 1).findViewById(R.id.img_star);
        assertTrue("the pinned message is marked", mark.isShown() && mark.getDrawable() != null);
        // Built fresh after the star, so it shows only what the star action stored.
        in.nic.gimkerala.Activities.PinnedMessages pinned = Robolectric.buildActivity(in.nic.gimkerala.Activities.PinnedMessages.class).setup().get();
        assertEquals("Pinned messages", ((TextView) pinned.findViewById(R.id.txtTitleH)).getText().toString());
        View row = shownRow(pinned.recyclerView, 0);
        assertQuoteWhole(row);
        assertEquals("[]", emptyLines(row).toString());
    }

    /**
     * The quote counts as whole when its text layout's height plus its top and bottom padding fits
     * in the view's height, so no line is cut off. The failure message reports the line count and
     * the pixel height.
     */
    private static void assertQuoteWhole(View row) {
        TextView quote = row.findViewById(R.id.reply_title);
        assertTrue("the quote is shown", quote.isShown());
        assertTrue(quote.getText().toString(), quote.getText().toString().contains("hi from bob"));
        assertTrue(quote.getLineCount() + " lines in " + quote.getHeight() + " px",
                quote.getLayout().getHeight() + quote.getTotalPaddingTop() + quote.getTotalPaddingBottom() <= quote.getHeight());
    }

    @Test
    public void withoutNetworkTheTypedTextIsKeptButNotSent() throws Exception {
        // With no active network and none listed, the app's connectivity check sees it as offline
        // before the send.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Shadows.shadowOf(cm).clearAllNetworks();
        ChatUI chat = open(bob + "@localhost", false);
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("offline hello");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        idle();
        List<ChatClass> rows = new MessageStore2(ctx).loadMessages(bob + "@localhost", 50, 0, -1);
        // The row is stored even though nothing is sent.
        assertEquals("the row is stored before sending", 1, rows.size());
        assertEquals("Please check internet connectivity", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // peerGets waits its full 10 s here and must come back empty.
        assertEquals("nothing reaches the other account", null, peerGets(m -> m.getBody() != null));
    }

    @Test
    public void aMessageFromAThirdAccountStaysOutOfTheOpenChat() throws Exception {
        // A third account writes to the app while the peer's chat is open. The message must be
        // stored under the third account's own chat and the open list must stay empty.
        String carol = "carol" + UUID.randomUUID().toString().substring(0, 8);
        XmppRegistrar.fromSettings().ensureAccount(carol, "pw-c");
        XMPPTCPConnection third = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(carol, "pw-c").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        third.connect().login();
        try {
            ChatUI chat = open(bob + "@localhost", false);
            third.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                    .ofType(Message.Type.chat).setBody(text("not for this chat")).build());
            // Arrival is judged from the store, since the open chat must not show it.
            assertTrue("stored under its own chat",
                    await(() -> !new MessageStore2(ctx).loadMessages(carol + "@localhost", 50, 0, -1).isEmpty()));
            // Lets any pending list update run before the count is read.
            idle();
            assertEquals(0, ((RecyclerView) chat.findViewById(R.id.reyclerview_message_list)).getAdapter().getItemCount());
        } finally {
            third.disconnect();
        }
    }

    private View shownRow(RecyclerView list, int position) {
        layout(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void aContactCardChosenInTheChatReachesTheOtherAccount() throws Exception {
        // Storage read permission is granted before the contact-share action is used.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatUI chat = open(bob + "@localhost", false);
        chat.findViewById(R.id.sendAttachment).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.contact_share).performClick();
        // The picker start is captured rather than run; the test answers it below with
        // receiveResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(pick.intent.toString() + pick.requestCode, in.nic.gimkerala.Activities.SelectContactShare.class.getName(), pick.intent.getComponent().getClassName());
        in.nic.gimkerala.gimpack.chat.GimContact dana = new in.nic.gimkerala.gimpack.chat.GimContact();
        dana.setName("Dana Kumar");
        dana.setMobileNo("+919800000001");
        dana.setEmail("dana@example.org");
        dana.setPhoto("");
        // The picker's result carries the chosen contact as Gson JSON under CONTACT_FOR_SHARE.
        Shadows.shadowOf(chat).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("CONTACT_FOR_SHARE", new com.google.gson.Gson().toJson(dana)));
        idle();
        // The picked contact is previewed in the compose area before it is sent.
        assertEquals("Dana Kumar", ((TextView) chat.findViewById(R.id.tvContactName)).getText().toString());
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the card", got);
        MessageWrapper card = new MessageWrapper(got.getBody());
        assertEquals(MessageWrapper.ContentType.MEDIA, card.getContentType());
        // The card goes out as a MEDIA body: no-wrap Base64 vCard text followed by ".vcf".
        // Stripping the suffix and decoding gives the vCard back.
        ezvcard.VCard vcard = ezvcard.Ezvcard.parse(new String(android.util.Base64.decode(
                card.getMessage().replace(".vcf", ""), android.util.Base64.NO_WRAP))).first();
        assertEquals("Dana Kumar", vcard.getFormattedName().getValue());
        assertEquals("+919800000001", vcard.getTelephoneNumbers().get(0).getText());
        // An empty photo in the contact must produce a vCard with no photo.
        assertTrue(vcard.getPhotos().isEmpty());
        // The stored row is typed VCF_SENT.
        assertEquals("VCF_SENT", new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId()).getMessageType());
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
        // The sent card's row must have no shown empty text view.
        assertEquals("the sent card shows no empty line", "[]", emptyLines(shownRow(list, 0)).toString());
    }

    /**
     * A MEDIA body with an empty description, the form used below for cards and gimojis from the
     * peer.
     */
    private static String media(String body) {
        MessageWrapper w = new MessageWrapper();
        w.setMessage(body);
        w.setContentType(MessageWrapper.ContentType.MEDIA);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        w.setMediaDescription("");
        return w.getWrappedMessageToSend();
    }

    /**
     * Writes a version 3.0 vCard with a name and phone number, adding an e-mail and a photo URL
     * only when given. It is encoded as no-wrap Base64 with ".vcf" appended and sent from the peer
     * as a MEDIA body, the same form the app sends.
     */
    private void peerSendsCard(String name, String phone, String email, String photo) throws Exception {
        ezvcard.VCard vcard = new ezvcard.VCard();
        vcard.setFormattedName(name);
        vcard.addTelephoneNumber(phone);
        if (email != null) {
            vcard.addEmail(email);
        }
        if (photo != null) {
            vcard.addPhoto(new ezvcard.property.Photo(photo, ezvcard.parameter.ImageType.JPEG));
        }
        String vcf = android.util.Base64.encodeToString(ezvcard.Ezvcard.write(vcard).version(ezvcard.VCardVersion.V3_0).go().getBytes(),
                android.util.Base64.NO_WRAP) + ".vcf";
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(media(vcf)).build());
    }

    @Test
    public void aContactCardFromTheOtherAccountShowsItsNameAndItsAddAndOpenWork() throws Exception {
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // The first card has an e-mail and the second does not, so the add action's two paths can
        // be told apart.
        peerSendsCard("Farah Khan", "+919800000003", "farah@example.org", null);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
        peerSendsCard("Esha Nair", "+919800000002", null, null);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 2));
        assertEquals("VCF_RECEIVED", ChatUI.getChatAdapter(chat).getMessage(1).getMessageType());
        List<String> texts = shownTexts(shownRow(list, 1));
        assertTrue(texts.toString(), texts.contains("Esha Nair"));
        assertTrue(texts.toString(), texts.contains("+919800000002"));
        View photo = shownRow(list, 1).findViewById(R.id.photo_view);
        // The photo view must be laid out square and non-empty even when the card has no photo.
        assertTrue(photo.getWidth() + "x" + photo.getHeight(), photo.getWidth() > 0 && photo.getHeight() == photo.getWidth());
        for (int position = 0; position < 2; position++) {
            // Both actions must show text on each card.
            for (int action : new int[] {R.id.txt_add_to_gims, R.id.txt_add_to_phone_book}) {
                View tap = shownRow(list, position).findViewById(action);
                assertTrue("the card's action can be tapped", tap.isShown() && ((TextView) tap).getText().length() > 0);
            }
        }
        // A card with an e-mail passes that address as EXTRA_EMAIL_ID to the add screen.
        shownRow(list, 0).findViewById(R.id.txt_add_to_gims).performClick();
        assertEquals("farah@example.org", Shadows.shadowOf(chat).getNextStartedActivity().getStringExtra("EXTRA_EMAIL_ID"));
        shownRow(list, 1).findViewById(R.id.txt_add_to_gims).performClick();
        Intent add = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(in.nic.gimkerala.Activities.AddContactActivity.class.getName(), add.getComponent().getClassName());
        // A card without an e-mail passes its phone number in the same extra.
        assertEquals("a card without an e-mail is added by its number", "+919800000002", add.getStringExtra("EXTRA_EMAIL_ID"));
        // Open writes the card to a file and starts ACTION_VIEW on it; the file is read back to
        // prove it holds this card.
        shownRow(list, 1).findViewById(R.id.txt_add_to_phone_book).performClick();
        Intent view = Shadows.shadowOf(chat).getNextStartedActivity();
        assertNotNull("Open hands the card to the platform", view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath())).contains("Esha Nair"));
        // The row that showed Farah's card, bound again to Esha's as a scrolled list does.
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(0);
        // Binding position 1 into the holder that showed position 0 checks that the e-mail field
        // is cleared rather than keeping the earlier card's value.
        ChatUI.getChatAdapter(chat).onBindViewHolder((app.core.MessageViewHolder) recycled, 1);
        assertEquals("", ((TextView) recycled.itemView.findViewById(R.id.email_text)).getText().toString());
    }

    @Test
    public void aContactCardPhotoIsFetchedWithTheSessionTokenOnlyFromTheApiHost() throws Exception {
        // A local HTTP server on a free port records the Authorization header for each path and
        // answers 404, since only the request headers matter.
        com.sun.net.httpserver.HttpServer photos = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        java.util.Map<String, String> tokens = new java.util.concurrent.ConcurrentHashMap<>();
        photos.createContext("/", exchange -> {
            // String.valueOf turns a missing header into "null", the value the other-host
            // assertion expects.
            tokens.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        photos.start();
        try {
            int port = photos.getAddress().getPort();
            // Pointing the profile-sync endpoint at this server makes it the API host for
            // UserSession.authHeadersFor.
            PreferenceStore.putString(ctx, "profile-sync", "http://127.0.0.1:" + port + "/profile-sync");
            PreferenceStore.putString(ctx, "JWT_ACCESS", "session-token");
            ChatUI chat = open(bob + "@localhost", false);
            RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
            peerSendsCard("Gita Rao", "+919800000004", null, "http://127.0.0.1:" + port + "/api-host.jpg");
            assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
            // The same server under a different host name; the host strings differ, so this fetch
            // must carry no token.
            peerSendsCard("Hari Das", "+919800000005", null, "http://localhost:" + port + "/other-host.jpg");
            assertTrue(await(() -> list.getAdapter().getItemCount() == 2));
            // Waits until the second row is bound and both photo requests have reached the server.
            assertTrue(await(() -> shownRow(list, 1) != null && tokens.size() == 2));
            assertEquals("Bearer session-token", tokens.get("/api-host.jpg"));
            assertEquals("no token to another host", "null", tokens.get("/other-host.jpg"));
        } finally {
            photos.stop(0);
        }
    }

    /**
     * Builds a JWT-shaped token "h.<claims>.s" whose middle part is URL-safe, unpadded Base64
     * JSON, which getFeatureFlags splits and decodes. The permission is Long.MAX_VALUE, which sets
     * every bit below the sign bit.
     */
    private void grantAllFeatures() {
        String claims = android.util.Base64.encodeToString("{\"permission\":\"9223372036854775807\"}".getBytes(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        PreferenceStore.putString(ctx, "JWT_ACCESS", "h." + claims + ".s");
    }

    @Test
    public void aTappedGimojiReachesTheOtherAccount() throws Exception {
        grantAllFeatures();
        ChatUI chat = open(bob + "@localhost", false);
        // With the flags granted the gimoji button is shown; the test without them expects it
        // hidden.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.button_gmoji).getVisibility());
        chat.findViewById(R.id.button_gmoji).performClick();
        RecyclerView picker = chat.findViewById(R.id.gmogirecyclerview);
        // The picker lists 4 gimojis.
        assertEquals("one entry per gimojis.json item", 4, picker.getAdapter().getItemCount());
        shownRow(picker, 0).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the gimoji", got);
        MessageWrapper gimoji = new MessageWrapper(got.getBody());
        assertEquals(MessageWrapper.ContentType.MEDIA, gimoji.getContentType());
        // The sent MEDIA body is the image URL ending in the gimojis_v2 path, captioned with the
        // gimoji's name and stored as GIMOJI_SENT.
        assertTrue(gimoji.getMessage(), gimoji.getMessage().endsWith("/resources/gimojis/gimojis_v2/g001.png"));
        assertEquals("its caption is the gimoji's name", "Thumbs up", gimoji.getMediaDescription());
        assertEquals("GIMOJI_SENT", new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId()).getMessageType());
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
        List<String> texts = shownTexts(shownRow(list, 0));
        assertTrue(texts.toString(), texts.contains("Thumbs up"));
    }

    @Test
    public void aGimojiFromTheOtherAccountShowsWithItsLabel() throws Exception {
        ChatUI chat = open(bob + "@localhost", false);
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        // An incoming MEDIA body whose URL lies in the gimoji path must be stored as
        // GIMOJI_RECEIVED and shown with its label.
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(media("http://127.0.0.1:8741/resources/gimojis/gimojis_v2/g004.png")).build());
        assertTrue(await(() -> list.getAdapter().getItemCount() == 1));
        assertEquals("GIMOJI_RECEIVED", ChatUI.getChatAdapter(chat).getMessage(0).getMessageType());
        List<String> texts = shownTexts(shownRow(list, 0));
        assertTrue(texts.toString(), texts.contains("Namaste"));
    }

    @Test
    public void theOtherClientsDeliveryReceiptMarksTheSentMessageDelivered() throws Exception {
        // The peer's client answers every receipt request automatically, so a delivery receipt
        // comes back for the app's message.
        org.jivesoftware.smackx.receipts.DeliveryReceiptManager.getInstanceFor(peer)
                .setAutoReceiptMode(org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode.always);
        ChatUI chat = open(bob + "@localhost", false);
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("did this arrive?");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull(got);
        assertTrue("the app asks for a receipt", org.jivesoftware.smackx.receipts.DeliveryReceiptRequest.from(got) != null);
        // The receipt must set the stored row's receiver ack to Y; the adapter's copy and the
        // row's ack icon follow.
        assertTrue("the row is marked delivered",
                await(() -> "Y".equals(new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId()).getReceiver_ackYN())));
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        assertTrue(await(() -> ChatUI.getChatAdapter(chat).getItemCount() == 1
                && "Y".equals(ChatUI.getChatAdapter(chat).getMessage(0).getReceiver_ackYN())));
        android.widget.ImageView ack = shownRow(list, 0).findViewById(R.id.img_ack);
        // getCreatedFromResId tells which drawable resource the ack icon was made from.
        assertEquals(R.drawable.ic_message_received, Shadows.shadowOf(ack.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anIncomingMessageThatAsksForAReceiptIsAcknowledged() throws Exception {
        open(bob + "@localhost", false);
        Message incoming = StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(text("tell me you got it")).build();
        // Asks the app for a receipt, which must carry the incoming stanza's id.
        org.jivesoftware.smackx.receipts.DeliveryReceiptRequest.addTo(incoming);
        peer.sendStanza(incoming);
        Message receipt = peerGets(m -> m.hasExtension(org.jivesoftware.smackx.receipts.DeliveryReceipt.ELEMENT,
                org.jivesoftware.smackx.receipts.DeliveryReceipt.NAMESPACE));
        assertNotNull("the app acknowledges delivery", receipt);
        assertEquals(incoming.getStanzaId(), org.jivesoftware.smackx.receipts.DeliveryReceipt.from(receipt).getId());
        assertTrue(await(() -> new MessageStore2(ctx).findMessageByStanzaId(incoming.getStanzaId()) != null));
    }

    @Test
    public void copyPutsTheSelectedMessageTextOnTheClipboard() throws Exception {
        // The stored body contains HTML markup; copy must put only the plain text on the
        // clipboard.
        stored(bob + "@localhost", bob + "@localhost", "<strong>room 42</strong> at noon", true);
        ChatUI chat = open(bob + "@localhost", false);
        longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
        chat.findViewById(R.id.copy).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42 at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Saves a contact from the JSON fields ContactManager reads, mostly empty, so screens show the
     * given name instead of the JID.
     */
    private void saveContact(String jid, String name) throws Exception {
        new ContactManager(ctx).saveContactJson(new org.json.JSONObject().put("jid", jid).put("name", name)
                .put("designation", "Clerk").put("email", "").put("puk_v2", "").put("e2ee", "v2").put("photo", "")
                .put("gender", "M").put("organization", "").put("mobile", "").put("app_type", "A")
                .put("account_status", "V").put("user_type", "").put("active", "Y"), true, false);
    }

    @Test
    public void aForwardedMessageReachesTheChosenChat() throws Exception {
        String carol = "carol" + UUID.randomUUID().toString().substring(0, 8);
        XmppRegistrar.fromSettings().ensureAccount(carol, "pw-c");
        XMPPTCPConnection third = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(carol, "pw-c").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        BlockingQueue<Message> carolInbox = new LinkedBlockingQueue<>();
        // The listener is attached before login, so nothing this account receives is missed.
        third.addAsyncStanzaListener(s -> carolInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
        third.connect().login();
        try {
            // Saved as a contact so the picker shows a name the row can be found by.
            saveContact(carol + "@localhost", "Carol Das");
            ChatClass theirs = stored(bob + "@localhost", bob + "@localhost", "pass this on", true);
            ChatUI chat = open(bob + "@localhost", false);
            longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
            chat.findViewById(R.id.forward).performClick();
            // Forward starts ShareActivity. The captured intent, with its forward extras, is used
            // to build the picker.
            Intent forward = Shadows.shadowOf(chat).getNextStartedActivity();
            assertEquals(in.nic.gimkerala.Activities.ShareActivity.class.getName(), forward.getComponent().getClassName());
            in.nic.gimkerala.Activities.ShareActivity share = Robolectric.buildActivity(
                    in.nic.gimkerala.Activities.ShareActivity.class, forward).setup().get();
            RecyclerView chats = share.findViewById(R.id.share_chat_list);
            assertTrue(await(() -> chats.getAdapter().getItemCount() > 0));
            layout(chats);
            View carolRow = null;
            // The row is found by its shown name rather than by position.
            for (int p = 0; p < chats.getChildCount(); p++) {
                if (shownTexts(chats.getChildAt(p)).contains("Carol Das")) {
                    carolRow = chats.getChildAt(p);
                }
            }
            assertNotNull(carolRow);
            carolRow.performClick();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Message got = null;
            // SendTask runs in the background and posts its result to the main looper, so each
            // round idles before polling the inbox.
            for (int n = 0; n < 50 && got == null; n++) {
                idle();
                got = carolInbox.poll(200, TimeUnit.MILLISECONDS);
            }
            assertNotNull("the chosen chat receives the forwarded message", got);
            assertEquals("pass this on", new MessageWrapper(got.getBody()).getMessage());
            // The forward goes out under a new stanza id, not the source's.
            assertTrue(!got.getStanzaId().equals(theirs.getStanzaId()));
            ChatClass copy = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
            assertEquals(carol + "@localhost", copy.getChatWithJid());
            // The TEXT_RECEIVED source becomes TEXT_SENT through sentType.
            assertEquals("TEXT_SENT", copy.getMessageType());
            assertEquals("the stored receipt id is the sent stanza's", got.getStanzaId(), copy.getDeliveryReceiptId());
        } finally {
            third.disconnect();
        }
    }

    private GroupReceiptActivity openInfo(ChatUI chat) throws InterruptedException {
        // An always-false condition with 3 rounds is a fixed pause, about 600 ms real and 900 ms
        // of looper clock, before selecting.
        await(() -> false, 3);
        longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.message_info).getVisibility());
        chat.findViewById(R.id.message_info).performClick();
        Intent info = Shadows.shadowOf(chat).getNextStartedActivity();
        // Skips started intents without a component until the explicit start of the receipt
        // screen.
        while (info.getComponent() == null) {
            info = Shadows.shadowOf(chat).getNextStartedActivity();
        }
        assertEquals(GroupReceiptActivity.class.getName(), info.getComponent().getClassName());
        GroupReceiptActivity activity = Robolectric.buildActivity(GroupReceiptActivity.class, info).setup().get();
        idle();
        return activity;
    }

    private static List<String> receiptRows(GroupReceiptActivity info, int listId) {
        // Lays out the given receipt list and returns all its texts.
        RecyclerView list = info.findViewById(listId);
        layout(list);
        return shownTexts(list);
    }

    @Test
    public void messageInfoShowsWhenTheMemberGotAndReadTheGroupMessage() throws Exception {
        String room = "room" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        app.joinRoom(room);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
        muc.join(Resourcepart.from(bob + "@localhost"));
        saveContact(bob + "@localhost", "Bob Menon");
        ChatUI chat = open(room, true);
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("minutes attached");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        Message got = peerGets(m -> m.getType() == Message.Type.groupchat && m.getBody() != null);
        assertNotNull(got);
        assertTrue(await(() -> ChatUI.getChatAdapter(chat).getItemCount() == 1));
        // A delivery receipt for the group message, sent to the app's full JID in the room, built
        // from its bare JID.
        Message delivered = StanzaBuilder.buildMessage().to(JidCreate.from(room + "/" + alice + "@localhost"))
                .ofType(Message.Type.chat).addExtension(new org.jivesoftware.smackx.receipts.DeliveryReceipt(got.getStanzaId())).build();
        // Taken before the send, so the shown time may match either this minute or the current
        // one, in case the minute rolls over.
        long before = System.currentTimeMillis();
        peer.sendStanza(delivered);
        MessageStore2 store = new MessageStore2(ctx);
        assertTrue(await(() -> !store.getReceiptContacts(room, got.getStanzaId(), false).isEmpty()));
        // The same format as the info screen shows, with two spaces between date and time.
        java.text.SimpleDateFormat shown = new java.text.SimpleDateFormat("dd-MM-yyyy  HH:mm", java.util.Locale.getDefault());
        java.util.function.Predicate<List<String>> bobAtReceiptTime = rows -> rows.contains("Bob Menon")
                && (rows.contains(shown.format(new java.util.Date(before))) || rows.contains(shown.format(new java.util.Date())));
        GroupReceiptActivity info = openInfo(chat);
        List<String> deliveredRows = receiptRows(info, R.id.delivered_list);
        assertTrue(deliveredRows.toString(), bobAtReceiptTime.test(deliveredRows));
        // The read section stays hidden until a read receipt arrives.
        assertEquals(View.GONE, info.findViewById(R.id.read_list_label).getVisibility());

        // The read receipt reuses the group message's stanza id and names the room as its thread;
        // ReadReceipt2.markRead adds the read marking.
        Message read = StanzaBuilder.buildMessage(got.getStanzaId()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setThread(room).build();
        ReadReceipt2.markRead(read);
        peer.sendStanza(read);
        assertTrue(await(() -> !store.getReceiptContacts(room, got.getStanzaId(), true).isEmpty()));
        info = openInfo(chat);
        List<String> readRows = receiptRows(info, R.id.read_list);
        assertTrue(readRows.toString(), bobAtReceiptTime.test(readRows));
        // Once read, the member leaves the delivered list and appears in the read list.
        assertEquals(0, ((RecyclerView) info.findViewById(R.id.delivered_list)).getAdapter().getItemCount());
    }

    @Test
    public void withoutTheGimojiFeatureThePickerIsNotOffered() {
        ChatUI chat = open(bob + "@localhost", false);
        // No access token is stored in this test, so getFeatureFlags returns 0 and the button
        // stays gone.
        assertEquals(View.GONE, chat.findViewById(R.id.button_gmoji).getVisibility());
    }

    @Test
    public void messageInfoIsOfferedOnlyForOwnGroupMessages() throws Exception {
        // A one-to-one message sent by the app can be selected but offers no message info.
        stored(alice + "@localhost", bob + "@localhost", "one to one", true);
        ChatUI chat = open(bob + "@localhost", false);
        longPress(chat.findViewById(R.id.reyclerview_message_list), 0);
        assertEquals(1, ChatUI.getSelectedMessages(chat).size());
        assertEquals(View.GONE, chat.findViewById(R.id.message_info).getVisibility());
    }
}
