/*
 * Signs the app in as one freshly registered account and a plain Smack connection in as another,
 * then checks traffic both ways. One-to-one and room messages the app sends must reach the other
 * side, and messages sent to the app must show up in MessageStore2. Setup registers both accounts
 * and stores the app's credentials in PreferenceStore before the GIMXMPPConnection singleton
 * connects; only then does the peer log in. The app stores incoming messages asynchronously, so
 * checks go through await, which keeps idling the main looper until the store shows the expected
 * rows.
 */
package in.nic.gimkerala.Gim.XMPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.ReadReceipt2;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.net.InetAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubs.backend.XmppRegistrar;

/** The app's XMPP connection against the local prosody (stubs/prosody): messages out and back into the store. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * A random eight-character suffix gives each test run its own account names, so accounts left
     * on the server by earlier runs never clash.
     */
    private final String alice = "alice" + UUID.randomUUID().toString().substring(0, 8);
    private final String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
    private Context ctx;
    private GIMXMPPConnection app;
    private XMPPTCPConnection peer;
    /**
     * Every message stanza the peer receives lands here, including ones without a body, so readers
     * skip bodyless entries.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();

    @Before
    public void signIn() throws Exception {
        // Creating the accounts comes first, because both the app and the peer log in to them
        // right after.
        XmppRegistrar registrar = XmppRegistrar.fromSettings();
        registrar.ensureAccount(alice, "pw-a");
        registrar.ensureAccount(bob, "pw-b");
        ctx = RuntimeEnvironment.getApplication();
        // The app's credentials go into PreferenceStore before getInstance and connect, so the
        // connection signs in as this run's alice account.
        PreferenceStore.putString(ctx, "xmpp_jid", alice + "@localhost");
        PreferenceStore.putString(ctx, "xmpp_password", "pw-a");
        PreferenceStore.putString(ctx, "BACKUP_KEY", "0123456789abcdef0123456789abcdef");
        app = GIMXMPPConnection.getInstance(ctx);
        app.connect();
        // Setup fails at once if the app's connection is missing or not authenticated, rather than
        // letting every test time out later.
        assertTrue(app.getXmppConnection() != null && app.getXmppConnection().isAuthenticated());
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(bob, "pw-b").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        // The listener is added only after login, so anything delivered to bob before this line is
        // not queued.
        peer.addAsyncStanzaListener(s -> peerInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
    }

    @After
    public void signOut() {
        // The peer is closed before the app's connection, whose static disconnectManually call
        // tears down the shared singleton.
        peer.disconnect();
        GIMXMPPConnection.disconnectManually();
    }

    /**
     * Wraps plain text the way the app wraps an original text message, so messages injected by the
     * peer look like ones the app itself sends.
     */
    private static String text(String body) {
        MessageWrapper w = new MessageWrapper();
        w.setMessage(body);
        w.setContentType(MessageWrapper.ContentType.TEXT);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        return w.getWrappedMessageToSend();
    }

    /**
     * Polls probe up to 50 more times, idling the main looper and sleeping 200 ms each round, so
     * work posted to the main thread can run. That is about ten seconds at most. The last value is
     * returned even when done never held, and the caller's assertion reports the failure.
     */
    private static <T> T await(Supplier<T> probe, java.util.function.Predicate<T> done) throws InterruptedException {
        T value = probe.get();
        for (int i = 0; i < 50 && !done.test(value); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            value = probe.get();
        }
        return value;
    }

    @Test
    public void oneToOneMessagesGoOutAndComeBackIntoTheStore() throws Exception {
        Message out = new Message(bob + "@localhost", "hello bob");
        // A fresh stanza id per message keeps ids distinct across sends and runs.
        out.setStanzaId("P" + UUID.randomUUID());
        app.sendEncryptedMessage(out);
        Message got = peerInbox.poll(10, TimeUnit.SECONDS);
        // Stanzas without a body are passed over until a real message arrives or a ten-second poll
        // yields null.
        while (got != null && got.getBody() == null) {
            got = peerInbox.poll(10, TimeUnit.SECONDS);
        }
        assertNotNull("the other account receives the app's message", got);

        // The reply is a chat-type message whose body is wrapped like the app's own messages,
        // addressed to alice's bare jid.
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(text("hi alice")).build());
        // Reads the stored conversation with bob until it is non-empty, polling because incoming
        // storage runs asynchronously.
        List<ChatClass> stored = await(() -> new MessageStore2(ctx).loadMessages(bob + "@localhost", 50, 0, -1), l -> !l.isEmpty());
        assertFalse("the reply is stored through IncomingMessageHandler", stored.isEmpty());
        // contains rather than equals, since the stored message text may hold the wrapper around
        // the body.
        assertTrue(stored.get(0).getMessage().contains("hi alice"));
    }

    @Test
    public void groupMessagesGoOutAndComeBackIntoTheStore() throws Exception {
        // A random room name keeps each run in a new room on the conference service.
        String room = "room" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        app.joinRoom(room);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
        BlockingQueue<Message> roomInbox = new LinkedBlockingQueue<>();
        // The listener is attached before joining, so the app's message cannot arrive before
        // anyone listens.
        muc.addMessageListener(roomInbox::add);
        // bob joins under a nickname equal to his full bare jid.
        muc.join(Resourcepart.from(bob + "@localhost"));
        Message out = new Message();
        out.setStanzaId("G" + UUID.randomUUID());
        out.setBody(text("hello group"));
        app.sendGroupMessage(room, out);
        Message got = roomInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("the room's other member receives the app's group message", got);
        muc.sendMessage(StanzaBuilder.buildMessage("G" + UUID.randomUUID()).to(JidCreate.from(room))
                .ofType(Message.Type.groupchat).setBody(text("hi group")).build());
        // The stored rows for the room are keyed by the room's address, not by the sender.
        List<ChatClass> stored = await(() -> new MessageStore2(ctx).loadMessages(room, 50, 0, -1), l -> !l.isEmpty());
        assertFalse(stored.isEmpty());
    }

    @Test
    public void groupMessageOfAMemberWhoseNameStartsWithMineIsNotStoredAsMine() throws Exception {
        // The member's account name is alice's plus a suffix, so its jid and nickname begin with
        // the same characters as alice's own.
        String other = alice + ".2"; // the back end hands out such suffixed names
        XmppRegistrar.fromSettings().ensureAccount(other, "pw-o");
        XMPPTCPConnection member = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(other, "pw-o").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        member.connect().login();
        String room = "room" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        app.joinRoom(room);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(member).getMultiUserChat(JidCreate.entityBareFrom(room));
        // The nickname is the member's full jid, which begins with alice's name, so a plain prefix
        // match on the sender would mistake the message for alice's.
        muc.join(Resourcepart.from(other + "@localhost"));
        muc.sendMessage(StanzaBuilder.buildMessage("G" + UUID.randomUUID()).to(JidCreate.from(room))
                .ofType(Message.Type.groupchat).setBody(text("hi from the other alice")).build());
        List<ChatClass> stored = await(() -> new MessageStore2(ctx).loadMessages(room, 50, 0, -1), l -> !l.isEmpty());
        member.disconnect();
        assertFalse(stored.isEmpty());
        // isSend false means the stored row is filed as received, not as one alice sent.
        assertFalse("the other member's message is not shown as mine", stored.get(0).isSend());
    }

    @Test
    public void readReceiptMarksTheSentMessageRead() throws Exception {
        String id = "P" + UUID.randomUUID();
        // The sent message is written straight into the store, not sent over XMPP, so only the
        // incoming receipt can change its read state.
        ChatClass mine = new ChatClass();
        mine.setStanzaId(id);
        mine.setChatWithUserName(bob + "@localhost");
        mine.setAuthorUserName(alice + "@localhost");
        mine.setMessage(text("read me"));
        mine.setMessageType("TEXT_SENT");
        mine.setInsert_time(System.currentTimeMillis());
        new MessageStore2(ctx).insertChat(mine);
        // The receipt reuses the stored message's stanza id; that id is how the app must find the
        // row to mark.
        Message receipt = StanzaBuilder.buildMessage(id).to(JidCreate.bareFrom(alice + "@localhost")).ofType(Message.Type.chat).build();
        receipt.addExtension(new ReadReceipt2());
        peer.sendStanza(receipt);
        // Polls the row until its receiver read flag reads "Y"; the final assertion fails if it
        // never does within the await window.
        String read = await(() -> new MessageStore2(ctx).findMessageByStanzaId(id).getReceiver_readYN(), "Y"::equals);
        assertEquals("Y", read);
    }
}
