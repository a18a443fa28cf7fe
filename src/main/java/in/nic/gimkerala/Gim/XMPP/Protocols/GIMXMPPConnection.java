/*
 * Owns the app's single XMPPTCPConnection behind a lazily created singleton. connect builds the
 * connection once from settings and stored credentials, and configure attaches receipt, message,
 * presence and connection listeners. On every authentication a single worker thread sends
 * presence, rejoins rooms and registers push. onMessage routes each incoming message in a fixed
 * order: call signal, read receipt, system message, then ordinary chat. Three pieces of state are
 * shared across threads: the volatile connection, the manualDisconnect flag that stops sends and
 * joins from reconnecting after logout, and the rooms set of lowercased room JIDs to rejoin.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols;

import android.content.Context;
import android.content.Intent;

import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.GimControlMessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Messages.IncomingMessageHandler;
import in.nic.gimkerala.R;
import in.nic.gimkerala.webrtc.CallReceiveActivity;
import in.nic.gimkerala.webrtc.SignallingClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AppLogger;
import app.core.ContactManager;
import app.core.E2eeHeaderExtension;
import app.core.E2eeMessageSender;
import app.core.FmtTwoExtension;
import app.core.GroupE2eeExtension;
import app.core.GroupKeyExtension;
import app.core.GroupMessageExtension;
import app.core.GroupSetupV2Extension;
import app.core.MessageStore;
import app.core.MessageStore2;
import app.core.NoneExtension;
import app.core.OtpExtension;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.PubKeyExtension;
import app.core.ReadReceipt2;
import app.core.UserSession;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.push_notifications.PushNotificationsManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.shim.packet.Header;
import org.jivesoftware.smackx.shim.packet.HeadersExtension;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The app's one XMPP connection (Smack over TCP). Host, port and domain come from the preferences
 * XMPP_HOST, XMPP_PORT and XMPP_DOMAIN when set, else from the resources xmpp_host, xmpp_port and
 * xmpp_domain; the account is the stored xmpp_jid / xmpp_password. Incoming chat and group
 * messages go to IncomingMessageHandler, messages from the system JID (R.string.system) to
 * MessageStore, receipts, presence and call signals to the broadcasts the screens listen for (a
 * call request, CREATE_ROOM, also opens CallReceiveActivity unless a call is on); an
 * end-to-end encrypted chat that shows its security notice also gets E2EE_INFO_MESSAGE.
 */
public class GIMXMPPConnection {

    /**
     * Every broadcast goes out with this permission and is limited to this app's package, so only
     * receivers that hold it get the events.
     */
    public static final String PERMISSION = "in.nic.gimkerala.GIMPERMISSION";
    /**
     * An incoming message with a "request" element in this namespace is treated as a read receipt.
     */
    public static final String READ_NAMESPACE = "urn:xmpp:read";
    public static final String STANZA_ID_EXTRA = "in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID";
    public static final String MESSAGE_TIME_EXTRA = "in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME";

    /**
     * Guarded by the class lock in getInstance and disconnectManually.
     */
    private static GIMXMPPConnection instance;

    private final Context context;
    private final IncomingMessageHandler incomingMessageHandler = new IncomingMessageHandler();
    /**
     * Lowercased room JIDs joined since the last logout. A concurrent set is used because joins
     * come both from callers and from the worker thread.
     */
    private final Set<String> rooms = ConcurrentHashMap.newKeySet();
    /**
     * One thread runs the post-login steps in order and keeps them off Smack's callback thread,
     * since joining rooms blocks on the network.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read without a lock by the send and join methods. It is null before the first connect and
     * after disconnectManually.
     */
    private volatile XMPPTCPConnection connection;
    /**
     * Set by disconnectManually and cleared by connect. While it is true, sendMessage drops
     * messages and joinIfNeeded does not reconnect.
     */
    private volatile boolean manualDisconnect;

