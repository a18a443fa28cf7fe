package stubs.backend;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in support (back-end replacement): creates accounts on the local XMPP server by in-band
 * registration (XEP-0077) and checks passwords with SASL PLAIN, over a plain client connection.
 * (Smack's own AccountManager cannot run in this build: no Smack XML parser implementation is
 * served.)
 */
public final class XmppRegistrar {
    private final String host;
    private final int port;
    private final String domain;

    public XmppRegistrar(String host, int port, String domain) {
        this.host = host;
        this.port = port;
        this.domain = domain;
    }

    public static XmppRegistrar fromSettings() {
        return new XmppRegistrar(BackendSettings.get("xmpp.host", "127.0.0.1"),
                BackendSettings.getInt("xmpp.port", 5222), BackendSettings.get("xmpp.domain", "localhost"));
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Registers localpart with password; an account that exists already counts when the password
     * logs in. Throws IOException when the server refuses or cannot be reached.
     */
    public void ensureAccount(String localpart, String password) throws IOException {
        String reply = exchange("<iq type='set' id='reg1'><query xmlns='jabber:iq:register'><username>" + escape(localpart)
                + "</username><password>" + escape(password) + "</password></query></iq>", IQ_END);
        if (reply.contains("type='result'") || reply.contains("type=\"result\"")) {
            return;
        }
        if (reply.contains("conflict") && canLogin(localpart, password)) {
            return;
        }
        throw new IOException("XMPP registration of " + localpart + " refused: " + reply);
    }

    public boolean canLogin(String localpart, String password) throws IOException {
        String plain = "\0" + localpart + "\0" + password;
        String reply = exchange("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>", "</success>", "<success", "</failure>");
        return reply.contains("<success");
    }

    /** Removes the account (XEP-0077 cancellation), logged in as it. */
    public boolean removeAccount(String localpart, String password) throws IOException {
        try (Socket socket = open()) {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            if (!signIn(in, out, localpart, password)) {
                return false;
            }
            send(out, "<iq type='set' id='unreg1'><query xmlns='jabber:iq:register'><remove/></query></iq>");
            String reply = readUntil(in, IQ_END, "</stream:stream>");
            return !reply.contains("type='error'") && !reply.contains("type=\"error\"");
        }
    }

    /**
     * Logs in as localpart and sends one message (type chat) to a bare JID; the server keeps it
     * offline when the addressee is not connected.
     */
    public void sendMessage(String localpart, String password, String to, String subject, String body) throws IOException {
        try (Socket socket = open()) {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            if (!signIn(in, out, localpart, password)) {
                throw new IOException("XMPP login of " + localpart + " refused");
            }
            String id = "m" + System.nanoTime();
            send(out, "<message type='chat' id='" + id + "' to='" + escape(to) + "'>"
                    + (subject == null ? "" : "<subject>" + escape(subject) + "</subject>")
                    + "<body>" + escape(body) + "</body></message>");
            send(out, "<iq type='get' id='ping1'><ping xmlns='urn:xmpp:ping'/></iq>");
            readUntil(in, IQ_END);
            send(out, "</stream:stream>");
        }
    }

    /**
     * Logs in as the owner and creates a MUC room (XEP-0045): enters it, configures it (the server's
     * defaults: persistent; members-only as asked), makes the given JIDs members, and leaves;
     * the room stays on the server. A room that exists already is only given the members.
     */
    public void createRoom(String ownerLocalpart, String ownerPassword, String roomJid, Iterable<String> memberJids, boolean membersOnly) throws IOException {
        try (Socket socket = open()) {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            if (!signIn(in, out, ownerLocalpart, ownerPassword)) {
                throw new IOException("XMPP login of " + ownerLocalpart + " refused");
            }
            String nick = escape(roomJid) + "/backend-" + Long.toHexString(System.nanoTime());
            send(out, "<presence to='" + nick + "'><x xmlns='http://jabber.org/protocol/muc'><history maxstanzas='0'/></x></presence>");
            String entered = readUntil(in, "code='110'", "code=\"110\"", "type='error'", "type=\"error\"");
            if (!entered.contains("110")) {
                throw new IOException("MUC room " + roomJid + " refused: " + entered);
            }
            if (entered.contains("'201'") || entered.contains("\"201\"")) {
                send(out, "<iq type='set' id='cfg1' to='" + escape(roomJid) + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
                        + "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
                        + "<field var='muc#roomconfig_membersonly'><value>" + (membersOnly ? 1 : 0) + "</value></field></x></query></iq>");
                readUntil(in, IQ_END);
            }
            StringBuilder items = new StringBuilder();
            for (String member : memberJids) {
                items.append("<item affiliation='member' jid='").append(escape(member)).append("'/>");
            }
            if (items.length() > 0) {
                send(out, "<iq type='set' id='aff1' to='" + escape(roomJid) + "'><query xmlns='http://jabber.org/protocol/muc#admin'>"
                        + items + "</query></iq>");
                readUntil(in, IQ_END);
            }
            send(out, "<presence type='unavailable' to='" + nick + "'/>");
            send(out, "</stream:stream>");
        }
    }

    /**
     * Logged in as an owner of the room, sets affiliations (XEP-0045 muc#admin): JID to owner, admin,
     * member or none. In a members-only room, "none" also removes the person from the room.
     */
    public void setAffiliations(String ownerLocalpart, String ownerPassword, String roomJid, java.util.Map<String, String> affiliations) throws IOException {
        String[] payloads = new String[affiliations.size()];
        int i = 0;
        for (java.util.Map.Entry<String, String> e : affiliations.entrySet()) {
            payloads[i++] = "<query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='" + escape(e.getValue())
                    + "' jid='" + escape(e.getKey()) + "'/></query>";
        }
        ownerIq(ownerLocalpart, ownerPassword, roomJid, payloads);
    }

    /** Logged in as the room's owner, destroys the room (XEP-0045 10.9): its occupants are told and removed. */
    public void destroyRoom(String ownerLocalpart, String ownerPassword, String roomJid, String reason) throws IOException {
        ownerIq(ownerLocalpart, ownerPassword, roomJid, "<query xmlns='http://jabber.org/protocol/muc#owner'><destroy><reason>"
                + escape(reason) + "</reason></destroy></query>");
    }

    /** One session as the owner: each payload goes in its own iq set to the room, in order. */
    private void ownerIq(String ownerLocalpart, String ownerPassword, String roomJid, String... payloads) throws IOException {
        try (Socket socket = open()) {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            if (!signIn(in, out, ownerLocalpart, ownerPassword)) {
                throw new IOException("XMPP login of " + ownerLocalpart + " refused");
            }
            for (String payload : payloads) {
                send(out, "<iq type='set' id='own" + System.nanoTime() + "' to='" + escape(roomJid) + "'>" + payload + "</iq>");
                String reply = readUntil(in, IQ_END);
                if (reply.contains("type='error'") || reply.contains("type=\"error\"")) {
                    send(out, "</stream:stream>");
                    throw new IOException("MUC room " + roomJid + " refused: " + reply);
                }
            }
            send(out, "</stream:stream>");
        }
    }

    private static final String IQ_END = "\u0000iq";

    private static final java.util.regex.Pattern IQ_DONE = java.util.regex.Pattern.compile("</iq>|<iq[^>]*/>");

    private String exchange(String stanza, String... ends) throws IOException {
        try (Socket socket = open()) {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            startStream(in, out);
            send(out, stanza);
            String reply = readUntil(in, ends);
            send(out, "</stream:stream>");
            return reply;
        }
    }

    private Socket open() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        socket.setSoTimeout(10000);
        return socket;
    }

    private void startStream(Reader in, OutputStream out) throws IOException {
        send(out, "<?xml version='1.0'?><stream:stream to='" + escape(domain)
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        readUntil(in, "</stream:features>");
    }

    /** Opens the stream, logs in (SASL PLAIN) and binds the resource "backend"; false when refused. */
    private boolean signIn(Reader in, OutputStream out, String localpart, String password) throws IOException {
        startStream(in, out);
        String plain = "\0" + localpart + "\0" + password;
        send(out, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
        if (!readUntil(in, "<success", "</failure>").contains("<success")) {
            return false;
        }
        startStream(in, out);
        send(out, "<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>backend</resource></bind></iq>");
        readUntil(in, IQ_END);
        return true;
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readUntil(Reader in, String... ends) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        while (true) {
            for (String end : ends) {
                if (end.equals(IQ_END) ? IQ_DONE.matcher(sb).find() : sb.indexOf(end) >= 0) {
                    return sb.toString();
                }
            }
            int n = in.read(buf);
            if (n < 0) {
                return sb.toString();
            }
            sb.append(buf, 0, n);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
