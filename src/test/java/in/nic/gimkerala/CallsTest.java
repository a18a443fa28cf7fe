/*
 * Exercises the app's calling screens end to end against a back end started for each test
 * (BackendServer), the local XMPP server and the back end's socket.io signalling. signIn registers
 * Alice as the app's user with EC keys and back-end credentials and connects the app. It also logs
 * Bob in over Smack and queues every message he receives that carries SHIM headers into signals.
 * One-to-one (V1) tests trade typed header messages with the app through bobSends and nextSignal,
 * and negotiate media with a Remote peer connection. Meeting (V2, V3) tests read the invitation
 * from signals, fetch and open the meeting details as Bob, and signal through a Party socket;
 * outcomes are read from MessageStore2's call log through callStatus.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.webrtc.CallActivity;
import in.nic.gimkerala.webrtc.CallActivitySfu;
import in.nic.gimkerala.webrtc.CallActivityXmpp;
import in.nic.gimkerala.webrtc.CallReceiveActivity;
import in.nic.gimkerala.webrtc.SignallingClient;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.shim.packet.Header;
import org.jivesoftware.smackx.shim.packet.HeadersExtension;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import app.core.AppInfo;
import app.core.ContactManager;
import app.core.E2eeSession;
import app.core.IncomingSession;
import app.core.OtpSecretHolder;
import in.nic.gimkerala.webrtc.SignallingClient2;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import stubs.backend.BackendServer;
import stubs.backend.XmppRegistrar;
import stubs.backend.SignalServer;

/**
 * Calls: the incoming-call screen and the one-to-one call over XMPP (V1), the second party played
 * by the test over Smack through the local prosody; meeting calls (V2, V3) through the back end's
 * meeting endpoints and its socket.io signalling (SignalServer), the second party joining the
 * meeting as a user and signalling over a plain socket.io client.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * A ten-digit mobile number starting with 9 that varies from run to run: 9_000_000_000 plus
     * nanoTime modulo 999_999_999, so a remainder of 123_456_789 gives 9123456789.
     */
    private static final String MOBILE = String.valueOf(9_000_000_000L + System.nanoTime() % 999_999_999L);
    /**
     * A random suffix keeps Bob's XMPP account new to this test.
     */
    private final String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
    private Application ctx;
    private String me;
    private String bobJid;
    private String bobToken;
    private BackendServer.User alice;
    /**
     * Fresh 256-bit EC key pairs for each test instance. The public halves are registered on the
     * back end as each user's E2EE key, Alice's private half is stored as MY_PRI_KEY, and Bob's
     * private half opens what the app seals for him.
     */
    private final KeyPair bobKeys = ecKeys();
    private final KeyPair aliceKeys = ecKeys();
    private XMPPTCPConnection peer;
    /**
     * Filled from Smack's listener thread and drained by nextSignal on the test thread, hence a
     * blocking queue.
     */
    private final BlockingQueue<Message> signals = new LinkedBlockingQueue<>();
    /**
     * Holds every activity opened through open; signOut destroys them so no call screen keeps
     * running into the next test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Order matters here. Alice's key and preferences are in place and the connection singleton is
     * forgotten before the app connects. Camera info and permissions are granted before any call
     * screen opens.
     */
    @Before
    public void signIn() throws Exception {
        PreferenceStore2.clear();
        SignallingClient.resetInstance();
        ctx = RuntimeEnvironment.getApplication();
        BackendServer backend = BackendServer.start();
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Alice");
        // Alice is registered by mobile number with country code 91; Bob, further down, is
        // registered by email with no code.
        alice = backend.addUser("M", MOBILE, "91", profile);
        alice.setE2eeKey(b64(aliceKeys.getPublic().getEncoded()));
        PreferenceStore.putString(ctx, "MY_PRI_KEY", b64(aliceKeys.getPrivate().getEncoded()));
        JsonObject cred = backend.credentialsFor(alice, "calls-device");
        me = cred.get("jid").getAsString();
        PreferenceStore.putString(ctx, "xmpp_jid", me);
        PreferenceStore.putString(ctx, "xmpp_password", cred.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", cred.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", cred.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "turn-auth", cred.getAsJsonObject("endpoints").get("turn-auth").getAsString());
        forgetConnection();
        // A front-facing camera is registered with the shadow camera so that call screens find one
        // when they open.
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        shadowOf(ctx).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE");
        GIMXMPPConnection.getInstance(ctx).connect();
        assertTrue(GIMXMPPConnection.getInstance(ctx).getXmppConnection().isAuthenticated());

        // The same profile object is reused, with its name changed to Bob.
        profile.addProperty("name", "Bob");
        BackendServer.User bobUser = backend.addUser("E", bob + "@example.org", "", profile);
        bobUser.setE2eeKey(b64(bobKeys.getPublic().getEncoded()));
        // Bob's access token authorises his meeting requests in bobJoins.
        bobToken = backend.credentialsFor(bobUser, "bob-device").get("jwt_access").getAsString();
        bobJid = bobUser.getJid();
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(bob, bobUser.getXmppPassword()).setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        // Only messages that carry SHIM headers count as call signals; any other message Bob gets
        // stays out of the queue.
        peer.addSyncStanzaListener(s -> {
            if (s.hasExtension(HeadersExtension.ELEMENT, HeadersExtension.NAMESPACE)) {
                signals.add((Message) s);
            }
        }, StanzaTypeFilter.MESSAGE);
    }

    /** The connection singleton keeps the Application it was first made with; each test has its own. */
    private static void forgetConnection() throws Exception {
        Field instance = GIMXMPPConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a fresh connection
        // with the current Application.
        instance.set(null, null);
    }

    @After
    public void signOut() throws Exception {
        // Screens are destroyed first, while the connection is still up; then both XMPP sides, the
        // back end and the signalling singleton are reset.
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        peer.disconnect();
        GIMXMPPConnection.disconnectManually();
        forgetConnection();
        BackendServer.stop();
        SignallingClient.resetInstance();
        PreferenceStore2.clear();
    }

    /** Bob sends a call signal to the app in SignallingClient's format: SHIM headers and a body. */
    private void bobSends(String type, String room, String body, String... more) throws Exception {
        List<Header> headers = new ArrayList<>();
        headers.add(new Header("type", type));
        headers.add(new Header("room", room));
        // more holds names and values in turn; an odd count throws on the missing last value.
        for (int i = 0; i < more.length; i += 2) {
            headers.add(new Header(more[i], more[i + 1]));
        }
        peer.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(me)).ofType(Message.Type.chat)
                .setBody(body).addExtension(new HeadersExtension(headers)).build());
    }

    /**
     * Returns the value of the first header with that name, or null when the message has no such
     * header.
     */
    private static String header(Message m, String name) {
        for (Header h : HeadersExtension.from(m).getHeaders()) {
            if (h.getName().equals(name)) {
                return h.getValue();
            }
        }
        return null;
    }

    /** The next call signal Bob receives, the main looper kept running meanwhile. */
    private Message nextSignal() throws InterruptedException {
        // Up to 75 polls of 200 ms each, about 15 s, idling the main looper before every poll so
        // the app's queued work can send its signals; returns null on timeout.
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Message m = signals.poll(200, TimeUnit.MILLISECONDS);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * Fails the test when nothing arrives or when the next signal has another type; signals are
     * never skipped here.
     */
    private Message nextSignal(String type) throws InterruptedException {
        Message m = nextSignal();
        assertNotNull("Bob receives " + type, m);
        assertEquals(type, header(m, "type"));
        return m;
    }

    /** Lets the app handle what it was sent (Smack hands stanzas to its async listeners unordered). */
    private static void settle() throws InterruptedException {
        // Five rounds of idling plus a 200 ms sleep, about one second in all.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
    }

    /**
     * setup runs create, start and resume; the controller is kept so signOut can destroy it.
     */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Polls for the next activity the app started, for up to about 15 s, because the ringing
     * screen is started from a signal that arrives on Smack's thread.
     */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 75; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(ctx).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * Bob's CREATE_ROOM carries his display attributes as headers; the app is expected to open
     * CallReceiveActivity with his full JID as b_from.
     */
    @Test
    public void incomingXmppCallRingsAndDeclineSendsDisconnect() throws Exception {
        String room = UUID.randomUUID().toString();
        bobSends("CREATE_ROOM", room, "CREATE_ROOM", "name", "Bob", "designation", "", "time",
                String.valueOf(System.currentTimeMillis()), "photo", "", "b_call_type_video", "N");
        Intent ring = nextStarted();
        assertNotNull("the call signal opens the incoming-call screen", ring);
        assertEquals(CallReceiveActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(bobJid, ring.getStringExtra("b_from"));

        CallReceiveActivity screen = open(CallReceiveActivity.class, ring);
        assertEquals(room, CallReceiveActivity.getRoom(screen));
        // Declining must send DISCONNECT for the same room back to Bob and finish the screen.
        screen.findViewById(R.id.end_call).performClick();
        Message disconnect = nextSignal("DISCONNECT");
        assertEquals(room, header(disconnect, "room"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callerHangingUpWhileRingingClosesTheIncomingCallScreen() throws Exception {
        String room = UUID.randomUUID().toString();
        bobSends("CREATE_ROOM", room, "CREATE_ROOM", "name", "Bob", "b_call_type_video", "N");
        Intent ring = nextStarted();
        assertNotNull(ring);
        CallReceiveActivity screen = open(CallReceiveActivity.class, ring);
        // Up to 50 rounds of about 200 ms each while the DISCONNECT passes through the server and
        // the app's listener.
        bobSends("DISCONNECT", room, "DISCONNECT");
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertTrue("the caller's DISCONNECT ends the ringing", screen.isFinishing());
    }

    @Test
    public void incomingCallWithoutTheVideoAttributeRingsAsAVoiceCall() throws Exception {
        // No b_call_type_video header at all: the screen must label the call as audio and stay
        // open.
        bobSends("CREATE_ROOM", UUID.randomUUID().toString(), "CREATE_ROOM", "name", "Bob");
        Intent ring = nextStarted();
        assertNotNull(ring);
        CallReceiveActivity screen = open(CallReceiveActivity.class, ring);
        assertEquals("Audio Call", ((TextView) screen.findViewById(R.id.call_type_text)).getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void acceptOpensTheCallScreenOfTheCallVersion() {
        // This local map hides the screens field; open still records each controller in the field
        // for signOut.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("V1", CallActivityXmpp.class);
        screens.put("V2", CallActivity.class);
        screens.put("V3", CallActivitySfu.class);
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            // The extras follow the shape of a ringing intent; only b_call_version and the room
            // change from one round to the next.
            Intent in = new Intent(ctx, CallReceiveActivity.class)
                    .putExtra("b_from", bobJid)
                    .putExtra("b_call_signal_type", "CREATE_ROOM")
                    .putExtra("b_call_attributes", "{\"b_call_type_video\":\"N\",\"name\":\"Bob\",\"room\":\"r-" + e.getKey() + "\"}")
                    .putExtra("b_call_version", e.getKey())
                    .putExtra("b_call_meeingid", "m-1")
                    .putExtra("b_call_room", "r-" + e.getKey())
                    .putExtra("b_call_password", "p-1");
            CallReceiveActivity screen = open(CallReceiveActivity.class, in);
            screen.findViewById(R.id.connect_call).performClick();
            // The click starts the call screen synchronously, so the intent is already queued
            // without idling.
            Intent call = shadowOf(ctx).getNextStartedActivity();
            assertEquals(e.getKey(), e.getValue().getName(), call.getComponent().getClassName());
            assertFalse(call.getBooleanExtra("b_call_initiator", true));
            assertEquals(bobJid, call.getStringExtra("b_from"));
            // V1 calls carry no meeting id or room; V2 and V3 pass both on from the ringing
            // intent.
            assertEquals(e.getKey().equals("V1") ? null : "m-1", call.getStringExtra("b_call_meeingid"));
            assertEquals(e.getKey().equals("V1") ? null : "r-" + e.getKey(), call.getStringExtra("b_call_room"));
            assertTrue(screen.isFinishing());
        }
    }

    /** Bob's side of the media: a peer connection of the org.webrtc stand-in. */
    private static class Remote implements PeerConnection.Observer, SdpObserver {
        /**
         * Everything the peer connection reports, in arrival order: ICE states, candidates,
         * streams, created descriptions and failure strings.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final PeerConnection pc;

        Remote(Application ctx) {
            // The one-to-one tests use Plan B with audio only.
            this(ctx, PeerConnection.SdpSemantics.PLAN_B, false);
        }

        /** A video Remote sends a video track too; a Unified Plan one adds its tracks one by one. */
        Remote(Application ctx, PeerConnection.SdpSemantics semantics, boolean video) {
            // The factory is initialised before every build, and each Remote gets its own factory
            // and a connection with no ICE servers, so only host candidates are gathered.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
            PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
            config.sdpSemantics = semantics;
            pc = factory.createPeerConnection(config, this);
            MediaStream stream = factory.createLocalMediaStream("bob");
            stream.addTrack(factory.createAudioTrack("bob-audio", factory.createAudioSource(new MediaConstraints())));
            if (video) {
                stream.addTrack(factory.createVideoTrack("bob-video", factory.createVideoSource(false)));
            }
            // Plan B sends the whole stream, while Unified Plan has no addStream, so there each
            // track is added on its own.
            if (semantics == PeerConnection.SdpSemantics.PLAN_B) {
                pc.addStream(stream);
            } else {
                stream.audioTracks.forEach(pc::addTrack);
                stream.videoTracks.forEach(pc::addTrack);
            }
        }

        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { events.add(s); }
        @Override public void onIceCandidate(IceCandidate c) { events.add(c); }
        @Override public void onAddStream(MediaStream s) { events.add(s); }
        /**
         * A created offer or answer is set as the local description at once, which starts
         * candidate gathering, and is then queued for the test.
         */
        @Override public void onCreateSuccess(SessionDescription d) { pc.setLocalDescription(this, d); events.add(d); }
        @Override public void onSetSuccess() { }
        /**
         * Failures are queued as strings so that next can fail the test on them.
         */
        @Override public void onCreateFailure(String e) { events.add(e); }
        @Override public void onSetFailure(String e) { events.add(e); }

        <T> T next(Class<T> type) throws InterruptedException {
            // Each poll waits up to 10 s. Events of other types are skipped, a String failure
            // stops the test, and null is returned after 10 s with no event at all.
            for (Object o = events.poll(10, TimeUnit.SECONDS); o != null; o = events.poll(10, TimeUnit.SECONDS)) {
                if (type.isInstance(o)) {
                    return type.cast(o);
                }
                assertFalse("remote peer: " + o, o instanceof String);
            }
            return null;
        }
    }

    private String callStatus(String room) throws Exception {
        // Constructing the store is expected to open the database held in its static field, which
        // is then read here by reflection.
        new MessageStore2(ctx);
        Field f = MessageStore2.class.getDeclaredField("database");
        f.setAccessible(true);
        net.sqlcipher.database.SQLiteDatabase db = (net.sqlcipher.database.SQLiteDatabase) f.get(null);
        // Reads the call log row for the room: the tests expect R while ringing out, A once
        // answered and E after the hang-up, and null means no row exists.
        try (Cursor c = db.rawQuery("SELECT call_status FROM " + MessageStore2.TABLE + " WHERE call_room=?", new String[]{room})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void oneToOneXmppAudioCallRunsAndHangsUpOnBothSides() throws Exception {
        // Alice dials Bob as initiator for an audio call; the attributes carry only his name.
        Intent dial = new Intent(ctx, CallActivityXmpp.class)
                .putExtra("b_call_initiator", true)
                .putExtra("b_from", bobJid)
                .putExtra("b_call_type_video", false)
                .putExtra("b_call_attributes", "{\"name\":\"Bob\"}");
        CallActivityXmpp call = open(CallActivityXmpp.class, dial);
        // The window is measured and laid out at a 360 by 740 dp phone size so that view positions
        // are real; at density 2 that is 720 by 1480 pixels.
        View decor = call.getWindow().getDecorView();
        float dp = ctx.getResources().getDisplayMetrics().density;
        decor.measure(View.MeasureSpec.makeMeasureSpec(Math.round(360 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(740 * dp), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, Math.round(360 * dp), Math.round(740 * dp));
        View endAudio = call.findViewById(R.id.end_audio_call);
        int[] end = new int[2];
        int[] buttons = new int[2];
        endAudio.getLocationInWindow(end);
        call.findViewById(R.id.buttons_call_container).getLocationInWindow(buttons);
        // The End button's bottom edge, its top plus its height, must not fall below the top of
        // the button row.
        assertTrue("the voice call's End button stands above the button row", endAudio.isShown() && end[1] + endAudio.getHeight() <= buttons[1]);

        // The app opens the exchange with CREATE_ROOM for a room id it chose; that same id is the
        // activity's roomId and the key of its call log row.
        Message create = nextSignal("CREATE_ROOM");
        String room = header(create, "room");
        assertEquals("N", header(create, "b_call_type_video"));
        assertEquals("R", callStatus(room));
        assertEquals(room, call.roomId);

        // Bob's replies follow the app's handshake order: CREATED_ROOM, the app's got user media,
        // JOIN_ROOM, then the app's JOINED_ROOM.
        bobSends("CREATED_ROOM", room, "CREATED_ROOM");
        Message media = nextSignal("CALL_MESSAGE");
        assertEquals("got user media", media.getBody());
        bobSends("JOIN_ROOM", room, "JOIN_ROOM");
        nextSignal("JOINED_ROOM");

        // Bob announces his own media only once his Remote exists, and the app replies with an SDP
        // offer in a CALL_MESSAGE body.
        Remote remote = new Remote(ctx);
        bobSends("CALL_MESSAGE", room, "got user media");
        JSONObject offer = new JSONObject(nextSignal("CALL_MESSAGE").getBody());
        assertEquals("offer", offer.getString("type"));
        // Bob applies the offer and answers it; next waits for the answer, which onCreateSuccess
        // has already set as his local description.
        remote.pc.setRemoteDescription(remote, new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
        remote.pc.createAnswer(remote, new MediaConstraints());
        SessionDescription answer = remote.next(SessionDescription.class);
        assertNotNull(answer);
        bobSends("CALL_MESSAGE", room, new JSONObject().put("type", "answer").put("sdp", answer.description).toString());
        // Takes Bob's first gathered candidate; settle gives the app time to apply the answer
        // before the candidate reaches it.
        IceCandidate mine = remote.next(IceCandidate.class);
        settle();
        // Candidates travel as JSON, with label holding the m-line index and id holding the mid.
        bobSends("CALL_MESSAGE", room, new JSONObject().put("type", "candidate").put("label", mine.sdpMLineIndex)
                .put("id", mine.sdpMid).put("candidate", mine.sdp).toString());

        JSONObject theirs = new JSONObject(nextSignal("CALL_MESSAGE").getBody());
        assertEquals("candidate", theirs.getString("type"));
        assertTrue(remote.pc.addIceCandidate(new IceCandidate(theirs.getString("id"), theirs.getInt("label"), theirs.getString("candidate"))));
        PeerConnection.IceConnectionState state = remote.next(PeerConnection.IceConnectionState.class);
        // ICE may report CHECKING one or more times first; any final state other than CONNECTED
        // fails.
        while (state == PeerConnection.IceConnectionState.CHECKING) {
            state = remote.next(PeerConnection.IceConnectionState.class);
        }
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, state);
        // The call log is written by the app, so it is polled for up to about 10 s until the
        // answered mark appears.
        for (int i = 0; i < 50 && !"A".equals(callStatus(room)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertEquals("the app's side connects and logs the call as answered", "A", callStatus(room));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("In Call", call.statusText.getText().toString());

        call.findViewById(R.id.end_audio_call).performClick();
        Message bye;
        // The app may still send other signals, such as more candidates, before its DISCONNECT, so
        // those are skipped; a gap of about 15 s fails.
        do {
            bye = nextSignal();
            assertNotNull("Bob receives DISCONNECT", bye);
        } while (!"DISCONNECT".equals(header(bye, "type")));
        assertEquals(room, header(bye, "room"));
        assertTrue(call.isFinishing());
        assertEquals("E", callStatus(room));
    }

    @Test
    public void callStartsWithoutTheStoragePermissionAndroid13NeverGrants() throws Exception {
        // With the storage permission denied, the call must still send CREATE_ROOM for its own
        // room and keep the screen open.
        shadowOf(ctx).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        CallActivityXmpp call = open(CallActivityXmpp.class, new Intent(ctx, CallActivityXmpp.class)
                .putExtra("b_call_initiator", true)
                .putExtra("b_from", bobJid)
                .putExtra("b_call_type_video", false)
                .putExtra("b_call_attributes", "{\"name\":\"Bob\"}"));
        assertEquals(call.roomId, header(nextSignal("CREATE_ROOM"), "room"));
        assertFalse(call.isFinishing());
    }

    @Test
    public void acceptedXmppCallAnswersTurnsAwayASecondCallerAndEndsWhenTheCallerHangsUp() throws Exception {
        String room = UUID.randomUUID().toString();
        // Alice has already accepted Bob's call: she is not the initiator, and the room comes in
        // the attributes a ringing screen would pass on.
        Intent accepted = new Intent(ctx, CallActivityXmpp.class)
                .putExtra("b_call_initiator", false)
                .putExtra("b_from", bobJid)
                .putExtra("b_call_type_video", false)
                .putExtra("b_call_attributes", "{\"b_call_type_video\":\"N\",\"name\":\"Bob\",\"room\":\"" + room + "\"}");
        CallActivityXmpp call = open(CallActivityXmpp.class, accepted);
        // As the answering side the app sends CREATED_ROOM and JOIN_ROOM itself, then sends got
        // user media once Bob reports the room joined.
        assertEquals(room, header(nextSignal("CREATED_ROOM"), "room"));
        nextSignal("JOIN_ROOM");
        bobSends("JOINED_ROOM", room, "JOIN_ROOM");
        assertEquals("got user media", nextSignal("CALL_MESSAGE").getBody());

        // Here Bob makes the offer; OfferToReceiveAudio asks for an audio section so he also
        // receives the app's audio.
        Remote remote = new Remote(ctx);
        MediaConstraints receive = new MediaConstraints();
        receive.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        remote.pc.createOffer(remote, receive);
        SessionDescription offer = remote.next(SessionDescription.class);
        bobSends("CALL_MESSAGE", room, new JSONObject().put("type", "offer").put("sdp", offer.description).toString());
        JSONObject answer = new JSONObject(nextSignal("CALL_MESSAGE").getBody());
        assertEquals("answer", answer.getString("type"));
        remote.pc.setRemoteDescription(remote, new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        // The app's first candidate arrives before Bob sends his own.
        JSONObject theirs = new JSONObject(nextSignal("CALL_MESSAGE").getBody());
        assertEquals("candidate", theirs.getString("type"));
        IceCandidate mine = remote.next(IceCandidate.class);
        bobSends("CALL_MESSAGE", room, new JSONObject().put("type", "candidate").put("label", mine.sdpMLineIndex)
                .put("id", mine.sdpMid).put("candidate", mine.sdp).toString());
        // Polls the status text for In Call, for up to about 10 s.
        for (int i = 0; i < 50 && !"In Call".contentEquals(call.statusText.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertEquals("In Call", call.statusText.getText().toString());

        // A third account calls during the live call; its listener is added before login so the
        // reply cannot be missed.
        String carol = "carol" + UUID.randomUUID().toString().substring(0, 8);
        XmppRegistrar.fromSettings().ensureAccount(carol, "pw-c");
        XMPPTCPConnection third = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(carol, "pw-c").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        BlockingQueue<Message> carolGets = new LinkedBlockingQueue<>();
        third.addSyncStanzaListener(m -> carolGets.add((Message) m), StanzaTypeFilter.MESSAGE);
        third.connect().login();
        // A bare CREATE_ROOM for another room is enough to be treated as a second incoming call.
        third.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(me)).ofType(Message.Type.chat).setBody("CREATE_ROOM")
                .addExtension(new HeadersExtension(List.of(new Header("type", "CREATE_ROOM"), new Header("room", "other")))).build());
        Message turnedAway = null;
        for (int i = 0; i < 50 && turnedAway == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            turnedAway = carolGets.poll(200, TimeUnit.MILLISECONDS);
        }
        third.disconnect();
        assertNotNull("a second caller is turned away during the call", turnedAway);
        assertEquals("DISCONNECT", header(turnedAway, "type"));
        // The second call must start no ringing screen and must leave the current call running.
        assertEquals(null, shadowOf(ctx).getNextStartedActivity());
        assertFalse(call.isFinishing());

        bobSends("DISCONNECT", room, "DISCONNECT");
        for (int i = 0; i < 50 && !call.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertTrue("the caller's hang-up ends the call", call.isFinishing());
        // After the caller hangs up, the app returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Makes 256-bit EC key pairs, wrapping the checked exception so that field initialisers can
     * call this.
     */
    private static KeyPair ecKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Bob joins the meeting he was invited to as a user: the endpoint's meeting details, opened with his key. */
    private JSONObject bobJoins(String endpoint, JSONObject invitation) throws Exception {
        // The meeting endpoint is derived from the turn-auth address by swapping its /turn/access
        // path for the given one, so the request goes to the same back end.
        String url = PreferenceStore.getString(ctx, "turn-auth").replace("/turn/access", endpoint);
        String body = new JSONObject().put("meetingID", invitation.getString("meetingID"))
                .put("password", invitation.getString("password")).toString();
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(url)
                .header("Authorization", "Bearer " + bobToken)
                .post(RequestBody.create(body, MediaType.parse("application/json"))).build()).execute()) {
            // The response's data.meeting_detail is sealed for Bob; OtpSecretHolder opens it with
            // the cpu_k string and Bob's private key, and the opened text is the meeting JSON that
            // Party reads server and token from.
            String detail = new JSONObject(response.body().string()).getJSONObject("data").getString("meeting_detail");
            OtpSecretHolder opened = new OtpSecretHolder(detail, ctx.getString(R.string.cpu_k), b64(bobKeys.getPrivate().getEncoded()));
            assertTrue(opened.isValid());
            return new JSONObject(opened.getDecryptedValue());
        }
    }

    /** Waits until the app is in its meeting's signalling; then Bob takes a moment to accept the invitation. */
    private static void appEntersTheMeeting() throws InterruptedException {
        // Polls for up to about 10 s until SignallingClient2 lists participants, then advances the
        // main looper clock by one second.
        for (int i = 0; i < 50 && SignallingClient2.getInstance().getParticipants().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Bob's signalling: a plain socket.io client on the meeting's server with his meeting token. */
    private class Party {
        /**
         * Events arrive on socket.io threads, so got is a synchronized list and next holds its
         * lock while scanning it.
         */
        final List<String[]> got = Collections.synchronizedList(new ArrayList<>());
        final Socket socket;

        Party(JSONObject meeting) throws Exception {
            IO.Options options = new IO.Options();
            options.path = SignalServer.PATH;
            // The meeting token goes in the auth query parameter, and the path is the signalling
            // server's.
            options.query = "auth=" + meeting.getString("token");
            socket = IO.socket(meeting.getString("server"), options);
            // Listeners are registered before connect so that early events such as success are not
            // lost. Each event is stored as its name with its first argument, or an empty string
            // when there is none.
            for (String event : new String[]{"success", "participants", "participant-joined", "participant-left", "device-ready",
                    "answer", "ice", "producer-offer", "producer-ice", "consumer-answer", "consumer-ice", "consumer-subscribe",
                    "custom-event-all"}) {
                socket.on(event, args -> got.add(new String[]{event, args.length > 0 ? args[0].toString() : ""}));
            }
            socket.connect();
        }

        void emit(String event, JSONObject payload) {
            // Payloads are sent as JSON text rather than as objects.
            socket.emit(event, payload.toString());
        }

        /** The payload of the first event of that name not yet taken, the main looper kept running. */
        String next(String event) throws InterruptedException {
            for (int i = 0; i < 75; i++) {
                // Iterating a synchronized list needs its lock; removing inside the loop works
                // only because the method returns right after.
                synchronized (got) {
                    for (String[] e : got) {
                        if (e[0].equals(event)) {
                            got.remove(e);
                            return e[1];
                        }
                    }
                }
                // Each round advances the main looper clock by 200 ms, so timers the app posted
                // also fire, and then sleeps 200 ms; about 15 s in all.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                Thread.sleep(200);
            }
            throw new AssertionError("Bob receives " + event);
        }
    }

    @Test
    public void meetingCallOverSocketIoRunsAndHangsUpOnBothSides() throws Exception {
        // No attributes are passed: the meeting comes from the back end, and the app invites Bob
        // with CALL_V2_INVITATION, whose body holds meetingID and password.
        CallActivity call = open(CallActivity.class, new Intent(ctx, CallActivity.class)
                .putExtra("b_call_initiator", true)
                .putExtra("b_from", bobJid)
                .putExtra("b_call_type_video", false));
        Message invite = nextSignal("CALL_V2_INVITATION");
        JSONObject invitation = new JSONObject(invite.getBody());
        String room = header(invite, "room");
        // The invitation's id is the room the app logs the call under.
        assertEquals(room, invitation.getString("id"));
        appEntersTheMeeting();

        Party bob = new Party(bobJoins("/bvc/meeting/join/active", invitation));
        // Bob's own callID arrives in his success event.
        String bobId = new JSONObject(bob.next("success")).getString("callID");
        JSONArray all = new JSONArray(bob.next("participants"));
        assertEquals(2, all.length());
        // With two participants, the app is whichever entry is not Bob: if the first entry is Bob,
        // index 1 is taken, otherwise index 0.
        String appId = all.getJSONObject(all.getJSONObject(0).getString("callID").equals(bobId) ? 1 : 0).getString("callID");
        assertTrue(new JSONObject(bob.next("device-ready")).getBoolean("audio"));

        // Bob sends audio and video in Plan B but asks to receive only audio.
        Remote remote = new Remote(ctx, PeerConnection.SdpSemantics.PLAN_B, true);
        MediaConstraints receive = new MediaConstraints();
        receive.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        remote.pc.createOffer(remote, receive);
        bob.emit("offer", new JSONObject().put("type", "offer").put("sdp", remote.next(SessionDescription.class).description));
        JSONObject answer = new JSONObject(bob.next("answer"));
        assertEquals("answer", answer.getString("type"));
        remote.pc.setRemoteDescription(remote, new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
        JSONObject theirs = new JSONObject(bob.next("ice"));
        // Meeting signalling uses the standard field names sdpMid, sdpMLineIndex and candidate.
        assertTrue(remote.pc.addIceCandidate(new IceCandidate(theirs.getString("sdpMid"), theirs.getInt("sdpMLineIndex"), theirs.getString("candidate"))));
        IceCandidate mine = remote.next(IceCandidate.class);
        bob.emit("ice", new JSONObject().put("sdpMLineIndex", mine.sdpMLineIndex).put("sdpMid", mine.sdpMid).put("candidate", mine.sdp));
        View clock = call.findViewById(R.id.cal_time_vid);
        // The call clock becoming visible is taken as the app's side having connected; it is
        // polled for up to about 10 s.
        for (int i = 0; i < 50 && clock.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertEquals("the app's side connects", View.VISIBLE, clock.getVisibility());
        assertEquals("A", callStatus(room));

        call.findViewById(R.id.linear_end_call).performClick();
        // Ending the call must reach Bob as participant-left with the app's callID; after that the
        // app has finished and logged E.
        assertEquals("Bob is told the app left", appId, new JSONObject(bob.next("participant-left")).getString("callID"));
        bob.socket.disconnect();
        assertTrue(call.isFinishing());
        assertEquals("the call log holds the ended call", "E", callStatus(room));
        assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sfuMeetingCallPublishesSubscribesWithKeysAndEndsWhenTheOtherLeaves() throws Exception {
        // Bob is saved as a contact with his public key under puk_v2; the sealed SFU key the app
        // later sends him is opened with his private key.
        new ContactManager(ctx).saveContactJson(new JSONObject().put("jid", bobJid).put("name", "Bob").put("designation", "")
                .put("email", "").put("puk_v2", b64(bobKeys.getPublic().getEncoded())).put("e2ee", "v2").put("photo", "")
                .put("gender", "M").put("organization", "").put("mobile", "").put("app_type", "A").put("account_status", "V")
                .put("user_type", "").put("active", "Y"), true, false);
        CallActivitySfu call = open(CallActivitySfu.class, new Intent(ctx, CallActivitySfu.class)
                .putExtra("b_call_initiator", true)
                .putExtra("b_from", bobJid)
                .putExtra("b_call_type_video", false));
        // The SFU version invites with CALL_V3_INVITATION and is joined through a different
        // endpoint.
        Message invite = nextSignal("CALL_V3_INVITATION");
        String room = header(invite, "room");
        appEntersTheMeeting();
        Party bob = new Party(bobJoins("/bvcalpha/meeting/join/active", new JSONObject(invite.getBody())));
        String bobId = new JSONObject(bob.next("success")).getString("callID");
        JSONArray all = new JSONArray(bob.next("participants"));
        String appId = all.getJSONObject(all.getJSONObject(0).getString("callID").equals(bobId) ? 1 : 0).getString("callID");

        // The app publishes: its producer offer, then device-ready; Bob (in the SFU's place) answers.
        JSONObject produce = new JSONObject(bob.next("producer-offer"));
        assertEquals("", new JSONObject(bob.next("device-ready")).getString("certificateFingerprint"));
        // Bob's up connection stands where the SFU receives the app's published track: Unified
        // Plan, answering the producer offer.
        Remote up = new Remote(ctx, PeerConnection.SdpSemantics.UNIFIED_PLAN, false);
        up.pc.setRemoteDescription(up, new SessionDescription(SessionDescription.Type.OFFER, produce.getString("sdp")));
        up.pc.createAnswer(up, new MediaConstraints());
        bob.emit("producer-answer", new JSONObject().put("type", "answer").put("sdp", up.next(SessionDescription.class).description));
        JSONObject producerIce = new JSONObject(bob.next("producer-ice"));
        assertTrue(up.pc.addIceCandidate(new IceCandidate(producerIce.getString("sdpMid"), producerIce.getInt("sdpMLineIndex"), producerIce.getString("candidate"))));

        // The app subscribes to Bob's track: the session part, then one media section under Bob's callID.
        Remote down = new Remote(ctx, PeerConnection.SdpSemantics.UNIFIED_PLAN, false);
        down.pc.createOffer(down, new MediaConstraints());
        // The offer's anonymous msid is relabelled with Bob's callID so the track shows up as his
        // stream.
        String offer = down.next(SessionDescription.class).description.replace("msid:- ", "msid:" + bobId + " ");
        // Everything from the first m= line on is the media section.
        String section = offer.substring(offer.indexOf("m="));
        // The mid value sits after the six characters of a=mid: and runs up to that line's CRLF,
        // so a=mid:0 yields 0.
        String mid = section.substring(section.indexOf("a=mid:") + 6, section.indexOf("\r\n", section.indexOf("a=mid:")));
        // The initial offer is the session part up to and including the fourteen characters of
        // a=group:BUNDLE, without its mid list; the section follows as a partial offer for Bob's
        // audio.
        bob.emit("consumer-initial-offer", new JSONObject().put("offer", offer.substring(0, offer.indexOf("a=group:BUNDLE") + 14)));
        bob.emit("consumer-offer-partial", new JSONObject().put("callID", bobId).put("kind", "audio").put("mid", mid).put("offer", section));
        // The app answers the combined offer, and Bob applies that answer to his down connection.
        JSONObject consumerAnswer = new JSONObject(bob.next("consumer-answer"));
        down.pc.setRemoteDescription(down, new SessionDescription(SessionDescription.Type.ANSWER, consumerAnswer.getString("sdp")));

        // Keys cross: the app's to Bob, Bob's to the app, which then subscribes to his track.
        JSONObject key = new JSONObject(bob.next("custom-event-all"));
        assertEquals(appId, key.getString("from"));
        // Opens the key the app sent Bob, using Alice's public key, Bob's private key and 'R'; its
        // token must equal the app's own SFU key.
        IncomingSession opened = new IncomingSession(key.getJSONObject("data").getString("sk"), b64(aliceKeys.getPublic().getEncoded()), "",
                b64(bobKeys.getPrivate().getEncoded()), 0, "", AppInfo.getInfo(ctx), "", "", 'R', false);
        assertTrue(opened.isSuccess());
        assertEquals(SignallingClient2.getInstance().getSfuKeyBase64(), opened.getToken());
        // Bob seals his own key for Alice with 'S', her JID's local part and domain localhost, and
        // sends it with sq 1 to the app's callID only.
        String bobKey = new E2eeSession(b64(bobKeys.getPrivate().getEncoded()), b64(aliceKeys.getPublic().getEncoded()), 0,
                b64(new byte[16]), AppInfo.getInfo(ctx), me.split("@")[0], "localhost", 'S', true, false).getToken();
        bob.emit("custom-event-all", new JSONObject().put("type", "e2ee").put("msg", "Hello!!")
                .put("data", new JSONObject().put("sk", bobKey).put("sq", 1)).put("to", new JSONArray().put(appId)));
        // Only after receiving Bob's key does the app ask to consume his audio track.
        JSONObject subscribe = new JSONObject(bob.next("consumer-subscribe"));
        assertEquals(bobId, subscribe.getString("callID"));
        assertEquals("audio", subscribe.getString("kind"));
        JSONObject consumerIce = new JSONObject(bob.next("consumer-ice"));
        assertTrue(down.pc.addIceCandidate(new IceCandidate(consumerIce.getString("sdpMid"), consumerIce.getInt("sdpMLineIndex"), consumerIce.getString("candidate"))));
        IceCandidate mine = down.next(IceCandidate.class);
        bob.emit("consumer-ice", new JSONObject().put("sdpMLineIndex", mine.sdpMLineIndex).put("sdpMid", mine.sdpMid).put("candidate", mine.sdp));
        TextView clock = call.findViewById(R.id.text_view_time);
        // The clock text turns non-empty once the subscriber connects; the looper clock is
        // advanced so its timer can tick.
        for (int i = 0; i < 50 && clock.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
        }
        assertTrue("the subscriber connects and the call clock runs", clock.getText().length() > 0);

        // Bob hangs up: the app, left alone, ends the call and logs it.
        bob.socket.emit("close");
        bob.socket.disconnect();
        // Bob's close event and disconnect leave the app alone in the meeting; it has up to about
        // 10 s to finish.
        for (int i = 0; i < 50 && !call.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
        }
        assertTrue("alone in the meeting, the app ends the call", call.isFinishing());
        assertEquals("E", callStatus(room));
        assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meetingCallTheBackEndRefusesClosesTheCallScreenWithoutInviting() throws Exception {
        alice.setE2eeKey(""); // no key on record: the back end can seal no meeting details for her
        // With no key on record the meeting request fails, and the screen must close before any
        // invitation is sent.
        CallActivity call = open(CallActivity.class, new Intent(ctx, CallActivity.class)
                .putExtra("b_call_initiator", true)
                .putExtra("b_from", bobJid));
        for (int i = 0; i < 50 && !call.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertTrue("the call screen closes", call.isFinishing());
        // Nothing may reach Bob within one more second.
        assertEquals("Bob is not invited", null, signals.poll(1, TimeUnit.SECONDS));
    }
}
