package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.engineio.server.utils.ParseQS;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Stand-in support (back-end replacement): the socket.io signalling service that meeting details
 * name ("server", setting signal.url), for the app's SignallingClient2 (V2 and V3 meeting calls).
 * The served socket.io-server package speaks the protocol (engine.io 4, long polling through a
 * servlet and WebSocket through Jetty's upgrade handler, on path /socket.io/api/v1); this class
 * admits a socket by the meeting token the back end issued (query auth: signed, not expired, typ
 * meeting; its room claim names the room), tells it "success" and the room's "participants"
 * (itself included) and the others "participant-joined", relays every call event to the others
 * of the room as sent (and tells a newcomer the "producer-offer", "producer-ice" and "device-ready"
 * that those already there sent, once, before it came), hands "custom-event-all" to the
 * participants named in its "to" with the sender's callID as "from", and on "close" or a lost
 * connection tells the others "participant-left". A participant is {callID, name, externalUserParams: base64 of
 * {username: bare JID, photo}}.
 */
public final class SignalServer {
    public static final String PATH = "/socket.io/api/v1";

    /** Events a participant sends to the others of its room, unchanged. */
    static final String[] RELAYED = {"device-ready", "offer", "answer", "ice", "producer-offer", "producer-answer",
            "producer-ice", "consumer-initial-offer", "consumer-offer", "consumer-offer-partial", "consumer-answer",
            "consumer-ice", "consumer-subscribe"};

    private static final class Member {
        final SocketIoSocket socket;
        final JsonObject participant;
        /** What it sent of its publishing (producer offer and candidates, device-ready), in order: newcomers need it. */
        final List<Object[]> standing = new ArrayList<>();

        Member(SocketIoSocket socket, JsonObject participant) {
            this.socket = socket;
            this.participant = participant;
        }
    }

    private final String host;
    private final int port;
    /** A bare JID's display name and photo URL. */
    private final Function<String, String[]> profiles;
    private final Map<String, Map<String, Member>> rooms = new HashMap<>();
    private Server jetty;
    private EngineIoServer engine;

    public SignalServer(String host, int port, Function<String, String[]> profiles) {
        this.host = host;
        this.port = port;
        this.profiles = profiles;
    }

    public void open() throws IOException {
        engine = new EngineIoServer();
        SocketIoServer io = new SocketIoServer(engine);
        io.namespace("/").on("connection", args -> admit((SocketIoSocket) args[0]));

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(host);
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler("/");
        ServletHolder polling = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(request, response);
            }
        });
        polling.setAsyncSupported(true);
        context.addServlet(polling, PATH + "/*");
        WebSocketUpgradeHandler webSocket = WebSocketUpgradeHandler.from(jetty, container ->
                container.addMapping(PATH + "/*", (request, response, callback) -> new EngineSocket(request)));
        webSocket.setHandler(context);
        jetty.setHandler(webSocket);
        try {
            jetty.start();
        } catch (Exception e) {
            throw new IOException("signalling service did not start on " + host + ":" + port, e);
        }
    }

    public void close() {
        try {
            if (jetty != null) {
                jetty.stop();
            }
        } catch (Exception ignored) {
        }
        if (engine != null) {
            engine.shutdown();
        }
        jetty = null;
    }

    private void admit(SocketIoSocket socket) {
        JsonObject claims = BackendCrypto.jwtClaims(socket.getInitialQuery().get("auth"));
        if (claims == null || !claims.has("typ") || !claims.get("typ").getAsString().equals("meeting")
                || !claims.has("room") || !claims.has("exp") || claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000L) {
            socket.disconnect(true);
            return;
        }
        String room = claims.get("room").getAsString();
        String jid = claims.get("sub").getAsString();
        String[] profile = profiles.apply(jid);
        JsonObject params = new JsonObject();
        params.addProperty("username", jid);
        params.addProperty("photo", profile[1]);
        JsonObject me = new JsonObject();
        me.addProperty("callID", socket.getId());
        me.addProperty("name", profile[0]);
        me.addProperty("externalUserParams",
                Base64.getEncoder().encodeToString(params.toString().getBytes(StandardCharsets.UTF_8)));

        for (String event : RELAYED) {
            socket.on(event, args -> relay(socket, room, event, args));
        }
        socket.on("custom-event-all", args -> toNamed(socket, room, args));
        socket.on("close", args -> leave(socket, room));
        socket.on("disconnect", args -> leave(socket, room));

        synchronized (this) {
            Map<String, Member> members = rooms.computeIfAbsent(room, r -> new LinkedHashMap<>());
            members.put(socket.getId(), new Member(socket, me));
            socket.joinRoom(room);
            JsonArray all = new JsonArray();
            members.values().forEach(m -> all.add(m.participant));
            socket.send("success", me.toString());
            socket.send("participants", all.toString());
            socket.broadcast(room, "participant-joined", me.toString());
            for (Member m : members.values()) {
                if (m.socket != socket) {
                    m.standing.forEach(e -> socket.send((String) e[0], (Object[]) e[1]));
                }
            }
        }
    }

    private synchronized void relay(SocketIoSocket from, String room, String event, Object[] args) {
        Map<String, Member> members = rooms.get(room);
        if (members != null && members.containsKey(from.getId())) {
            if (event.equals("device-ready") || event.equals("producer-offer") || event.equals("producer-ice")) {
                members.get(from.getId()).standing.add(new Object[]{event, args});
            }
            from.broadcast(room, event, args);
        }
    }

    private synchronized void toNamed(SocketIoSocket from, String room, Object[] args) {
        Map<String, Member> members = rooms.get(room);
        if (members == null || !members.containsKey(from.getId()) || args.length == 0) {
            return;
        }
        JsonObject event = JsonParser.parseString(args[0].toString()).getAsJsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("from", from.getId());
        out.add("data", event.get("data"));
        for (JsonElement to : event.getAsJsonArray("to")) {
            Member target = members.get(to.getAsString());
            if (target != null) {
                target.socket.send("custom-event-all", out.toString());
            }
        }
    }

    private synchronized void leave(SocketIoSocket socket, String room) {
        Map<String, Member> members = rooms.get(room);
        Member gone = members == null ? null : members.remove(socket.getId());
        if (gone == null) {
            return;
        }
        socket.broadcast(room, "participant-left", gone.participant.toString());
        socket.leaveRoom(room);
        if (members.isEmpty()) {
            rooms.remove(room);
        }
    }

    /** engine.io's WebSocket transport on a Jetty WebSocket session. */
    public final class EngineSocket extends EngineIoWebSocket implements Session.Listener.AutoDemanding {
        private final Map<String, String> query;
        private final Map<String, List<String>> headers = new HashMap<>();
        private Session session;

        EngineSocket(ServerUpgradeRequest request) {
            query = ParseQS.decode(request.getHttpURI().getQuery());
            for (HttpField field : request.getHeaders()) {
                headers.computeIfAbsent(field.getName(), n -> new ArrayList<>()).add(field.getValue());
            }
        }

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            engine.handleWebSocket(this);
        }

        @Override
        public void onWebSocketText(String message) {
            emit("message", message);
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            byte[] bytes = new byte[payload.remaining()];
            payload.get(bytes);
            callback.succeed();
            emit("message", (Object) bytes);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            emit("close");
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            emit("error", "write error", cause.getMessage());
        }

        @Override
        public Map<String, String> getQuery() {
            return query;
        }

        @Override
        public Map<String, List<String>> getConnectionHeaders() {
            return headers;
        }

        @Override
        public void write(String message) throws IOException {
            await(Callback.Completable.with(c -> session.sendText(message, c)));
        }

        @Override
        public void write(byte[] message) throws IOException {
            await(Callback.Completable.with(c -> session.sendBinary(ByteBuffer.wrap(message), c)));
        }

        private void await(Callback.Completable sent) throws IOException {
            try {
                sent.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() {
            if (session != null) {
                session.close();
            }
        }
    }
}
