package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's HTTP back end, which cannot be had: a small working replacement written
 * from the app's callers, on 127.0.0.1 (port and keys in stubs/backend/link.properties). It does
 * the sign-in the app expects (init with a session key, OTP issued and checked, the credential
 * block with an XMPP account registered on the local prosody, the signed organisation key, the
 * api_endpoints pointing at itself), the named API endpoints of the other screens (profile,
 * contacts sync, masters, groups, TURN access and meetings, audit log, token refresh, logout,
 * account deletion), web sign-in by QR (WebLogin), the socket.io signalling of meeting calls
 * (SignalServer) and a DigiLocker stand-in, and keeps users, profiles, tokens, groups and meetings
 * in memory; a group's MUC room on prosody is members-only and follows its members (added, removed,
 * left) and its dispersal. Run it with main(), or start()/stop() from
 * tests; an issued OTP is read with latestOtp(loginId), as a user reads the SMS.
 */
public final class BackendServer {
    public static final String API = "/v5/api";

    private static BackendServer running;

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, DeviceSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Otp> otps = new ConcurrentHashMap<>();
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<String, TokenSession> tokenSessions = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    /** Per user jid, the users whose contact sync returned that user: they get REFRESH CONTACT when the profile changes. */
    private final Map<String, Set<String>> contactHolders = new ConcurrentHashMap<>();

    private void holds(User holder, User contact) {
        contactHolders.computeIfAbsent(contact.jid, k -> ConcurrentHashMap.newKeySet()).add(holder.jid);
    }
    private final Map<String, Meeting> meetings = new ConcurrentHashMap<>();
    private final Map<String, String> latestOtps = new ConcurrentHashMap<>();
    private final List<JsonObject> auditLog = new ArrayList<>();
    private final List<JsonObject> invitations = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> outbox = new ArrayList<>();

    private final String host;
    private final int port;
    private final XmppRegistrar xmpp;
    private HttpServer server;
    private ExecutorService executor;
    private WebLogin web;
    private SignalServer signal;

    public BackendServer(String host, int port, XmppRegistrar xmpp) {
        this.host = host;
        this.port = port;
        this.xmpp = xmpp;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start();
        System.out.println("back-end replacement on " + backend.baseUrl());
    }

    /** Starts the replacement on the settings' host and port (once; later calls return it). */
    public static synchronized BackendServer start() throws IOException {
        if (running == null) {
            BackendServer backend = new BackendServer(BackendSettings.get("backend.host", "127.0.0.1"),
                    BackendSettings.getInt("backend.port", 8765), XmppRegistrar.fromSettings());
            backend.open();
            running = backend;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public static synchronized BackendServer get() {
        return running;
    }

    /** The last OTP issued for a login id (mobile number, email or Aadhaar number), or null. */
    public static String latestOtp(String loginId) {
        BackendServer backend = get();
        return backend == null ? null : backend.latestOtps.get(loginId.trim().toLowerCase(Locale.ROOT));
    }

    public void open() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        web = new WebLogin(host, BackendSettings.getInt("backend.ws.port", 8766));
        web.open();
        signal = new SignalServer(host, BackendSettings.getInt("signal.port", 8767), jid -> {
            User u = userByJid(jid);
            return new String[]{u == null ? jid : u.profile.getOrDefault("name", u.localpart),
                    u != null && u.photo != null ? api("/employee/photo/" + u.localpart) : ""};
        });
        signal.open();
        for (String account : new String[]{BackendSettings.get("xmpp.system", "system"), BackendSettings.get("xmpp.bot", "gimbot")}) {
            try {
                xmpp.ensureAccount(account, BackendCrypto.xmppPassword(account));
            } catch (IOException e) {
                System.out.println("[backend] XMPP account " + account + " not ready (is prosody running?): " + e.getMessage());
            }
        }
    }

    /**
     * Sends a message from the system JID (xmpp.system) to a user: a subject marks a queued
     * command (e.g. WEB_LOGIN), no subject an alert or command in the app's control format.
     */
    public void sendSystemMessage(String toJid, String subject, String body) throws IOException {
        String system = BackendSettings.get("xmpp.system", "system");
        String password = BackendCrypto.xmppPassword(system);
        xmpp.ensureAccount(system, password);
        xmpp.sendMessage(system, password, toJid, subject, body);
    }

    /**
     * A queued command (subject + JSON body) from the system JID, as the back end sends one on its
     * own when a group or a contact the user holds changes; a user who is offline gets it later
     * from prosody's offline store.
     */
    private void command(String toJid, String subject, JsonObject body) {
        try {
            sendSystemMessage(toJid, subject, body.toString());
        } catch (IOException e) {
            System.out.println("[backend] " + subject + " to " + toJid + " not sent: " + e.getMessage());
        }
    }

    /** The command about one member of g (action ADD, REMOVE, UPDATE or, for GROUP, DISPERSE). */
    private static JsonObject groupCommand(Group g, String action, String jid) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.addProperty("jid", jid);
        o.addProperty("group", g.name);
        o.addProperty("host", g.host);
        return o;
    }

    /** Tells every member of g but the one acting (the app that acted updates its own store). */
    private void tellMembers(Group g, String actor, String subject, JsonObject body) {
        for (String member : new ArrayList<>(g.members.keySet())) {
            if (!member.equals(actor)) {
                command(member, subject, body);
            }
        }
    }