    static {
        // Smack needs a Base64 implementation; this one is backed by java.util.Base64. Decoding
        // uses the MIME decoder, which tolerates line breaks inside the encoded text.
        Base64.setEncoder(new Base64.Encoder() {
            @Override
            public byte[] decode(String string) {
                return java.util.Base64.getMimeDecoder().decode(string);
            }

            @Override
            public String encodeToString(byte[] input) {
                return java.util.Base64.getEncoder().encodeToString(input);
            }

            @Override
            public String encodeToStringWithoutPadding(byte[] input) {
                return java.util.Base64.getEncoder().withoutPadding().encodeToString(input);
            }

            @Override
            public byte[] encode(byte[] input) {
                return java.util.Base64.getEncoder().encode(input);
            }
        });
        // These registrations run once, when the class loads and before any connection exists, so
        // incoming extensions with these element and namespace pairs are parsed by the app's
        // providers.
        ProviderManager.addExtensionProvider("fmtTwo", "urn:xmpp:fmtTwo", new FmtTwoExtension.Provider());
        ProviderManager.addExtensionProvider(GroupKeyExtension.NAME, GroupKeyExtension.NAME_SPACE, new GroupKeyExtension.Provider2());
        ProviderManager.addExtensionProvider("e2ee_g", "urn:xmpp:e2ee_g", new GroupMessageExtension.Provider());
        ProviderManager.addExtensionProvider("e2ee_gr", "urn:xmpp:e2ee_gr", new GroupE2eeExtension.ExtensionProvider());
        ProviderManager.addExtensionProvider("e2ee_gs", "urn:xmpp:e2ee_gs", new PubKeyExtension.E2eeGroupSharingProvider());
        ProviderManager.addExtensionProvider(NoneExtension.ELEMENT, NoneExtension.NAMESPACE, new NoneExtension.Provider());
        ProviderManager.addExtensionProvider(E2eeHeaderExtension.ELEMENT, E2eeHeaderExtension.NAMESPACE, new E2eeHeaderExtension.Provider());
        ProviderManager.addExtensionProvider(OtpExtension.ELEMENT, OtpExtension.NAMESPACE, new OtpExtension.Provider());
        ProviderManager.addExtensionProvider(GroupSetupV2Extension.ELEMENT, GroupSetupV2Extension.NAMESPACE, new GroupSetupV2Extension.Provider());
    }

    private GIMXMPPConnection(Context context) {
        // The application context is kept so that the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GIMXMPPConnection getInstance(Context context) {
        if (instance == null) {
            instance = new GIMXMPPConnection(context);
        }
        return instance;
    }

    /**
     * Logs out and closes the connection; it is not opened again until connect() is called, which
     * then builds it anew from the stored account (another user may have signed in meanwhile).
     */
    public static void disconnectManually() {
        GIMXMPPConnection current;
        // Only reading the instance needs the class lock; the network disconnect below runs
        // without holding it.
        synchronized (GIMXMPPConnection.class) {
            current = instance;
        }
        if (current == null) {
            return;
        }
        // The flag is set before the connection is cleared, so a sender that finds a null
        // connection also sees the flag and does not reconnect.
        current.manualDisconnect = true;
        XMPPTCPConnection c = current.connection;
        current.connection = null;
        if (c != null) {
            // Automatic reconnection is turned off first; otherwise ReconnectionManager could
            // reopen the connection just closed.
            ReconnectionManager.getInstanceFor(c).disableAutomaticReconnection();
            c.disconnect();
        }
        current.rooms.clear();
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", false, current.context);
    }

    /**
     * Returns the trimmed preference value. A missing or whitespace-only value falls back to the
     * resource string.
     */
    private String setting(String key, int resource) {
        String value = PreferenceStore.getString(context, key);
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        return context.getString(resource);
    }

    public String getDomain() {
        String jid = UserSession.getUserJid();
        if (jid.contains("@")) {
            return jid.substring(jid.indexOf('@') + 1);
        }
        return setting("XMPP_DOMAIN", R.string.xmpp_domain);
    }

