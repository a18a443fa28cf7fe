package stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in support (back-end replacement): web sign-in by QR code. A browser (or a test) opens a
 * web session for a user; the user's phone gets it as a WEB_LOGIN message from the system JID,
 * scans the QR text (the session's random text under its transfer secret), and introduces itself
 * on the app socket (a WebSocket on backend.ws.port) with the decrypted text; the session is then
 * ready, and ends by the app's logout_service call or the browser's logout.
 */
public final class WebLogin {
    public static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** One web session. */
    public static final class Session {
        String sid;
        String jid;
        String authSecret;
        String transferSecret;
        String lbRandom;
        String qrPlain;
        String qrText;
        String logoutToken;
        String state = "pending";
        Socket socket;

        public String getSid() {
            return sid;
        }

        /** The text the browser shows as a QR code. */
        public String getQrText() {
            return qrText;
        }

        /** pending, ready or closed. */
        public String getState() {
            return state;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final String host;
    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptor;

    public WebLogin(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String socketUrl() {
        return "ws://" + host + ":" + (serverSocket != null ? serverSocket.getLocalPort() : port) + "/web/socket";
    }

    public void open() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket), "web-login-socket");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "web-login-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Session s : sessions.values()) {
            closeSocket(s);
        }
    }

    /** Opens a web session for the user and returns it; the caller sends the WEB_LOGIN message. */
    public Session create(String jid) {
        Session s = new Session();
        s.sid = UUID.randomUUID().toString();
        s.jid = jid;
        s.authSecret = BackendCrypto.randomText(32);
        s.transferSecret = BackendCrypto.randomText(32);
        s.lbRandom = "lb=" + BackendCrypto.randomText(12);
        s.qrPlain = UUID.randomUUID().toString();
        byte[] key = s.transferSecret.substring(0, 32).getBytes(StandardCharsets.UTF_8);
        byte[] iv = s.transferSecret.substring(0, 16).getBytes(StandardCharsets.UTF_8);
        s.qrText = BackendCrypto.b64(BackendCrypto.encrypt(iv, key, s.qrPlain.getBytes(StandardCharsets.UTF_8)));
        sessions.put(s.sid, s);
        return s;
    }

    public Session get(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** The WEB_LOGIN message body the phone receives. */
    public JsonObject announcement(Session s, String logoutUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("sid", s.sid);
        o.addProperty("auth_secret", s.authSecret);
        o.addProperty("transfer_secret", s.transferSecret);
        o.addProperty("lb_random", s.lbRandom);
        o.addProperty("logout_service", logoutUrl);
        o.addProperty("app_socket_service", socketUrl());
        return o;
    }

    /** Ends a ready or pending session; the phone is told over its socket. */
    public boolean logout(String sid, String logoutToken) {
        Session s = get(sid);
        if (s == null || s.state.equals("closed")) {
            return false;
        }
        if (logoutToken != null && (s.logoutToken == null || !s.logoutToken.equals(logoutToken))) {
            return false;
        }
        s.state = "closed";
        sendText(s, "{\"type\":\"logout\"}");
        closeSocket(s);
        return true;
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            socket.setSoTimeout(0);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String request = readHead(in);
            String key = null;
            for (String line : request.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("sec-websocket-key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            // Only the request path and the Sec-WebSocket-Key header are checked here. RFC 6455
            // also has a server refuse a handshake that lacks the Upgrade, Connection or
            // Sec-WebSocket-Version 13 headers, and this code never reads those.
            if (key == null || !request.startsWith("GET /web/socket")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            DataInputStream data = new DataInputStream(in);
            while (true) {
                int b0 = data.readUnsignedByte();
                int b1 = data.readUnsignedByte();
                // The FIN bit and the reserved bits are never read, and continuation frames
                // (opcode 0) match no branch, so their payload is dropped. A text message split
                // over several frames is therefore handled as its first fragment alone, whereas
                // RFC 6455 reassembles the fragments into one message.
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = data.readUnsignedShort();
                } else if (len == 127) {
                    len = data.readLong();
                }
                byte[] mask = new byte[4];
                // An unmasked client frame is accepted here, and its payload passes through the
                // XOR unchanged because the mask stays all zero. RFC 6455 requires every client
                // frame to be masked and has the server close the connection when one is not.
                if ((b1 & 0x80) != 0) {
                    data.readFully(mask);
                }
                byte[] payload = new byte[(int) len];
                data.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // Opcodes other than close, ping and text (such as binary 2 or pong 10) are read
                // and skipped without a reply.
                if (opcode == 8) {
                    writeFrame(out, 8, payload);
                    break;
                } else if (opcode == 9) {
                    writeFrame(out, 10, payload);
                } else if (opcode == 1) {
                    Session s = onText(socket, new String(payload, StandardCharsets.UTF_8));
                    if (s != null) {
                        session = s;
                    }
                }
            }
        } catch (Exception e) {
            // the peer went away
        } finally {
            if (session != null && session.socket == socket) {
                session.socket = null;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Session onText(Socket socket, String text) throws IOException {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            writeFrame(socket.getOutputStream(), 1, "{\"type\":\"error\",\"message\":\"malformed\"}".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        String type = BackendServer.str(msg, "type");
        if (type.equals("auth")) {
            Session s = get(BackendServer.str(msg, "wsid"));
            String jid = BackendServer.str(msg, "jid");
            boolean ok = s != null && !s.state.equals("closed")
                    && s.authSecret.equals(BackendServer.str(msg, "auth_secret"))
                    && s.qrPlain.equals(BackendServer.str(msg, "data"))
                    && (jid.isEmpty() || bare(jid).equalsIgnoreCase(s.jid));
            if (!ok) {
                writeFrame(socket.getOutputStream(), 1, "{\"type\":\"error\",\"message\":\"web session not valid\"}".getBytes(StandardCharsets.UTF_8));
                return null;
            }
            s.socket = socket;
            s.state = "ready";
            s.logoutToken = BackendCrypto.randomText(32);
            JsonObject data = new JsonObject();
            data.addProperty("logout_token", s.logoutToken);
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "ready");
            reply.add("data", data);
            writeFrame(socket.getOutputStream(), 1, reply.toString().getBytes(StandardCharsets.UTF_8));
            return s;
        }
        return null;
    }

    /** Sends a ping on the session's socket (the app answers with a pong). */
    public boolean ping(String sid) {
        Session s = get(sid);
        return s != null && sendText(s, "{\"type\":\"ping\"}");
    }

    private static String bare(String jid) {
        return jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
    }

    private boolean sendText(Session s, String text) {
        Socket socket = s.socket;
        if (socket == null) {
            return false;
        }
        try {
            writeFrame(socket.getOutputStream(), 1, text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void closeSocket(Session s) {
        Socket socket = s.socket;
        s.socket = null;
        if (socket != null) {
            try {
                writeFrame(socket.getOutputStream(), 8, new byte[]{0x03, (byte) 0xe8});
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static synchronized void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(127);
            for (int i = 7; i >= 0; i--) {
                frame.write((int) ((long) payload.length >> (8 * i)) & 0xff);
            }
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
        }
        return head.toString(StandardCharsets.ISO_8859_1.name());
    }
}