    /**
     * Sends WIPEOUT (value: the device id to wipe) or RETRACT (value: the stanza id of the message
     * to retract), as an administrator would: the value sealed for the user's E2EE key (ECDH with
     * the server's key, as the app's OtpSecretHolder opens it).
     */
    public void sendSealedCommand(User user, String subject, String value) throws Exception {
        sendSystemMessage(user.jid, subject, sealForE2eeKey(user, value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sealForE2eeKey(User user, byte[] value) throws Exception {
        java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
        java.security.PrivateKey priv = kf.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(
                BackendCrypto.unb64(BackendSettings.get("server.ecdh.private"))));
        java.security.PublicKey pub = kf.generatePublic(new java.security.spec.X509EncodedKeySpec(BackendCrypto.unb64(user.e2eeKey)));
        javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
        agreement.init(priv);
        agreement.doPhase(pub, true);
        byte[] shared = agreement.generateSecret();
        return BackendCrypto.b64(BackendCrypto.encrypt(java.util.Arrays.copyOfRange(shared, 16, 32), shared, value));
    }

    public WebLogin getWebLogin() {
        return web;
    }

    public void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (web != null) {
            web.close();
            web = null;
        }
        if (signal != null) {
            signal.close();
            signal = null;
        }
    }

    public String baseUrl() {
        return "http://" + host + ":" + (server != null ? server.getAddress().getPort() : port);
    }

    public String api(String path) {
        return baseUrl() + API + path;
    }

    // ------------------------------------------------------------------ state

    /** A user the replacement knows; its XMPP account exists on the local server. */
    public static final class User {
        String id = UUID.randomUUID().toString();
        String identity;
        String regType;
        String email = "";
        String countryCode = "";
        String mobile = "";
        String aadhaar = "";
        String localpart;
        String jid;
        String xmppPassword;
        String backupKey;
        String orgPublicKey = "";
        String e2eeKey = "";
        boolean deleted;
        byte[] photo;
        final Map<String, String> profile = new LinkedHashMap<>();

        public String getJid() {
            return jid;
        }

        public String getXmppPassword() {
            return xmppPassword;
        }

        public String getMobile() {
            return mobile;
        }

        public String getEmail() {
            return email;
        }

        /** The user's E2EE public key (puk_v2, = the app's MY_PUB_KEY), as a sign-in records it. */
        public void setE2eeKey(String publicKey) {
            e2eeKey = publicKey == null ? "" : publicKey.trim();
        }

        /** The stored profile fields (a copy). */
        public Map<String, String> getProfile() {
            return new LinkedHashMap<>(profile);
        }
    }

    static final class DeviceSession {
        String deviceId;
        byte[] sessionKey;
        String pukV2 = "";
        String appVersion = "";
        final Map<String, Integer> resendsLeft = new ConcurrentHashMap<>();
    }

    static final class Otp {
        String id;
        String code;
        String purpose;
        String userId;
        String deviceId;
        String regType;
        String email = "";
        String countryCode = "";
        String mobile = "";
        String aadhaar = "";
        long expiresAt;
        int attemptsLeft;
    }

    static final class Ticket {
        String id;
        Otp otp;
        byte[] sessionKey;
        String publicKey = "";
        String pukV2 = "";
        long expiresAt;
    }

    static final class TokenSession {
        String id;
        String userId;
        String deviceId;
        String refreshJti;
        boolean revoked;
    }

    static final class Group {
        String name;
        String host;
        String owner;
        final JsonObject attrs = new JsonObject();
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        boolean dispersed;
    }

    static final class Meeting {
        String id;
        String meetingId;
        String password;
        String owner;
        String title;
        String callType;
        boolean active = true;
        final Set<String> participants = new HashSet<>();
        final Set<String> guests = new HashSet<>();
    }

    // ------------------------------------------------------------------ plumbing

    static final class ApiException extends Exception {
        final int http;
        final String code;

        ApiException(int http, String code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;
        final byte[] bodyBytes;

        Call(HttpExchange exchange, byte[] bodyBytes) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = exchange.getRequestURI().getPath();
            this.bodyBytes = bodyBytes;
            this.body = new String(bodyBytes, StandardCharsets.UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? null : value.trim();
        }

        JsonObject json() throws ApiException {
            if (body == null || body.trim().isEmpty()) {
                return new JsonObject();
            }
            try {
                JsonElement element = JsonParser.parseString(body);
                if (!element.isJsonObject()) {
                    throw new ApiException(400, "REQ001", "A JSON object is expected");
                }
                return element.getAsJsonObject();
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException(400, "REQ001", "Malformed JSON body");
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int status = 200;
        Object reply;
        try {
            Call call = new Call(exchange, body);
            reply = route(call);
        } catch (ApiException e) {
            status = e.http;
            reply = error(e.code, e.getMessage());
            System.out.println("[backend] " + e.http + " " + exchange.getRequestURI().getPath() + ": " + e.code + " " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error("SRV001", "Internal error: " + e);
            e.printStackTrace();
        }
        byte[] out;
        String type;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            type = out.length > 3 && out[0] == (byte) 0x89 && out[1] == 'P' ? "image/png" : "image/jpeg";
        } else if (reply instanceof Redirect) {
            status = 302;
            exchange.getResponseHeaders().set("Location", ((Redirect) reply).location);
            out = new byte[0];
            type = "text/plain";
        } else if (reply instanceof HtmlPage) {
            status = ((HtmlPage) reply).status;
            out = ((HtmlPage) reply).html.getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static JsonObject success(String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("message", message);
        o.addProperty("code", "");
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        o.addProperty("code", code);
        return o;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private Object route(Call c) throws Exception {
        String p = c.path;
        if (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.equals("/portal") || p.startsWith("/portal/") || p.equals("/apk")) {
            return portal(c, p.equals("/apk") ? "get" : p.substring("/portal".length()).replaceFirst("^/", ""));
        }
        if (p.startsWith("/digilocker/")) {
            return digilocker(c, p.substring("/digilocker/".length()));
        }
        if (!p.startsWith(API + "/")) {
            throw new ApiException(404, "REQ404", "No such endpoint: " + c.path);
        }
        p = p.substring(API.length());
        String[] seg = p.substring(1).split("/");
        boolean post = c.method.equals("POST");
        boolean get = c.method.equals("GET");
        switch (p) {
            case "/init":
                return init(c);
            case "/otp/request":
                return otpRequest(c);
            case "/otp/verify":
                return otpVerify(c);
            case "/employee/refresh":
                return refresh(c);
            case "/employee/logout":
                return logout(c);
            case "/employee/profile-sync":
                return profileSync(c);
            case "/employee/personal-profile":
                return personalProfile(c);
            case "/employee/update-reg-id":
                return updateRegId(c);
            case "/employee/update-reg-id/verify":
                return updateRegIdVerify(c);
            case "/employee/delete-account":
                return deleteAccount(c);
            case "/employee/invite":
                return invite(c);
            case "/employee/invitations":
                return invitationList(c);
            case "/contact/phonebook-sync":
                return phonebookSync(c);
            case "/contact/roster-sync":
                return rosterSync(c);
            case "/contact/email":
                return contactEmail(c);
            case "/audit-log":
                return auditLog(c);
            case "/key":
                return serverKey(c);
            case "/fmt/publickey":
                return fmtPublicKey(c);
            case "/fmt/report/message":
                return reportMessage(c);
            case "/turn/access":
                return turnAccess(c);
            case "/messaging/email/v4":
                return mailChat(c);
            case "/web/session":
                return webSession(c);
            case "/web/logout":
                return webLogout(c);
            case "/group-management":
                if (post) {
                    return createGroup(c);
                }
                break;
            default:
                break;
        }
        if (seg.length == 3 && seg[0].equals("employee") && seg[1].equals("register")) {
            return profileSubmit(c, seg[2]);
        }
        if (seg.length >= 3 && seg[0].equals("employee") && seg[1].equals("photo")) {
            return photo(c, URLDecoder.decode(seg[2], StandardCharsets.UTF_8));
        }
        if (seg.length == 3 && seg[0].equals("web") && seg[1].equals("session") && get) {
            WebLogin.Session ws = web.get(seg[2]);
            if (ws == null) {
                throw new ApiException(404, "WEB001", "No such web session");
            }
            JsonObject data = new JsonObject();
            data.addProperty("sid", ws.getSid());
            data.addProperty("state", ws.getState());
            return success("Web session", data);
        }
        if (seg.length == 4 && seg[0].equals("web") && seg[1].equals("session") && seg[3].equals("logout") && post) {
            if (!web.logout(seg[2], null)) {
                throw new ApiException(404, "WEB001", "No such web session");
            }
            return success("Logged out", new JsonObject());
        }
        if (seg.length >= 2 && seg[0].equals("group-image")) {
            byte[] image = groupImages.get(seg[1]);
            if (image == null) {
                throw new ApiException(404, "GRP007", "No image");
            }
            return image;
        }
        if (seg[0].equals("master") && get) {
            return master(c, p.substring("/master/".length()));
        }
        if (seg[0].equals("group-management") && seg.length >= 3) {
            return groupCall(c, seg);
        }
        if ((seg[0].equals("bvc") || seg[0].equals("bvcalpha")) && seg.length >= 2 && seg[1].equals("meeting")) {
            return meetingCall(c, seg);
        }
        throw new ApiException(404, "REQ404", "No such endpoint: " + c.method + " " + c.path);
    }

    // ------------------------------------------------------------------ sign-in

    private static String identityOf(String regType, String email, String countryCode, String mobile, String aadhaar) {
        switch (regType) {
            case "M":
                return "M:" + countryCode + ":" + mobile;
            case "E":
                return "E:" + email.toLowerCase(Locale.ROOT);
            default:
                return "A:" + aadhaar;
        }
    }

    private static String loginIdOf(Otp o) {
        switch (o.regType) {
            case "M":
                return o.mobile;
            case "E":
                return o.email.toLowerCase(Locale.ROOT);
            default:
                return o.aadhaar;
        }
    }

    /** The header the app signs a sign-in request with: named from the body hash, an HMAC of the body. */
    private static void checkSignature(Call c, String key) throws ApiException {
        String name = BackendCrypto.signatureHeaderName(c.body);
        String given = c.header(name);
        String expected = BackendCrypto.hmacBase64(c.body, key);
        if (given == null || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiException(401, "SEC001", "Request signature is not valid");
        }
    }

    private DeviceSession deviceSession(Call c, JsonObject body) throws ApiException {
        String deviceId = c.header("deviceid");
        if ((deviceId == null || deviceId.isEmpty()) && body.has("device_info") && body.get("device_info").isJsonObject()) {
            deviceId = str(body.getAsJsonObject("device_info"), "device_id");
        }
        DeviceSession session = deviceId == null ? null : sessions.get(deviceId);
        if (session == null) {
            throw new ApiException(401, "INIT002", "Session not initialised. Please try again.");
        }
        return session;
    }

    private Object init(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        checkSignature(c, BackendSettings.get("link.H"));
        String deviceId = str(body, "device_id");
        if (deviceId.isEmpty()) {
            throw new ApiException(400, "INIT001", "device_id is required");
        }
        DeviceSession session = new DeviceSession();
        session.deviceId = deviceId;
        session.sessionKey = BackendCrypto.randomBytes(32);
        session.pukV2 = str(body, "puk_v2");
        session.appVersion = str(body, "app_version");
        sessions.put(deviceId, session);

        JsonObject data = new JsonObject();
        data.addProperty("forceupdate", Boolean.parseBoolean(BackendSettings.get("app.forceupdate", "false")));
        data.addProperty("current_version_no", BackendSettings.get("app.current_version_no", ""));
        data.addProperty("current_app_version", BackendSettings.get("app.current_app_version", session.appVersion));
        data.addProperty("release_date", BackendSettings.get("app.release_date", ""));
        data.addProperty("release_url", BackendSettings.get("app.release_url", baseUrl() + "/apk"));
        JsonObject endpoint = new JsonObject();
        endpoint.addProperty("url", api("/otp/request"));
        data.add("api_endpoint", endpoint);
        data.addProperty("sek", BackendCrypto.wrapSessionKey(session.sessionKey));
        return success("Initialised", data);
    }

    private Otp issueOtp(String purpose, String deviceId, String userId, JsonObject body) throws ApiException {
        String regType = str(body, "reg_type").toUpperCase(Locale.ROOT);
        Otp otp = new Otp();
        otp.regType = regType;
        otp.purpose = purpose;
        otp.deviceId = deviceId;
        otp.userId = userId;
        switch (regType) {
            case "M":
                otp.mobile = str(body, "mobile");
                otp.countryCode = str(body, "mobile_country_code");
                if (!otp.mobile.matches("\\d{6,15}")) {
                    throw new ApiException(400, "REG001", "Please enter a valid mobile number");
                }
                if (otp.countryCode.isEmpty()) {
                    otp.countryCode = "91";
                }
                break;
            case "E":
                otp.email = str(body, "email");
                if (!otp.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiException(400, "REG001", "Please enter a valid email address");
                }
                break;
            case "A":
                otp.aadhaar = BackendCrypto.openOrPlain(str(body, "aadhaar"));
                if (otp.aadhaar.isEmpty()) {
                    throw new ApiException(400, "REG001", "Please enter a valid Aadhaar");
                }
                break;
            default:
                throw new ApiException(400, "REG001", "Unknown registration type");
        }
        otp.id = UUID.randomUUID().toString();
        otp.code = String.format(Locale.ROOT, "%06d", BackendCrypto.RANDOM.nextInt(1000000));
        otp.expiresAt = System.currentTimeMillis() + BackendSettings.getInt("otp.expiry", 180) * 1000L;
        otp.attemptsLeft = BackendSettings.getInt("otp.attempts", 3);
        otps.values().removeIf(o -> o.deviceId.equals(deviceId) && o.purpose.equals(purpose));
        otps.put(otp.id, otp);
        latestOtps.put(loginIdOf(otp), otp.code);
        System.out.println("[backend] OTP for " + loginIdOf(otp) + ": " + otp.code);
        return otp;
    }

    private static String otpInfo(Otp otp) {
        switch (otp.regType) {
            case "M":
                String m = otp.mobile;
                return "OTP sent to +" + otp.countryCode + " " + "*".repeat(Math.max(0, m.length() - 4)) + m.substring(Math.max(0, m.length() - 4));
            case "E":
                return "OTP sent to " + otp.email;
            default:
                return "OTP sent to the mobile number linked with Aadhaar";
        }
    }

    private JsonObject otpData(Otp otp, String verifyUrl, int resendsLeft) {
        JsonObject data = new JsonObject();
        data.addProperty("otp_info", otpInfo(otp));
        data.addProperty("otp_verify_url", verifyUrl);
        data.addProperty("otp_id", otp.id);
        data.addProperty("otp_expiry", BackendSettings.getInt("otp.expiry", 180));
        data.addProperty("resend_attempts_left", resendsLeft);
        return data;
    }

    private Object otpRequest(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        DeviceSession session = deviceSession(c, body);
        checkSignature(c, BackendCrypto.b64(session.sessionKey));
        String identity = identityOf(str(body, "reg_type").toUpperCase(Locale.ROOT), str(body, "email"),
                str(body, "mobile_country_code"), str(body, "mobile"), str(body, "aadhaar"));
        Integer left = session.resendsLeft.get(identity);
        int resendsLeft = left == null ? BackendSettings.getInt("otp.resends", 3) : left - 1;
        if (resendsLeft < 0) {
            throw new ApiException(429, "OTP004", "Maximum OTP requests exceeded. Please try again later.");
        }
        Otp otp = issueOtp("login", session.deviceId, null, body);
        session.resendsLeft.put(identity, resendsLeft);
        session.sessionKey = BackendCrypto.randomBytes(32);
        JsonObject data = otpData(otp, api("/otp/verify"), resendsLeft);
        data.addProperty("sek", BackendCrypto.wrapSessionKey(session.sessionKey));
        return success(otpInfo(otp), data);
    }

    /**
     * Checks an OTP: a wrong one answers OTP003 while attempts remain, then OTP002 (as expired).
     * The update-reg-id check answers a wrong one "OTP verification failed", the message on which
     * the Aadhaar-link OTP screen (AadhaarOTP) keeps itself open for a retry.
     */
    private Otp checkOtp(String otpId, String code, String deviceId) throws ApiException {
        Otp otp = otpId == null ? null : otps.get(otpId);
        if (otp == null || (deviceId != null && !otp.deviceId.equals(deviceId))) {
            throw new ApiException(200, "OTP002", "OTP request not found. Please request a new OTP.");
        }
        if (System.currentTimeMillis() > otp.expiresAt) {
            otps.remove(otp.id);
            throw new ApiException(200, "OTP002", "OTP expired. Please request a new OTP.");
        }
        if (!MessageDigest.isEqual(otp.code.getBytes(StandardCharsets.UTF_8), code.trim().getBytes(StandardCharsets.UTF_8))) {
            otp.attemptsLeft--;
            if (otp.attemptsLeft <= 0) {
                otps.remove(otp.id);
                throw new ApiException(200, "OTP002", "Too many wrong attempts. Please request a new OTP.");
            }
            throw new ApiException(200, "OTP003", otp.purpose.equals("update") ? "OTP verification failed"
                    : "Invalid OTP. " + otp.attemptsLeft + " attempt(s) left.");
        }
        otps.remove(otp.id);
        return otp;
    }

    private Object otpVerify(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        DeviceSession session = deviceSession(c, body);
        checkSignature(c, BackendCrypto.b64(session.sessionKey));
        String code;
        try {
            code = BackendCrypto.decryptWithSession(session.sessionKey, str(body, "otp"));
        } catch (Exception e) {
            throw new ApiException(400, "OTP001", "The OTP could not be read");
        }
        Otp otp = checkOtp(str(body, "otp_id"), code, session.deviceId);
        if (!otp.purpose.equals("login")) {
            throw new ApiException(200, "OTP002", "OTP request not found. Please request a new OTP.");
        }
        session.sessionKey = BackendCrypto.randomBytes(32);
        String sek = BackendCrypto.wrapSessionKey(session.sessionKey);
        String publicKey = str(body, "public_key");
        User user = findUser(identityOf(otp.regType, otp.email, otp.countryCode, otp.mobile, otp.aadhaar));
        JsonObject data;
        if (user == null) {
            Ticket ticket = new Ticket();
            ticket.id = UUID.randomUUID().toString();
            ticket.otp = otp;
            ticket.sessionKey = session.sessionKey;
            ticket.publicKey = publicKey;
            ticket.pukV2 = session.pukV2;
            ticket.expiresAt = System.currentTimeMillis() + 30 * 60 * 1000L;
            tickets.put(ticket.id, ticket);
            data = new JsonObject();
            data.addProperty("otp_verified", true);
            data.addProperty("initial_registration", true);
            data.addProperty("profile_submit_url", api("/employee/register/" + ticket.id));
        } else {
            if (!publicKey.isEmpty()) {
                user.orgPublicKey = publicKey;
            }
            if (!session.pukV2.isEmpty()) {
                user.e2eeKey = session.pukV2;
            }
            data = loginBlock(user, session.sessionKey, session.deviceId);
            data.addProperty("initial_registration", false);
        }
        data.addProperty("sek", sek);
        return success("OTP verified", data);
    }

    /**
     * The new user's profile, posted to profile_submit_url: creates the account (XMPP included) and
     * answers with the credential block under the session key of the verified sign-in (no new sek).
     */
    private Object profileSubmit(Call c, String ticketId) throws Exception {
        requireMethod(c, "POST");
        Ticket ticket = tickets.get(ticketId);
        if (ticket == null || System.currentTimeMillis() > ticket.expiresAt) {
            tickets.remove(ticketId);
            throw new ApiException(401, "REG002", "Registration expired. Please sign in again.");
        }
        String headerName = BackendCrypto.signatureHeaderName(c.body);
        if (c.header(headerName) != null) {
            checkSignature(c, BackendCrypto.b64(ticket.sessionKey));
        }
        JsonObject body = c.json();
        Otp otp = ticket.otp;
        String identity = identityOf(otp.regType, otp.email, otp.countryCode, otp.mobile, otp.aadhaar);
        User user = findUser(identity);
        if (user == null) {
            user = new User();
            user.identity = identity;
            user.regType = otp.regType;
            user.email = otp.email;
            user.countryCode = otp.countryCode;
            user.mobile = otp.mobile;
            user.aadhaar = otp.aadhaar;
            applyProfile(user, body, true);
            createAccount(user);
        } else {
            applyProfile(user, body, true);
        }
        String publicKey = str(body, "public_key");
        user.orgPublicKey = publicKey.isEmpty() ? ticket.publicKey : publicKey;
        user.e2eeKey = ticket.pukV2;
        tickets.remove(ticketId);
        JsonObject data = loginBlock(user, ticket.sessionKey, otp.deviceId);
        data.addProperty("initial_registration", false);
        return success("Registration complete", data);
    }

    private User findUser(String identity) {
        for (User u : users.values()) {
            if (!u.deleted && identity.equals(u.identity)) {
                return u;
            }
        }
        return null;
    }

    private User userByJid(String jid) {
        String bare = jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
        String local = bare.contains("@") ? bare.substring(0, bare.indexOf('@')) : bare;
        for (User u : users.values()) {
            if (!u.deleted && u.localpart.equalsIgnoreCase(local)) {
                return u;
            }
        }
        return null;
    }

    /** Creates a user directly (for tests that need a known user or contacts). */
    public User addUser(String regType, String loginId, String countryCode, JsonObject profile) throws IOException {
        User user = new User();
        user.regType = regType;
        switch (regType) {
            case "M":
                user.mobile = loginId;
                user.countryCode = countryCode == null || countryCode.isEmpty() ? "91" : countryCode;
                break;
            case "E":
                user.email = loginId;
                break;
            default:
                user.aadhaar = loginId;
        }
        user.identity = identityOf(regType, user.email, user.countryCode, user.mobile, user.aadhaar);
        User existing = findUser(user.identity);
        if (existing != null) {
            return existing;
        }
        applyProfile(user, profile == null ? new JsonObject() : profile, true);
        createAccount(user);
        return user;
    }

    /** Registers the user's XMPP account on the local prosody and records the user. */
    private void createAccount(User user) throws IOException {
        String base;
        switch (user.regType) {
            case "M":
                base = "m" + user.countryCode + user.mobile;
                break;
            case "E":
                base = user.email.substring(0, user.email.indexOf('@')).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "");
                break;
            default:
                base = "a" + user.aadhaar.replaceAll("[^0-9]", "");
                if (base.length() > 5) {
                    base = "a" + base.substring(base.length() - 4) + Integer.toHexString(user.aadhaar.hashCode() & 0xffff);
                }
        }
        String local = base.isEmpty() ? "user" : base;
        int n = 1;
        while (localpartTaken(local)) {
            local = base + "." + (++n);
        }
        user.localpart = local;
        user.jid = local + "@" + xmpp.getDomain();
        user.xmppPassword = BackendCrypto.xmppPassword(local);
        user.backupKey = BackendCrypto.xmppPassword("backup:" + local) + BackendCrypto.xmppPassword("key:" + local).substring(0, 4);
        xmpp.ensureAccount(local, user.xmppPassword);
        users.put(user.id, user);
    }

    private boolean localpartTaken(String local) {
        for (User u : users.values()) {
            if (!u.deleted && local.equalsIgnoreCase(u.localpart)) {
                return true;
            }
        }
        return false;
    }

    /** The date of birth the app reads as none. */
    private static final String NO_DOB = "01-01-0001";

    private static final String[] PROFILE_SKIP = {"reg_type", "otp", "otp_id", "consent", "device_info", "public_key", "aadhaar"};

    /** Copies the posted profile fields; "X" clears a field (as the profile screens send it). */
    private void applyProfile(User user, JsonObject body, boolean registration) {
        Map<String, String> p = user.profile;
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            boolean skip = false;
            for (String s : PROFILE_SKIP) {
                skip |= s.equals(key);
            }
            if (skip || e.getValue().isJsonNull() || e.getValue().isJsonObject() || e.getValue().isJsonArray()) {
                continue;
            }
            String value = e.getValue().getAsString().trim();
            if (key.equals("photo")) {
                if (!value.isEmpty() && !value.equals("X")) {
                    try {
                        user.photo = BackendCrypto.unb64(value);
                    } catch (Exception ex) {
                        user.photo = null;
                    }
                } else {
                    user.photo = null;
                }
                continue;
            }
            if (value.equals("X")) {
                p.put(key, key.equals("dob") ? NO_DOB : "");
                if (key.equals("mobile")) {
                    user.mobile = "";
                } else if (key.equals("email")) {
                    user.email = "";
                }
                continue;
            }
            if (key.equals("mobile") && !registration && value.isEmpty()) {
                continue;
            }
            p.put(key, value);
            if (key.equals("user_type_id")) {
                p.put("user_type", nameOf(USER_TYPES, value));
            } else if (key.equals("country_id")) {
                p.put("country", nameOf(COUNTRIES, value));
            } else if (key.equals("state_id")) {
                p.put("state", nameOf(STATES, value));
            } else if (key.equals("district_id")) {
                p.put("district", nameOf(DISTRICTS, value));
            }
        }
        if (registration) {
            p.putIfAbsent("name", "");
            p.putIfAbsent("designation", "");
            p.putIfAbsent("ou", "");
            p.putIfAbsent("gender", "");
            p.putIfAbsent("dob", NO_DOB);
            p.putIfAbsent("user_type", "");
            p.putIfAbsent("app_type", "A");
            p.putIfAbsent("account_status", "V");
            p.put("active", p.get("name").isEmpty() ? "D" : "Y");
            p.put("registration_mode", user.regType);
            p.putIfAbsent("e2ee", "v2");
        }
    }

    private JsonObject profileJson(User user) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : user.profile.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        o.addProperty("jid", user.jid);
        o.addProperty("email", user.email);
        o.addProperty("mobile", user.mobile);
        o.addProperty("mobile_country_code", user.countryCode);
        o.addProperty("photo", user.photo == null ? "" : api("/employee/photo/" + user.localpart));
        o.addProperty("aadhaar_linked", !user.aadhaar.isEmpty());
        return o;
    }

    /** What a contact sync returns about a user. */
    private JsonObject contactJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("jid", u.jid);
        o.addProperty("name", u.profile.getOrDefault("name", ""));
        o.addProperty("designation", u.profile.getOrDefault("designation", ""));
        o.addProperty("email", u.email);
        o.addProperty("mobile", u.mobile);
        o.addProperty("photo", u.photo == null ? "" : api("/employee/photo/" + u.localpart));
        o.addProperty("gender", u.profile.getOrDefault("gender", ""));
        o.addProperty("organization", u.profile.getOrDefault("ou", ""));
        o.addProperty("puk_v2", u.e2eeKey);
        o.addProperty("app_type", u.profile.getOrDefault("app_type", "A"));
        o.addProperty("account_status", u.profile.getOrDefault("account_status", "V"));
        o.addProperty("user_type", u.profile.getOrDefault("user_type", ""));
        o.addProperty("active", u.profile.getOrDefault("active", "Y"));
        o.addProperty("e2ee", u.profile.getOrDefault("e2ee", "v2"));
        return o;
    }

    private static final String[] ENDPOINTS = {
            "auth-refresh", "/employee/refresh",
            "auth-logout", "/employee/logout",
            "key", "/key",
            "update-reg-id", "/employee/update-reg-id",
            "contact-phonebook-sync", "/contact/phonebook-sync",
            "contact-roster-sync", "/contact/roster-sync",
            "contact-email", "/contact/email",
            "personal-profile", "/employee/personal-profile",
            "profile-sync", "/employee/profile-sync",
            "delete-account", "/employee/delete-account",
            "audit-log", "/audit-log",
            "group-management", "/group-management",
            "turn-auth", "/turn/access",
            "master-ministry-categories", "/master/ministry-categories",
            "master-user-types", "/master/usertypes",
            "master-countries", "/master/countries",
            "master-states", "/master/states/{country_id}",
            "master-districts", "/master/districts/{state_id}",
            "master-account-delete-reasons", "/master/account/delete-reasons",
            "messaging-email", "/messaging/email/",
    };

    /** Every named endpoint, pointing at this replacement (portal and DigiLocker URLs at its root). */
    public Map<String, String> endpoints() {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < ENDPOINTS.length; i += 2) {
            map.put(ENDPOINTS[i], api(ENDPOINTS[i + 1]));
        }
        map.put("portal-url", baseUrl() + "/portal");
        map.put("digilocker-authorize-url", baseUrl() + "/digilocker/authorize");
        map.put("digilocker-redirect-uri", baseUrl() + "/digilocker/callback");
        map.put("digilocker-token-url", baseUrl() + "/digilocker/token");
        map.put("digilocker-upload-url", baseUrl() + "/digilocker/upload");
        return map;
    }

    private String issueToken(String userId, String sessionId, String type, String jti, long ttlSeconds) {
        User user = users.get(userId);
        long now = System.currentTimeMillis() / 1000L;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.jid);
        claims.addProperty("uid", user.id);
        claims.addProperty("sid", sessionId);
        claims.addProperty("typ", type);
        claims.addProperty("jti", jti);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + ttlSeconds);
        claims.addProperty("permission", BackendSettings.get("jwt.permission", "0"));
        return BackendCrypto.jwt(claims);
    }