    /**
     * Opens the connection and logs in with the stored account, unless it is already
     * authenticated. Broadcasts gimpack.uiauthenticated or gimpack.UI_NOT_AUTHENTICATED.
     */
    public synchronized void connect() {
        // Clearing the flag first lets later sends and joins reconnect again.
        manualDisconnect = false;
        XMPPTCPConnection c = connection;
        // An already authenticated connection returns without broadcasting anything.
        if (c != null && c.isConnected() && c.isAuthenticated()) {
            return;
        }
        String jid = UserSession.getUserJid();
        String password = PreferenceStore.getString(context, "xmpp_password");
        // Missing credentials are reported as not authenticated without touching the network.
        if (jid.isEmpty() || password == null || password.isEmpty()) {
            broadcastAuthenticated(false);
            return;
        }
        try {
            // The connection is built only when none exists; later calls reuse it with its
            // original host, port and account until disconnectManually clears it.
            if (c == null) {
                String user = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
                XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                        .setXmppDomain(getDomain())
                        .setHostAddress(InetAddress.getByName(setting("XMPP_HOST", R.string.xmpp_host)))
                        .setPort(Integer.parseInt(setting("XMPP_PORT", R.string.xmpp_port)))
                        .setUsernameAndPassword(user, password)
                        .setResource("gim")
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                        .setSendPresence(true)
                        .build();
                c = new XMPPTCPConnection(config);
                configure(c);
                // The field is assigned only after configure, so listeners are in place before the
                // first connect or login.
                connection = c;
            }
            // Each step is skipped when already done, so a retry after a failed login reuses the
            // open socket.
            if (!c.isConnected()) {
                c.connect();
            }
            if (!c.isAuthenticated()) {
                c.login();
            }
        } catch (Exception e) {
            AppLogger.log("XMPP connect failed: " + e.getMessage(), e);
            broadcastAuthenticated(false);
        }
    }