    private String[] issueTokens(TokenSession ts) {
        ts.refreshJti = UUID.randomUUID().toString();
        String access = issueToken(ts.userId, ts.id, "access", UUID.randomUUID().toString(), BackendSettings.getInt("jwt.access.ttl", 3600));
        String refresh = issueToken(ts.userId, ts.id, "refresh", ts.refreshJti, BackendSettings.getInt("jwt.refresh.ttl", 2592000));
        return new String[]{access, refresh};
    }

    /**
     * For tests of a user already signed in: what a sign-in on deviceId would store, in plain
     * text: jid, password, backup_key, jwt_access, jwt_refresh, endpoints {name: url}, profile.
     */
    public JsonObject credentialsFor(User user, String deviceId) {
        TokenSession ts = new TokenSession();
        ts.id = UUID.randomUUID().toString();
        ts.userId = user.id;
        ts.deviceId = deviceId;
        String[] tokens = issueTokens(ts);
        tokenSessions.put(ts.id, ts);
        JsonObject o = new JsonObject();
        o.addProperty("jid", user.jid);
        o.addProperty("password", user.xmppPassword);
        o.addProperty("backup_key", user.backupKey);
        o.addProperty("jwt_access", tokens[0]);
        o.addProperty("jwt_refresh", tokens[1]);
        o.addProperty("digilocker_client_id", BackendSettings.get("digilocker.client_id", "gim-local"));
        o.addProperty("digilocker_secret", BackendSettings.get("digilocker.secret", BackendCrypto.xmppPassword("digilocker")));
        JsonObject endpoints = new JsonObject();
        for (Map.Entry<String, String> e : endpoints().entrySet()) {
            endpoints.addProperty(e.getKey(), e.getValue());
        }
        o.add("endpoints", endpoints);
        o.add("profile", profileJson(user));
        return o;
    }

    /** The credential block of a successful sign-in, every secret under the session key. */
    private JsonObject loginBlock(User user, byte[] sessionKey, String deviceId) {
        TokenSession ts = new TokenSession();
        ts.id = UUID.randomUUID().toString();
        ts.userId = user.id;
        ts.deviceId = deviceId;
        String[] tokens = issueTokens(ts);
        tokenSessions.put(ts.id, ts);

        JsonObject credential = new JsonObject();
        credential.addProperty("jid", user.jid);
        credential.addProperty("password", BackendCrypto.encryptWithSession(sessionKey, user.xmppPassword));
        credential.addProperty("backup_key", BackendCrypto.encryptWithSession(sessionKey, user.backupKey));
        credential.addProperty("jwt_access", BackendCrypto.encryptWithSession(sessionKey, tokens[0]));
        credential.addProperty("jwt_refresh", BackendCrypto.encryptWithSession(sessionKey, tokens[1]));
        credential.addProperty("digilocker_client_id", BackendCrypto.encryptWithSession(sessionKey, BackendSettings.get("digilocker.client_id", "gim-local")));
        credential.addProperty("digilocker_secret", BackendCrypto.encryptWithSession(sessionKey, BackendSettings.get("digilocker.secret", BackendCrypto.xmppPassword("digilocker"))));

        JsonObject data = new JsonObject();
        data.addProperty("otp_verified", true);
        data.add("credential", credential);
        data.addProperty("signature", user.orgPublicKey.isEmpty() ? ""
                : BackendCrypto.sign(BackendSettings.get("server.sign.private"), BackendCrypto.unb64(user.orgPublicKey)));
        JsonArray endpoints = new JsonArray();
        for (Map.Entry<String, String> e : endpoints().entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getKey());
            o.addProperty("url", BackendCrypto.encryptWithSession(sessionKey, e.getValue()));
            endpoints.add(o);
        }
        data.add("api_endpoints", endpoints);
        data.add("profile", profileJson(user));
        data.add("groups", groupsOf(user));
        data.add("lists", new JsonArray());
        return data;
    }

    // ------------------------------------------------------------------ tokens

    private TokenSession tokenSession(JsonObject claims) {
        if (claims == null) {
            return null;
        }
        TokenSession ts = tokenSessions.get(str(claims, "sid"));
        if (ts == null || ts.revoked) {
            return null;
        }
        User user = users.get(ts.userId);
        return user == null || user.deleted ? null : ts;
    }

    private static String bearer(Call c) {
        String auth = c.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return auth.substring(7).trim();
    }

    /** The user of a valid, unexpired access token; else AUTH003 (session expired). */
    private User auth(Call c) throws ApiException {
        JsonObject claims = BackendCrypto.jwtClaims(bearer(c));
        TokenSession ts = tokenSession(claims);
        if (ts == null || !"access".equals(str(claims, "typ"))
                || claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000L) {
            throw new ApiException(401, "AUTH003", "Session expired. Please sign in again.");
        }
        return users.get(ts.userId);
    }

    private Object refresh(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        String token = bearer(c);
        if (token == null || token.isEmpty()) {
            token = str(body, "access_token");
        }
        JsonObject claims = BackendCrypto.jwtClaims(token);
        TokenSession ts = tokenSession(claims);
        if (ts == null) {
            throw new ApiException(401, "AUTH004", "Session ended. Please sign in again.");
        }
        String[] tokens = issueTokens(ts);
        JsonObject data = new JsonObject();
        data.addProperty("token", tokens[0]);
        data.addProperty("refresh_token", tokens[1]);
        return success("Token refreshed", data);
    }

    private Object logout(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        TokenSession ts = tokenSession(BackendCrypto.jwtClaims(str(body, "refresh_token")));
        if (ts == null) {
            ts = tokenSession(BackendCrypto.jwtClaims(bearer(c)));
        }
        if (ts == null) {
            throw new ApiException(401, "AUTH003", "Session expired. Please sign in again.");
        }
        ts.revoked = true;
        return success("Logged out", new JsonObject());
    }

    // ------------------------------------------------------------------ profile

    private Object profileSync(Call c) throws Exception {
        User user = auth(c);
        JsonObject data = new JsonObject();
        data.add("profile", profileJson(user));
        data.add("groups", groupsOf(user));
        data.add("lists", new JsonArray());
        return success("Profile", data);
    }

    private Object personalProfile(Call c) throws Exception {
        User user = auth(c);
        if (c.method.equals("GET")) {
            return success("Profile", profileJson(user));
        }
        applyProfile(user, c.json(), false);
        if (!user.profile.getOrDefault("name", "").isEmpty()) {
            user.profile.put("active", "Y");
        }
        JsonObject refresh = new JsonObject();
        refresh.addProperty("entity", "CONTACT");
        refresh.addProperty("jid", user.jid);
        for (String holder : contactHolders.getOrDefault(user.jid, Set.of())) {
            command(holder, "REFRESH", refresh);
        }
        return success("Profile updated", profileJson(user));
    }

    private Object photo(Call c, String localpart) throws Exception {
        User user = userByJid(localpart);
        if (user == null || user.photo == null) {
            throw new ApiException(404, "PHO001", "No photo");
        }
        return user.photo;
    }

    private Object updateRegId(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        Otp otp = issueOtp("update", "user:" + user.id, user.id, body);
        return success(otpInfo(otp), otpData(otp, api("/employee/update-reg-id/verify"), 0));
    }

    private Object updateRegIdVerify(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        Otp otp = checkOtp(str(body, "otp_id"), BackendCrypto.openOrPlain(str(body, "otp")), "user:" + user.id);
        switch (otp.regType) {
            case "M":
                user.mobile = otp.mobile;
                user.countryCode = otp.countryCode;
                break;
            case "E":
                user.email = otp.email;
                break;
            default:
                user.aadhaar = otp.aadhaar;
        }
        if (user.regType.equals(otp.regType)) {
            user.identity = identityOf(user.regType, user.email, user.countryCode, user.mobile, user.aadhaar);
        }
        JsonObject data = profileJson(user);
        data.addProperty("otp_verified", true);
        return success("Updated", data);
    }

    private Object deleteAccount(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        user.deleted = true;
        user.profile.put("delete_reason", str(body, "reason_code") + " " + str(body, "other_reason"));
        for (TokenSession ts : tokenSessions.values()) {
            if (ts.userId.equals(user.id)) {
                ts.revoked = true;
            }
        }
        try {
            xmpp.removeAccount(user.localpart, user.xmppPassword);
        } catch (IOException e) {
            System.out.println("[backend] XMPP account of " + user.jid + " not removed: " + e);
        }
        return success("Account deleted", new JsonObject());
    }

    private Object serverKey(Call c) throws Exception {
        auth(c);
        JsonObject data = new JsonObject();
        data.addProperty("puk", BackendSettings.get("server.ecdh.public"));
        return success("Key", data);
    }

    private Object fmtPublicKey(Call c) throws Exception {
        User user = auth(c);
        String publicKey = str(c.json(), "public_key");
        if (publicKey.isEmpty()) {
            throw new ApiException(400, "FMT001", "public_key is required");
        }
        user.orgPublicKey = publicKey;
        JsonObject data = new JsonObject();
        data.addProperty("signature", BackendCrypto.sign(BackendSettings.get("server.sign.private"), BackendCrypto.unb64(publicKey)));
        return success("Key registered", data);
    }

    private Object reportMessage(Call c) throws Exception {
        User user = auth(c);
        JsonObject report = c.json();
        report.addProperty("reported_by", user.jid);
        report.addProperty("time", System.currentTimeMillis());
        synchronized (reports) {
            reports.add(report);
            JsonObject data = new JsonObject();
            data.addProperty("status", "success");
            data.addProperty("id", reports.size());
            return success("Reported", data);
        }
    }

    private Object auditLog(Call c) throws Exception {
        User user = auth(c);
        JsonObject entry = c.json();
        entry.addProperty("jid", user.jid);
        entry.addProperty("time", System.currentTimeMillis());
        synchronized (auditLog) {
            auditLog.add(entry);
            JsonObject data = new JsonObject();
            data.addProperty("id", auditLog.size());
            return success("Logged", data);
        }
    }

    /** The message reports received so far (for tests). */
    public List<JsonObject> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /** The audit entries received so far (for tests). */
    public List<JsonObject> getAuditLog() {
        synchronized (auditLog) {
            return new ArrayList<>(auditLog);
        }
    }

    public Collection<User> getUsers() {
        return users.values();
    }

    /** A chat archive the app posts to be mailed to the user: kept in the outbox. */
    private Object mailChat(Call c) throws Exception {
        User user = auth(c);
        requireMethod(c, "POST");
        if (user.email.isEmpty()) {
            throw new ApiException(400, "MAIL001", "Email id not updated");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", user.email);
        mail.addProperty("from", user.jid);
        mail.addProperty("body", c.body);
        mail.addProperty("time", System.currentTimeMillis());
        synchronized (outbox) {
            outbox.add(mail);
            JsonObject data = new JsonObject();
            data.addProperty("id", outbox.size());
            data.addProperty("to", user.email);
            return success("Mail queued to " + user.email, data);
        }
    }

    /** The mails queued so far (for tests). */
    public List<JsonObject> getOutbox() {
        synchronized (outbox) {
            return new ArrayList<>(outbox);
        }
    }

    /** The portal's pages: the download page ("get", also release_url), FAQ and release notes. */
    private Object portal(Call c, String page) {
        String version = BackendSettings.get("app.current_app_version", "");
        String title;
        String text;
        if (page.isEmpty() || page.equals("get")) {
            title = "Download";
            text = version.isEmpty() ? "The latest release is the one installed." : "The latest release is version " + version + ".";
        } else if (page.equals("android/faq")) {
            title = "Frequently asked questions";
            text = "Sign in with your email, mobile number or Aadhaar and the OTP sent to you.";
        } else if (page.startsWith("rn/android/")) {
            title = "Release notes " + page.substring("rn/android/".length());
            text = "Release notes of version " + page.substring("rn/android/".length()) + ".";
        } else {
            return new HtmlPage(404, "<html><body><h1>Not found</h1><p>" + XmppRegistrar.escape(page) + "</p></body></html>");
        }
        return new HtmlPage(200, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + XmppRegistrar.escape(text) + "</p></body></html>");
    }

    static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
    }

    private final Map<String, String[]> digilockerCodes = new ConcurrentHashMap<>();
    private final Map<String, String> digilockerTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> digilockerFiles = new ConcurrentHashMap<>();

    /** The DigiLocker files uploaded so far, by path (for tests). */
    public Map<String, byte[]> getDigilockerFiles() {
        return new LinkedHashMap<>(digilockerFiles);
    }

    /**
     * A small DigiLocker stand-in: authorize (the user consents: redirect with a code), token
     * (code for an access token, checked against the client id and secret the credential block
     * gave), upload (Bearer token, header "path").
     */
    private Object digilocker(Call c, String what) throws Exception {
        String clientId = BackendSettings.get("digilocker.client_id", "gim-local");
        String secret = BackendSettings.get("digilocker.secret", BackendCrypto.xmppPassword("digilocker"));
        switch (what) {
            // The authorize step answers at once with a redirect carrying a fresh code. It shows
            // no sign-in or consent page, as DigiLocker's authorize step does. It also takes any
            // non-empty redirect_uri rather than only one registered for the client.
            case "authorize": {
                String redirect = c.query.getOrDefault("redirect_uri", "");
                if (!clientId.equals(c.query.get("client_id")) || redirect.isEmpty()) {
                    return new HtmlPage(400, "<html><body><h1>Unknown client</h1></body></html>");
                }
                String code = BackendCrypto.randomText(24);
                digilockerCodes.put(code, new String[]{redirect, String.valueOf(System.currentTimeMillis() + 600000L)});
                String state = c.query.getOrDefault("state", "");
                return new Redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                        + "&state=" + java.net.URLEncoder.encode(state, StandardCharsets.UTF_8));
            }
            case "callback":
                return new HtmlPage(200, "<html><body><h1>DigiLocker linked</h1><p>You can return to the app.</p></body></html>");
            // The token step reads the form without checking grant_type or redirect_uri, both of
            // which an OAuth 2.0 token request (RFC 6749) carries and the server checks. A failure
            // reaches the client through handle() as HTTP 400 with this back end's
            // status/message/code body, not OAuth's error and error_description fields.
            case "token": {
                requireMethod(c, "POST");
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : c.body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                String[] issued = digilockerCodes.remove(form.getOrDefault("code", ""));
                if (issued == null || Long.parseLong(issued[1]) < System.currentTimeMillis()
                        || !clientId.equals(form.get("client_id")) || !secret.equals(form.get("client_secret"))) {
                    throw new ApiException(400, "invalid_grant", "Code or client not valid");
                }
                String token = BackendCrypto.randomText(32);
                digilockerTokens.put(token, issued[0]);
                JsonObject o = new JsonObject();
                o.addProperty("access_token", token);
                o.addProperty("token_type", "Bearer");
                // expires_in promises an hour, but this stub never expires a token: the upload
                // case only checks that the token was once issued.
                o.addProperty("expires_in", 3600);
                return o;
            }
            case "upload": {
                requireMethod(c, "POST");
                String token = bearer(c);
                if (token == null || !digilockerTokens.containsKey(token)) {
                    throw new ApiException(401, "invalid_token", "Not authorised");
                }
                String path = c.header("path");
                if (path == null || path.isEmpty()) {
                    throw new ApiException(400, "no_path", "The path header is required");
                }
                digilockerFiles.put(path, c.bodyBytes);
                JsonObject o = new JsonObject();
                o.addProperty("path", path);
                o.addProperty("size", c.bodyBytes.length);
                return o;
            }
            default:
                throw new ApiException(404, "REQ404", "No such endpoint: " + c.path);
        }
    }

    static final class HtmlPage {
        final int status;
        final String html;

        HtmlPage(int status, String html) {
            this.status = status;
            this.html = html;
        }
    }

    /**
     * A browser asks to sign in as a user (jid, mobile or email): the user's phone gets the
     * WEB_LOGIN message, the browser the QR text to show.
     */
    private Object webSession(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        User user = null;
        for (User u : users.values()) {
            if (u.deleted) {
                continue;
            }
            if ((!str(body, "jid").isEmpty() && u.jid.equalsIgnoreCase(str(body, "jid")))
                    || (!str(body, "mobile").isEmpty() && str(body, "mobile").equals(u.mobile))
                    || (!str(body, "email").isEmpty() && str(body, "email").equalsIgnoreCase(u.email))) {
                user = u;
            }
        }
        if (user == null) {
            throw new ApiException(404, "WEB002", "No such user");
        }
        WebLogin.Session ws = web.create(user.jid);
        sendSystemMessage(user.jid, "WEB_LOGIN", web.announcement(ws, api("/web/logout")).toString());
        JsonObject data = new JsonObject();
        data.addProperty("sid", ws.getSid());
        data.addProperty("qr", ws.getQrText());
        return success("Scan the code with the app", data);
    }

    /** The app's logout_service: {wsid, logout_token, from}. */
    private Object webLogout(Call c) throws Exception {
        requireMethod(c, "POST");
        JsonObject body = c.json();
        if (!web.logout(str(body, "wsid"), str(body, "logout_token"))) {
            throw new ApiException(400, "WEB003", "Web session not found or token not valid");
        }
        return success("Web session ended", new JsonObject());
    }

    // ------------------------------------------------------------------ contacts

    private static String lastDigits(String number, int n) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > n ? digits.substring(digits.length() - n) : digits;
    }

    private Object phonebookSync(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        Set<String> wanted = new HashSet<>();
        if (body.has("mobiles") && body.get("mobiles").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("mobiles")) {
                wanted.add(lastDigits(e.getAsString(), 10));
            }
        }
        JsonArray contacts = new JsonArray();
        for (User u : users.values()) {
            if (!u.deleted && u != user && !u.mobile.isEmpty() && wanted.contains(lastDigits(u.mobile, 10))) {
                contacts.add(contactJson(u));
                holds(user, u);
            }
        }
        JsonObject data = new JsonObject();
        data.add("contacts", contacts);
        return success(contacts.size() + " contact(s)", data);
    }

    private Object rosterSync(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        JsonArray contacts = new JsonArray();
        if (body.has("username") && body.get("username").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("username")) {
                User u = userByJid(e.getAsString());
                if (u != null) {
                    contacts.add(contactJson(u));
                    holds(user, u);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("contacts", contacts);
        return success(contacts.size() + " contact(s)", data);
    }

    private Object contactEmail(Call c) throws Exception {
        auth(c);
        String key = str(c.json(), "key").toLowerCase(Locale.ROOT);
        for (User u : users.values()) {
            if (!u.deleted && !u.email.isEmpty() && u.email.equalsIgnoreCase(key)) {
                return success("Found", contactJson(u));
            }
        }
        throw new ApiException(200, "CON001", "No user with this email");
    }

    private Object invite(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        synchronized (invitations) {
            String id = str(body, "id");
            JsonObject data = new JsonObject();
            if (!id.isEmpty()) {
                for (JsonObject inv : invitations) {
                    if (str(inv, "id").equals(id) && str(inv, "from").equals(user.jid)) {
                        inv.addProperty("sent", str(inv, "sent").isEmpty() ? "1" : String.valueOf(Integer.parseInt(str(inv, "sent")) + 1));
                        data.addProperty("status", "resent");
                        return success("Invitation sent again", data);
                    }
                }
                throw new ApiException(404, "INV001", "No such invitation");
            }
            String mobile = str(body, "mobile");
            String email = str(body, "email");
            for (User u : users.values()) {
                if (!u.deleted && u != user && (!mobile.isEmpty() && !u.mobile.isEmpty() && lastDigits(u.mobile, 10).equals(lastDigits(mobile, 10))
                        || !email.isEmpty() && u.email.equalsIgnoreCase(email))) {
                    data.addProperty("status", "User already registered");
                    return success("Already registered", data);
                }
            }
            JsonObject inv = new JsonObject();
            inv.addProperty("id", String.valueOf(invitations.size() + 1));
            inv.addProperty("from", user.jid);
            inv.addProperty("mobile_no", str(body, "mobile"));
            inv.addProperty("email", str(body, "email"));
            inv.addProperty("user_type", str(body, "user_type"));
            invitations.add(inv);
            data.addProperty("status", "sent");
            data.addProperty("id", str(inv, "id"));
            return success("Invitation sent", data);
        }
    }

    private Object invitationList(Call c) throws Exception {
        User user = auth(c);
        JsonArray list = new JsonArray();
        synchronized (invitations) {
            for (JsonObject inv : invitations) {
                if (str(inv, "from").equals(user.jid)) {
                    list.add(inv.deepCopy());
                }
            }
        }
        return success("Invitations", list);
    }

    // ------------------------------------------------------------------ masters

    private static final String[][] USER_TYPES = {
            {"1", "Citizen"}, {"2", "Student"}, {"3", "Private sector employee"}, {"4", "Self employed"},
            {"5", "Government employee"}};
    private static final String[][] MINISTRY_CATEGORIES = {
            {"1", "Central Government Ministry"}, {"2", "State Government Department"}, {"3", "Public Sector Undertaking"},
            {"4", "Autonomous Body"}};
    private static final String[][] COUNTRIES = {{"1", "India"}, {"2", "Other"}};
    /** id, name, country id */
    private static final String[][] STATES = {{"1", "Kerala", "1"}, {"2", "Tamil Nadu", "1"}, {"3", "Karnataka", "1"}, {"4", "Delhi", "1"}};
    /** id, name, state id */
    private static final String[][] DISTRICTS = {
            {"1", "Thiruvananthapuram", "1"}, {"2", "Kollam", "1"}, {"3", "Ernakulam", "1"}, {"4", "Kozhikode", "1"},
            {"5", "Chennai", "2"}, {"6", "Madurai", "2"}, {"7", "Bengaluru Urban", "3"}, {"8", "Mysuru", "3"},
            {"9", "New Delhi", "4"}};
    private static final String[][] DELETE_REASONS = {
            {"1", "I have another account"}, {"2", "I no longer use this app"}, {"3", "Privacy concerns"}, {"4", "Other"}};
    private static final String[][] REPORT_REASONS = {
            {"1", "Spam"}, {"2", "Abusive content"}, {"3", "Fraud"}, {"4", "Other"}};

    private static String nameOf(String[][] table, String id) {
        for (String[] row : table) {
            if (row[0].equals(id)) {
                return row[1];
            }
        }
        return "";
    }

    private static JsonArray table(String[][] rows, String nameKey, String parent) {
        JsonArray array = new JsonArray();
        for (String[] row : rows) {
            if (parent != null && (row.length < 3 || !row[2].equals(parent))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", row[0]);
            o.addProperty(nameKey, row[1]);
            array.add(o);
        }
        return array;
    }

    private Object master(Call c, String what) throws Exception {
        auth(c);
        if (what.startsWith("states")) {
            String country = what.contains("/") ? what.substring(what.indexOf('/') + 1) : c.query.getOrDefault("country_id", "");
            return success("States", table(STATES, "name", country));
        }
        if (what.startsWith("districts")) {
            String state = what.contains("/") ? what.substring(what.indexOf('/') + 1) : c.query.getOrDefault("state_id", "");
            return success("Districts", table(DISTRICTS, "name", state));
        }
        switch (what) {
            case "usertypes":
                return success("User types", table(USER_TYPES, "name", null));
            case "message/M001":
                JsonObject message = new JsonObject();
                message.addProperty("message", "Choose the occupation that describes you best. Government employees are asked for their organisation next.");
                return success("Message", message);
            case "ministry-categories":
                return success("Ministry categories", table(MINISTRY_CATEGORIES, "name", null));
            case "countries":
                return success("Countries", table(COUNTRIES, "name", null));
            case "account/delete-reasons":
                return success("Reasons", table(DELETE_REASONS, "reason", null));
            case "message_report_reasons":
                return success("Reasons", table(REPORT_REASONS, "reason", null));
            default:
                throw new ApiException(404, "REQ404", "No such master list: " + what);
        }
    }

    // ------------------------------------------------------------------ groups

    private JsonObject memberJson(String jid, JsonObject given) {
        JsonObject m = new JsonObject();
        User u = userByJid(jid);
        m.addProperty("jid", u != null ? u.jid : jid);
        m.addProperty("name", u != null ? u.profile.getOrDefault("name", "") : str(given, "name"));
        m.addProperty("organization", u != null ? u.profile.getOrDefault("ou", "") : str(given, "organization"));
        m.addProperty("designation", u != null ? u.profile.getOrDefault("designation", "") : str(given, "designation"));
        m.addProperty("photo", u != null && u.photo != null ? api("/employee/photo/" + u.localpart) : "");
        m.addProperty("vhost", jid.contains("@") ? jid.substring(jid.indexOf('@') + 1) : xmpp.getDomain());
        m.addProperty("affiliation", nameOf(AFFILIATIONS, str(given, "affiliation"), "Member"));
        m.addProperty("role", nameOf(ROLES, str(given, "role"), "Participant"));
        return m;
    }

    /** The codes the app posts (1 member, 3 admin; role 1 participant) and the names it reads. */
    private static final String[][] AFFILIATIONS = {{"1", "Member"}, {"2", "Admin"}, {"3", "Admin"}};
    private static final String[][] ROLES = {{"0", "Visitor"}, {"1", "Participant"}, {"2", "Moderator"}};

    private static String nameOf(String[][] table, String code, String fallback) {
        if (code.isEmpty()) {
            return fallback;
        }
        String name = nameOf(table, code);
        return name.isEmpty() ? code : name;
    }

    private JsonObject groupJson(Group g) {
        JsonObject o = g.attrs.deepCopy();
        o.addProperty("name", g.name);
        o.addProperty("host", g.host);
        o.addProperty("owner", g.owner);
        JsonArray members = new JsonArray();
        for (JsonObject m : g.members.values()) {
            members.add(m.deepCopy());
        }
        o.add("members", members);
        return o;
    }

    private JsonArray groupsOf(User user) {
        JsonArray array = new JsonArray();
        for (Group g : groups.values()) {
            if (!g.dispersed && g.members.containsKey(user.jid)) {
                array.add(groupJson(g));
            }
        }
        return array;
    }

    private Object createGroup(Call c) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        Group g = new Group();
        g.name = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        g.host = "conference." + xmpp.getDomain();
        g.owner = user.jid;
        g.attrs.addProperty("title", str(body, "title"));
        g.attrs.addProperty("description", str(body, "description"));
        g.attrs.addProperty("image", "");
        // No cover chosen: the group's image stands as its cover (the app loads a cover URL).
        g.attrs.addProperty("cover_image", str(body, "cover_image").isEmpty() ? api("/group-image/" + g.name) : str(body, "cover_image"));
        g.attrs.addProperty("hidden", false);
        g.attrs.addProperty("member_only", true);
        g.attrs.addProperty("moderated", false);
        g.attrs.addProperty("password_proteted", false);
        g.attrs.addProperty("group_type", str(body, "group_type"));
        g.attrs.addProperty("group_purpose", str(body, "group_purpose"));
        g.attrs.addProperty("group_creation", str(body, "group_creation"));
        g.attrs.addProperty("e2ee", str(body, "e2ee").isEmpty() ? "N" : str(body, "e2ee"));
        JsonObject owner = new JsonObject();
        owner.addProperty("affiliation", "2");
        owner.addProperty("role", "2");
        g.members.put(user.jid, memberJson(user.jid, owner));
        addMembers(g, body);
        groups.put(g.name + "@" + g.host, g);
        setGroupImage(g, str(body, "image"));
        List<String> others = new ArrayList<>(g.members.keySet());
        others.remove(user.jid);
        try {
            xmpp.createRoom(user.localpart, user.xmppPassword, g.name + "@" + g.host, others, true);
        } catch (IOException e) {
            System.out.println("[backend] MUC room " + g.name + "@" + g.host + " not created (is prosody running?): " + e.getMessage());
        }
        for (String member : others) {
            command(member, "GROUP_MEMBER", groupCommand(g, "ADD", member));
        }
        JsonObject data = new JsonObject();
        data.addProperty("group_name", g.name);
        data.addProperty("host", g.host);
        return success("Group created", data);
    }

    private final Map<String, byte[]> groupImages = new ConcurrentHashMap<>();

    /**
     * A group image arrives as base64 and is served at its URL (+ "/original/photo.jpg"); a group
     * without one still has the URL (the app always loads one), which answers 404 until it is set.
     */
    private void setGroupImage(Group g, String base64) {
        byte[] image = null;
        if (!base64.isEmpty() && !base64.startsWith("http")) {
            try {
                image = BackendCrypto.unb64(base64);
            } catch (Exception e) {
                image = null;
            }
        }
        if (image == null || image.length == 0) {
            groupImages.remove(g.name);
            g.attrs.addProperty("image", base64.startsWith("http") ? base64 : api("/group-image/" + g.name));
        } else {
            groupImages.put(g.name, image);
            g.attrs.addProperty("image", api("/group-image/" + g.name));
        }
    }

    private void addMembers(Group g, JsonObject body) {
        if (body.has("member") && body.get("member").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("member")) {
                JsonObject m = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String jid = e.isJsonObject() ? str(m, "jid") : e.getAsString();
                if (jid.isEmpty()) {
                    continue;
                }
                User u = userByJid(jid);
                String key = u != null ? u.jid : jid;
                if (!g.members.containsKey(key) || m.has("affiliation")) {
                    g.members.put(key, memberJson(key, m));
                }
            }
        }
    }

    /** The member jids a request's "member" array names (as jids or objects with a jid). */
    private Set<String> named(JsonObject body) {
        Set<String> jids = new java.util.LinkedHashSet<>();
        if (body.has("member") && body.get("member").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("member")) {
                String jid = e.isJsonObject() ? str(e.getAsJsonObject(), "jid") : e.getAsString();
                User u = userByJid(jid);
                jids.add(u != null ? u.jid : jid);
            }
        }
        return jids;
    }

    /** Applies affiliation changes to the group's MUC room, acting as the group's owner. */
    private void roomAffiliations(Group g, Map<String, String> affiliations) {
        User owner = userByJid(g.owner);
        if (owner == null || affiliations.isEmpty()) {
            return;
        }
        try {
            xmpp.setAffiliations(owner.localpart, owner.xmppPassword, g.name + "@" + g.host, affiliations);
        } catch (IOException e) {
            System.out.println("[backend] MUC room " + g.name + "@" + g.host + " affiliations not set: " + e.getMessage());
        }
    }

    private Object groupCall(Call c, String[] seg) throws Exception {
        User user = auth(c);
        String key = (seg[1] + "@" + seg[2]).toLowerCase(Locale.ROOT);
        Group g = groups.get(key);
        if (g == null || g.dispersed) {
            throw new ApiException(404, "GRP001", "No such group");
        }
        boolean isMember = g.members.containsKey(user.jid);
        if (seg.length == 3) {
            if (c.method.equals("PUT") || c.method.equals("POST")) {
                if (!isMember) {
                    throw new ApiException(403, "GRP002", "Not a member of this group");
                }
                JsonObject body = c.json();
                String name = str(body, "attr_name");
                if (name.isEmpty() || name.equals("name") || name.equals("host") || name.equals("members")) {
                    throw new ApiException(400, "GRP003", "This attribute cannot be changed");
                }
                if (name.equals("image") || name.equals("photo")) {
                    setGroupImage(g, str(body, "attr_val"));
                } else {
                    g.attrs.add(name, body.get("attr_val"));
                }
                JsonObject update = groupCommand(g, "UPDATE", user.jid);
                update.addProperty("attr", name);
                update.addProperty("val", g.attrs.get(name).isJsonPrimitive() ? g.attrs.get(name).getAsString() : g.attrs.get(name).toString());
                tellMembers(g, user.jid, "GROUP", update);
                return success("Group updated", groupJson(g));
            }
            if (c.method.equals("DELETE")) {
                g.members.remove(user.jid);
                tellMembers(g, user.jid, "GROUP_MEMBER", groupCommand(g, "REMOVE", user.jid));
                return success("Left the group", new JsonObject());
            }
            if (!isMember) {
                throw new ApiException(403, "GRP002", "Not a member of this group");
            }
            return success("Group", groupJson(g));
        }
        if (seg[3].equals("disperse")) {
            if (!g.owner.equals(user.jid)) {
                throw new ApiException(403, "GRP004", "Only the owner can disperse the group");
            }
            g.dispersed = true;
            for (String member : g.members.keySet()) {
                if (!member.equals(user.jid)) {
                    command(member, "GROUP", groupCommand(g, "DISPERSE", member));
                }
            }
            try {
                xmpp.destroyRoom(user.localpart, user.xmppPassword, key, "The group was dispersed");
            } catch (IOException e) {
                System.out.println("[backend] MUC room " + key + " not destroyed: " + e.getMessage());
            }
            return success("Group dispersed", new JsonObject());
        }
        if (seg[3].equals("member")) {
            if (!isMember) {
                throw new ApiException(403, "GRP002", "Not a member of this group");
            }
            if (seg.length == 4) {
                if (c.method.equals("GET")) {
                    JsonArray members = new JsonArray();
                    for (JsonObject m : g.members.values()) {
                        members.add(m.deepCopy());
                    }
                    return success("Members", members);
                }
                JsonObject body = c.json();
                Set<String> before = new HashSet<>(g.members.keySet());
                Set<String> named = named(body);
                addMembers(g, body);
                for (String member : g.members.keySet()) {
                    if (before.contains(member) && named.contains(member)) {
                        // A member named again (its affiliation changed): the others get its new details.
                        JsonObject updated = groupCommand(g, "UPDATE", member);
                        updated.addProperty("member_detail", g.members.get(member).toString());
                        tellMembers(g, user.jid, "GROUP_MEMBER", updated);
                    } else if (!before.contains(member)) {
                        command(member, "GROUP_MEMBER", groupCommand(g, "ADD", member));
                        JsonObject added = groupCommand(g, "ADD", member);
                        added.addProperty("member_detail", g.members.get(member).toString());
                        for (String other : before) {
                            if (!other.equals(user.jid)) {
                                command(other, "GROUP_MEMBER", added);
                            }
                        }
                    }
                }
                Map<String, String> granted = new java.util.LinkedHashMap<>();
                for (String memberJid : named) {
                    if (g.members.containsKey(memberJid) && !memberJid.equals(g.owner)) {
                        granted.put(memberJid, "Admin".equals(str(g.members.get(memberJid), "affiliation")) ? "admin" : "member");
                    }
                }
                roomAffiliations(g, granted);
                return success("Members added", groupJson(g));
            }
            String jid = URLDecoder.decode(seg[4], StandardCharsets.UTF_8);
            User u = userByJid(jid);
            String memberKey = u != null ? u.jid : jid;
            if (!memberKey.equals(user.jid) && !g.owner.equals(user.jid)) {
                throw new ApiException(403, "GRP005", "Only the owner can remove members");
            }
            if (g.members.remove(memberKey) == null) {
                throw new ApiException(404, "GRP006", "Not a member: " + jid);
            }
            Map<String, String> changed = new java.util.LinkedHashMap<>();
            if (memberKey.equals(g.owner)) {
                // The owner leaves: another admin (else any member) owns the group and its room from now on.
                String heir = null;
                for (JsonObject m : g.members.values()) {
                    if (heir == null || "Admin".equals(str(m, "affiliation")) && !"Admin".equals(str(g.members.get(heir), "affiliation"))) {
                        heir = str(m, "jid");
                    }
                }
                if (heir != null) {
                    changed.put(heir, "owner");
                }
            }
            changed.put(memberKey, "none");
            roomAffiliations(g, changed);
            if (!memberKey.equals(user.jid)) {
                command(memberKey, "GROUP_MEMBER", groupCommand(g, "REMOVE", memberKey));
            }
            tellMembers(g, user.jid, "GROUP_MEMBER", groupCommand(g, "REMOVE", memberKey));
            if (changed.size() > 1) {
                g.owner = changed.keySet().iterator().next();
            }
            return success("Member removed", groupJson(g));
        }
        throw new ApiException(404, "REQ404", "No such endpoint: " + c.path);
    }

    // ------------------------------------------------------------------ calls

    private Object turnAccess(Call c) throws Exception {
        User user = auth(c);
        long expiry = System.currentTimeMillis() / 1000L + 24 * 3600L;
        String sessionId = user.localpart;
        JsonObject data = new JsonObject();
        data.addProperty("expiry", String.valueOf(expiry));
        data.addProperty("session_id", sessionId);
        data.addProperty("password", BackendCrypto.hmacBase64(expiry + ":" + sessionId, BackendSettings.get("jwt.secret")));
        data.addProperty("turn_service", BackendSettings.get("turn.service", "127.0.0.1:3478"));
        return success("TURN access", data);
    }

    /** meeting_detail, readable by the user alone: ECDH of the server key and the user's key. */
    private String meetingDetail(User user, Meeting m, boolean sealedPassword) throws Exception {
        if (user.e2eeKey.isEmpty()) {
            throw new ApiException(400, "MTG002", "No key on record for this user");
        }
        JsonObject cred = new JsonObject();
        cred.addProperty("meetingID", m.meetingId);
        cred.addProperty("password", sealedPassword ? BackendCrypto.sealFor(user.e2eeKey, m.password) : m.password);
        cred.addProperty("id", m.id);
        cred.addProperty("title", m.title);
        cred.addProperty("type", m.callType);
        cred.addProperty("role", m.owner.equals(user.jid) ? "host" : "participant");
        cred.addProperty("participantCount", m.participants.size());
        cred.addProperty("server", BackendSettings.get("signal.url", "http://127.0.0.1:8767"));
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.jid);
        claims.addProperty("typ", "meeting");
        claims.addProperty("meetingID", m.meetingId);
        claims.addProperty("room", m.id);
        claims.addProperty("role", m.owner.equals(user.jid) ? "host" : "participant");
        claims.addProperty("exp", System.currentTimeMillis() / 1000L + 6 * 3600L);
        cred.addProperty("token", BackendCrypto.jwt(claims));
        JsonArray ice = new JsonArray();
        String turnPassword = BackendCrypto.hmacBase64(user.localpart, BackendSettings.get("jwt.secret"));
        for (String service : BackendSettings.get("turn.service", "127.0.0.1:3478").split(",")) {
            JsonObject stun = new JsonObject();
            stun.addProperty("urls", "stun:" + service.trim());
            ice.add(stun);
            JsonObject turn = new JsonObject();
            turn.addProperty("urls", "turn:" + service.trim());
            turn.addProperty("username", user.localpart);
            turn.addProperty("credential", turnPassword);
            ice.add(turn);
        }
        cred.add("iceServers", ice);
        cred.addProperty("config", "{}");
        return sealForE2eeKey(user, cred.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object meetingCall(Call c, String[] seg) throws Exception {
        User user = auth(c);
        JsonObject body = c.json();
        String sub = String.join("/", java.util.Arrays.copyOfRange(seg, 2, seg.length));
        if (sub.isEmpty()) {
            Meeting m = new Meeting();
            m.id = "r" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            m.meetingId = String.valueOf(100000000 + BackendCrypto.RANDOM.nextInt(900000000));
            m.password = BackendCrypto.randomText(8);
            m.owner = user.jid;
            m.title = str(body, "title");
            m.callType = str(body, "call_type");
            m.participants.add(user.jid);
            addGuests(m, body);
            meetings.put(m.meetingId, m);
            JsonObject data = new JsonObject();
            data.addProperty("meeting_detail", meetingDetail(user, m, seg[0].equals("bvcalpha")));
            data.addProperty("meetingID", m.meetingId);
            return success("Meeting created", data);
        }
        String meetingId = str(body, "meetingID");
        Meeting m = meetings.get(meetingId);
        if (m == null || !m.active) {
            throw new ApiException(404, "MTG001", "No such meeting");
        }
        if (!str(body, "password").isEmpty() && !BackendCrypto.openOrPlain(str(body, "password")).equals(m.password)
                && !m.guests.contains(user.localpart) && !m.participants.contains(user.jid)) {
            throw new ApiException(403, "MTG003", "Wrong meeting password");
        }
        switch (sub) {
            case "join/active":
                m.participants.add(user.jid);
                JsonObject data = new JsonObject();
                data.addProperty("meeting_detail", meetingDetail(user, m, seg[0].equals("bvcalpha")));
                return success("Joined", data);
            case "participant":
                if (!m.participants.contains(user.jid)) {
                    throw new ApiException(403, "MTG004", "Not in this meeting");
                }
                addGuests(m, body);
                JsonObject added = new JsonObject();
                JsonArray guests = new JsonArray();
                m.guests.forEach(guests::add);
                added.add("guests", guests);
                return success("Participants added", added);
            default:
                throw new ApiException(404, "REQ404", "No such endpoint: " + c.path);
        }
    }

    private void addGuests(Meeting m, JsonObject body) {
        if (body.has("guests") && body.get("guests").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("guests")) {
                String guest = e.isJsonObject() ? str(e.getAsJsonObject(), "jid") : e.getAsString();
                m.guests.add(guest.contains("@") ? guest.substring(0, guest.indexOf('@')).toLowerCase(Locale.ROOT) : guest.toLowerCase(Locale.ROOT));
            }
        }
    }

    private static void requireMethod(Call c, String method) throws ApiException {
        if (!c.method.equals(method)) {
            throw new ApiException(405, "REQ405", "Method not allowed: " + c.method);
        }
    }
}