    private void configure(XMPPTCPConnection c) {
        ReconnectionManager.getInstanceFor(c).enableAutomaticReconnection();
        DeliveryReceiptManager receipts = DeliveryReceiptManager.getInstanceFor(c);
        // Every incoming delivery receipt request is answered automatically by Smack.
        receipts.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receipts.addReceiptReceivedListener((from, to, receiptId, receipt) -> onDeliveryReceipt(from, receiptId));
        // Subscription requests from anyone are accepted automatically.
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                // The MESSAGE filter guarantees the cast. Async listeners run on Smack's executor,
                // so handlers may do disk work here.
                onMessage((Message) stanza);
            }
        }, StanzaTypeFilter.MESSAGE);
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                onPresence((Presence) stanza);
            }
        }, StanzaTypeFilter.PRESENCE);
        c.addConnectionListener(new ConnectionListener() {
            @Override
            public void authenticated(XMPPConnection conn, boolean resumed) {
                PreferenceStore2.putBoolean("LOGGED_IN_EJ", true, context);
                broadcastAuthenticated(true);
                worker.execute(() -> {
                    sendPresence();
                    rejoinRooms();
                    registerPushNotifications();
                });
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                AppLogger.log("XMPP connection closed: " + e.getMessage(), e);
                broadcastAuthenticated(false);
            }
        });
    }

    private void broadcastAuthenticated(boolean authenticated) {
        Intent intent = new Intent(authenticated ? "in.nic.gimkerala.gimpack.uiauthenticated"
                : "in.nic.gimkerala.gimpack.UI_NOT_AUTHENTICATED");
        send(intent);
    }

    private void send(Intent intent) {
        // Setting the package keeps the implicit broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, PERMISSION);
    }

    /** The Smack connection, or null before the first connect(). */
    public XMPPConnection getXmppConnection() {
        return connection;
    }

    /**
     * Same as getXmppConnection: both return the current field, which may be null.
     */
    public XMPPConnection getConnection() {
        return connection;
    }

    public Roster getRoster() {
        XMPPTCPConnection c = connection;
        // Null when no connection exists, so callers must check for it.
        return c == null ? null : Roster.getInstanceFor(c);
    }

    public boolean addContact(String jid, String name) {
        Roster roster = getRoster();
        if (roster == null) {
            return false;
        }
        try {
            // A malformed JID or a connection that is not logged in throws here; the exception is
            // logged and the method returns false.
            roster.createItemAndRequestSubscription(JidCreate.bareFrom(jid), name, null);
            return true;
        } catch (Exception e) {
            AppLogger.log("Roster add failed for " + jid + ": " + e.getMessage(), e);
            return false;
        }
    }

    public void removeContact(String jid) {
        Roster roster = getRoster();
        if (roster == null) {
            return;
        }
        try {
            // A contact missing from the roster is still archived locally. The archive step is
            // skipped only if a roster call throws.
            RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jid));
            if (entry != null) {
                roster.removeEntry(entry);
            }
            new ContactManager(context).archiveContact(jid);
        } catch (Exception e) {
            AppLogger.log("Roster remove failed for " + jid + ": " + e.getMessage(), e);
        }
    }

    /** Sends a one-to-one message, end-to-end encrypted where E2eeMessageSender applies it. */
    public void sendEncryptedMessage(Message message) {
        // out starts as the plain message, so if encryptOutgoing throws, the original is sent
        // unencrypted. A null result instead drops the message.
        Message out = message;
        try {
            Message encrypted = E2eeMessageSender.encryptOutgoing(message);
            if (encrypted == null) {
                AppLogger.log("E2EE:- encryption failed, message not sent", null);
                return;
            }
            out = encrypted;
        } catch (Exception e) {
            AppLogger.log("E2EE:- encryption failed, sending as is: " + e.getMessage(), e);
        }
        sendMessage(out);
    }

    /** Sends a message as it is (type chat unless set); the server stamps the sender. */
    public void sendMessage(Message message) {
        XMPPTCPConnection c = connection;
        try {
            // When there is no session and the user has not logged out, connect runs synchronously
            // here. If it fails, c stays null and the send throws, is logged, and the message is
            // lost.
            if (c == null || !c.isAuthenticated()) {
                if (manualDisconnect) {
                    AppLogger.log("XMPP send after logout dropped: " + message.getStanzaId(), null);
                    return;
                }
                connect();
                c = connection;
            }
            // Only type normal becomes chat; other types such as error or groupchat pass through
            // unchanged.
            if (message.getType() == Message.Type.normal) {
                message.setType(Message.Type.chat);
            }
            message.setFrom((Jid) null);
            c.sendStanza(message);
        } catch (Exception e) {
            AppLogger.log("XMPP send failed: " + e.getMessage(), e);
        }
    }

    /** Sends a message to a MUC room, joining the room first when needed. */
    public void sendGroupMessage(String roomJid, Message message) {
        try {
            MultiUserChat muc = joinIfNeeded(roomJid);
            if (muc == null) {
                return;
            }
            // The recipient is always overwritten with the room's JID, whatever the caller set.
            message.setTo(muc.getRoom());
            message.setFrom((Jid) null);
            message.setType(Message.Type.groupchat);
            muc.sendMessage(message);
        } catch (Exception e) {
            AppLogger.log("XMPP group send failed: " + e.getMessage(), e);
        }
    }

    /**
     * Tells the author of a message that it was read: a message to the author whose stanza id is
     * the read message's id, with a urn:xmpp:read element; for a group message the thread is the
     * group's JID.
     */
    public void sendReadReceipt(String chatWithJid, String authorJid, String stanzaId) {
        try {
            // A receipt without an author or stanza id is skipped silently.
            if (authorJid == null || stanzaId == null) {
                return;
            }
            // The receipt reuses the read message's stanza id, which is how the other side's
            // onReadReceipt finds the row to mark.
            MessageBuilder builder = StanzaBuilder.buildMessage(stanzaId)
                    .to(JidCreate.bareFrom(authorJid))
                    .ofType(Message.Type.chat);
            if (chatWithJid != null && !chatWithJid.equalsIgnoreCase(authorJid)) {
                builder.setThread(chatWithJid);
            }
            Message receipt = builder.build();
            ReadReceipt2.markRead(receipt);
            sendMessage(receipt);
        } catch (Exception e) {
            AppLogger.log("Read receipt failed: " + e.getMessage(), e);
        }
    }

    /** Announces availability with the status the user chose (pref STATUS_MESSAGE). */
    public void sendPresence() {
        XMPPTCPConnection c = connection;
        if (c == null || !c.isAuthenticated()) {
            return;
        }
        try {
            // A stored value that is null or empty falls back to "Available".
            String status = PreferenceStore2.getString("STATUS_MESSAGE", "Available", context);
            Presence presence = StanzaBuilder.buildPresence()
                    .ofType(Presence.Type.available)
                    .setStatus(status == null || status.isEmpty() ? "Available" : status)
                    .build();
            c.sendStanza(presence);
        } catch (Exception e) {
            AppLogger.log("Presence failed: " + e.getMessage(), e);
        }
    }

    /** Enables XEP-0357 push to the domain's push service with the stored FCM token, if offered. */
    public void registerPushNotifications() {
        XMPPTCPConnection c = connection;
        String token = PreferenceStore.getString(context, "FCMTOKEN");
        // Without a stored token, registration is skipped with no log entry.
        if (c == null || !c.isAuthenticated() || token == null || token.isEmpty()) {
            return;
        }
        try {
            PushNotificationsManager push = PushNotificationsManager.getInstanceFor(c);
            if (push.isSupported()) {
                // The push service is assumed to be at "push." plus the domain, for example
                // "push.example.org".
                push.enable(JidCreate.from("push." + getDomain()), token);
            }
        } catch (Exception e) {
            AppLogger.log("Push registration failed: " + e.getMessage(), e);
        }
    }

    public void joinRoom(String roomJid) {
        try {
            joinIfNeeded(roomJid);
        } catch (Exception e) {
            AppLogger.log("Join failed for " + roomJid + ": " + e.getMessage(), e);
        }
    }

    public void leaveRoom(String roomJid) {
        // The room is removed from the set first, so it is not rejoined at the next login even if
        // leaving fails or the app is offline. It is lowercased to match joinIfNeeded.
        rooms.remove(roomJid.toLowerCase());
        XMPPTCPConnection c = connection;
        if (c == null || !c.isAuthenticated()) {
            return;
        }
        try {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
            if (muc.isJoined()) {
                muc.leave();
            }
        } catch (Exception e) {
            AppLogger.log("Leave failed for " + roomJid + ": " + e.getMessage(), e);
        }
    }

    private MultiUserChat joinIfNeeded(String roomJid) throws Exception {
        XMPPTCPConnection c = connection;
        // Reconnects only when the user has not logged out. It returns null if there is still no
        // session afterwards.
        if ((c == null || !c.isAuthenticated()) && !manualDisconnect) {
            connect();
            c = connection;
        }
        if (c == null || !c.isAuthenticated()) {
            return null;
        }
        // The room is recorded before the join is tried, so rejoinRooms retries it even if the
        // join below throws.
        rooms.add(roomJid.toLowerCase());
        EntityBareJid room = JidCreate.entityBareFrom(roomJid);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(room);
        if (!muc.isJoined()) {
            // A stored time above zero is passed to Date as milliseconds, so history since that
            // moment is requested; 0 asks for no history.
            long since = PreferenceStore2.getLong("LAST_INCOMING_MESSAGE", 0, context);
            // The nickname is the user's full JID string, not just the localpart.
            MucEnterConfiguration.Builder enter = muc.getEnterConfigurationBuilder(Resourcepart.from(UserSession.getUserJid()));
            if (since > 0) {
                enter.requestHistorySince(new Date(since));
            } else {
                enter.requestNoHistory();
            }
            // Smack returns a handle only when the join created the room. makeInstant accepts the
            // default configuration so that the new room opens at once.
            MultiUserChat.MucCreateConfigFormHandle created = muc.createOrJoin(enter.build());
            if (created != null) {
                created.makeInstant();
            }
        }
        return muc;
    }

    private void rejoinRooms() {
        // The set is copied before active groups are added. Duplicates do no harm because
        // joinIfNeeded skips rooms already joined.
        List<String> all = new ArrayList<>(rooms);
        try {
            ContactManager contacts = new ContactManager(context);
            for (String group : contacts.getActiveGroupIds()) {
                if (group != null && group.contains("@")) {
                    all.add(group.toLowerCase());
                }
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        for (String room : all) {
            joinRoom(room);
        }
    }

    /**
     * Sends a call signal: the headers (type, room, ...) as SHIM headers, the payload as body.
     */
    public void sendCallSignal(String to, Map<String, String> headers, String body) {
        try {
            List<Header> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Null header values are sent as empty strings.
                list.add(new Header(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
            }
            Message message = StanzaBuilder.buildMessage()
                    .to(JidCreate.from(to.contains("/") ? to.substring(0, to.indexOf('/')) : to))
                    .ofType(Message.Type.chat)
                    .setBody(body == null ? "" : body)
                    .addExtension(new HeadersExtension(list))
                    .build();
            sendMessage(message);
        } catch (Exception e) {
            AppLogger.log("Call signal failed: " + e.getMessage(), e);
        }
    }

    private static String bare(Jid jid) {
        // A null JID becomes "", which no comparison below matches.
        return jid == null ? "" : jid.asBareJid().toString();
    }

    private void onMessage(Message message) {
        try {
            String from = bare(message.getFrom());
            // Order matters: a message with SHIM headers is always a call signal, even from the
            // system JID, and never reaches the chat handler.
            if (message.hasExtension(HeadersExtension.ELEMENT, HeadersExtension.NAMESPACE)) {
                onCallSignal(message, from);
                return;
            }
            if (message.hasExtension("request", READ_NAMESPACE)) {
                onReadReceipt(message, from);
                return;
            }
            // Messages from a JID with only a domain, such as the server itself, are treated as
            // system messages too.
            if (from.equalsIgnoreCase(context.getString(R.string.system)) || (message.getFrom() != null && message.getFrom().isDomainBareJid())) {
                onSystemMessage(message, from);
                return;
            }
            // Messages without a body are ignored unless they are errors.
            if (message.getBody() == null && message.getType() != Message.Type.error) {
                return;
            }
            // A groupchat message from the room's bare JID, with no member resource, comes from
            // the room itself and is dropped.
            if (message.getType() == Message.Type.groupchat && message.getFrom() != null
                    && message.getFrom().hasNoResource()) {
                return;
            }
            // The flag is read before the message is handed to the handler.
            boolean encrypted = message.hasExtension(E2eeHeaderExtension.ELEMENT, E2eeHeaderExtension.NAMESPACE);
            incomingMessageHandler.processStanza(message);
            if (encrypted && message.getType() != Message.Type.groupchat) {
                // The notice row id is the MD5 hex of the sender's bare JID. The broadcast is sent
                // only when such a row exists.
                String notice = E2eeMessageSender.md5Hex(from);
                if (new MessageStore2(context).findMessageByStanzaId(notice) != null) {
                    Intent intent = new Intent("in.nic.gimkerala.E2EE_INFO_MESSAGE");
                    intent.putExtra("b_from", from);
                    intent.putExtra(STANZA_ID_EXTRA, notice);
                    send(intent);
                }
            }
        } catch (Exception e) {
            AppLogger.log("Incoming message failed: " + e.getMessage(), e);
        }
    }

    /**
     * A message from the system JID: with a subject it is a queued command (subject WEB_LOGIN: a
     * web sign-in), without one an alert or command in the control wrapper format.
     */
    private void onSystemMessage(Message message, String from) {
        String body = message.getBody();
        if (body == null) {
            return;
        }
        String subject = message.getSubject();
        // A message without an id gets "S_" plus nanoTime, for example "S_123456789".
        String stanzaId = message.getStanzaId() != null ? message.getStanzaId() : "S_" + System.nanoTime();
        ChatClass row = new ChatClass();
        row.setStanzaId(stanzaId);
        row.setMessage(body);
        row.setAuthorUserName(from);
        row.setChatWithUserName(from);
        row.setInsert_time(System.currentTimeMillis());
        row.setSend(false);
        // A web sign-in request is only broadcast; nothing is stored.
        if ("WEB_LOGIN".equals(subject)) {
            Intent intent = new Intent("in.nic.gimkerala.NEW_WEB_LOGIN");
            intent.putExtra("b_from", from);
            intent.putExtra("b_body", body);
            send(intent);
            return;
        }
        MessageStore store = new MessageStore(context);
        // Any other subject is queued as a pending command with type "C", and the broadcast
        // carries no extras.
        if (subject != null && !subject.isEmpty()) {
            row.setSubject(subject);
            row.setMessageType("C");
            store.insertPendingMessage(row);
            send(new Intent("in.nic.gimkerala.NEW_SYSTEM_MESSAGE_V2"));
            return;
        }
        GimControlMessageWrapper control = new GimControlMessageWrapper(body);
        // Without a subject, the body's content type decides the row type: "C" for a command, "A"
        // for anything else.
        row.setMessageType(control.getContentType() == GimControlMessageWrapper.ContentType.COMMAND ? "C" : "A");
        store.saveMessage(row);
        Intent intent = new Intent("in.nic.gimkerala.NEW_SYSTEM_MESSAGE");
        intent.putExtra("b_from", from);
        intent.putExtra(STANZA_ID_EXTRA, stanzaId);
        intent.putExtra("b_body", body);
        // b_subject carries the recipient's bare JID, not the message subject.
        intent.putExtra("b_subject", message.getTo() == null ? "" : bare(message.getTo()));
        send(intent);
    }

    private void onReadReceipt(Message message, String from) {
        String stanzaId = message.getStanzaId();
        // A thread marks a group receipt, so the group is the chat; otherwise the chat is the
        // sender.
        String chatWith = message.getThread() != null ? message.getThread() : from;
        MessageStore2 store = new MessageStore2(context);
        int count = store.markReadByReceipt(chatWith, from, stanzaId);
        Intent intent = new Intent("in.nic.gimkerala.gimpack.REFRESH_READ");
        intent.putExtra("b_from", chatWith);
        intent.putExtra(STANZA_ID_EXTRA, stanzaId);
        intent.putExtra("b_body", count);
        // b_body carries the number of rows marked read as an int.
        send(intent);
    }

    private void onDeliveryReceipt(Jid from, String receiptId) {
        try {
            String fromJid = bare(from);
            // For a group message the receipt comes from the room with the member's nickname as
            // resource, and that nickname is passed on.
            String member = from != null && from.hasResource() ? from.getResourceOrEmpty().toString() : "";
            MessageStore2 store = new MessageStore2(context);
            ChatClass row = store.markDelivered(receiptId, fromJid, member);
            boolean group = row != null && row.isGroup();
            Intent intent = new Intent(group ? "in.nic.gimkerala.gimpack.REFRESH_UI_GROUP"
                    : "in.nic.gimkerala.gimpack.REFRESH_UI");
            // A group row refreshes the group's screen; anything else refreshes the chat with the
            // sender.
            intent.putExtra("b_from", group ? row.getGroup() : fromJid);
            intent.putExtra(STANZA_ID_EXTRA, receiptId);
            send(intent);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    private void onCallSignal(Message message, String from) throws Exception {
        HeadersExtension headers = HeadersExtension.from(message);
        Intent intent = new Intent("in.nic.gimkerala.CALL_SIGNAL");
        intent.putExtra("b_from", from);
        intent.putExtra("b_body", message.getBody() == null ? "" : message.getBody());
        intent.putExtra(MESSAGE_TIME_EXTRA, System.currentTimeMillis());
        for (Header header : headers.getHeaders()) {
            // The known header names map to fixed extra keys; "meetingid" goes to
            // "b_call_meeingid". Any other name is stored under "b_call_" plus the name.
            switch (header.getName()) {
                case "type":
                    intent.putExtra("b_call_signal_type", header.getValue());
                    break;
                case "room":
                    intent.putExtra("b_call_room", header.getValue());
                    break;
                case "meetingid":
                    intent.putExtra("b_call_meeingid", header.getValue());
                    break;
                case "password":
                    intent.putExtra("b_call_password", header.getValue());
                    break;
                case "version":
                    intent.putExtra("b_call_version", header.getValue());
                    break;
                case "attributes":
                    intent.putExtra("b_call_attributes", header.getValue());
                    break;
                default:
                    intent.putExtra("b_call_" + header.getName(), header.getValue());
            }
        }
        send(intent);
        // The ringing screen opens only for CREATE_ROOM, and only when no call is active; every
        // signal, including this one, was already broadcast above.
        if ("CREATE_ROOM".equals(intent.getStringExtra("b_call_signal_type"))
                && (SignallingClient.instance == null || !SignallingClient.instance.callActive)) {
            // The attributes JSON holds every header except type, keyed by the header name.
            JSONObject attributes = new JSONObject();
            for (Header header : headers.getHeaders()) {
                if (!header.getName().equals("type")) {
                    attributes.put(header.getName(), header.getValue());
                }
            }
            // putExtras copies all the signal extras into the activity intent, and the lines after
            // it override b_call_attributes.
            Intent ring = new Intent(context, CallReceiveActivity.class).putExtras(intent);
            ring.putExtra("b_call_attributes", attributes.toString());
            // Video is chosen only when the signal carried a header named b_call_type_video with
            // value "Y" or "y".
            ring.putExtra("b_call_type_video", "Y".equalsIgnoreCase(attributes.optString("b_call_type_video")));
            ring.putExtra("b_call_initiator", false);
            ring.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(ring);
        }
    }

    private void onPresence(Presence presence) {
        try {
            // Only available presences count; unavailable and subscription presences are ignored.
            if (presence.getFrom() == null || presence.getType() != Presence.Type.available) {
                return;
            }
            String from = bare(presence.getFrom());
            // Presences from conference rooms and the user's own presence are skipped.
            if (from.contains("@conference.") || from.equalsIgnoreCase(UserSession.getUserJid())) {
                return;
            }
            String status = presence.getStatus() == null ? "Available" : presence.getStatus();
            ContactManager contacts = new ContactManager(context);
            contacts.setStatusMessage(from.split("@")[0], status);
            contacts.setStatusMessageTime(from.split("@")[0], System.currentTimeMillis());
            Intent intent = new Intent("in.nic.gimkerala.CONTACT_PRESENCE_CHANGED_" + from.split("@")[0]);
            intent.putExtra("STATUS_MESSAGE", status);
            send(intent);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }
}
