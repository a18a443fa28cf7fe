package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import app.core.AlarmScheduler;
import android.os.Looper;
import app.core.AnalyticsTracker;
import app.core.NotificationHelper;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.firebase.messaging.RemoteMessage;
import in.nic.gimkerala.Gim.Jobs.GIMJobService;
import in.nic.gimkerala.Gim.Jobs.MyReceiver;
import in.nic.gimkerala.Gim.Services.FirebaseMessageService;
import in.nic.gimkerala.Gim.Services.GimMessageService;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.webrtc.CallReceiveActivity;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.push_notifications.element.EnablePushNotificationsIQ;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendSettings;
import stubs.backend.XmppRegistrar;

/** The background jobs as the platform starts them: keep-connected service, push, network changes, notification actions. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * A random eight-character suffix gives each test instance fresh accounts, so messages or
     * sessions left on the server by earlier tests never reach this one.
     */
    private final String alice = "alice" + UUID.randomUUID().toString().substring(0, 8);
    private final String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
    private Application ctx;
    private NotificationManager notifications;
    /**
     * Bob's own connection, set only by tests that log him in; tearDown disconnects it only when
     * it is non-null.
     */
    private XMPPTCPConnection peer;

    /**
     * Preferences are cleared first so that no sign-in flag from an earlier test makes the app
     * connect before the test is ready.
     */
    @Before
    public void setUp() {
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits up to about 15 s for AnalyticsTracker.connecting to turn false before disconnecting,
     * so the shared connection is torn down after any attempt the test triggered rather than in
     * the middle of it.
     */
    @After
    public void tearDown() throws InterruptedException {
        await(() -> !AnalyticsTracker.connecting);
        if (peer != null) {
            peer.disconnect();
        }
        GIMXMPPConnection.disconnectManually();
        PreferenceStore2.clear();
    }

    /**
     * Creates Alice's account on the server if needed, then stores her JID, password, a backup key
     * and the LOGGED_IN flag; tests that need the app to connect call this first.
     */
    private void signIn() throws Exception {
        XmppRegistrar.fromSettings().ensureAccount(alice, "pw-a");
        PreferenceStore.putString(ctx, "xmpp_jid", alice + "@localhost");
        PreferenceStore.putString(ctx, "xmpp_password", "pw-a");
        PreferenceStore.putString(ctx, "BACKUP_KEY", "0123456789abcdef0123456789abcdef");
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
    }

    /**
     * Logs a user in directly over Smack with TLS disabled, because the local server speaks plain
     * TCP; the resource tells apart two sessions of the same account.
     */
    private static XMPPTCPConnection login(String user, String password, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(user, password).setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect().login();
        return c;
    }

    /**
     * Polls the condition up to 75 times at 200 ms each, about 15 s in all, idling the main looper
     * every round so that callbacks the app posted there run. The final re-check is returned, so a
     * condition that turns true during the last round still passes.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 75 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
        }
        return done.getAsBoolean();
    }

    /**
     * True only when the app's shared connection exists, is connected and is authenticated; a
     * socket that is open but not logged in counts as offline.
     */
    private static boolean online() {
        XMPPConnection c = GIMXMPPConnection.getInstance(RuntimeEnvironment.getApplication()).getXmppConnection();
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    /**
     * Robolectric records startService calls without running them, so the test takes the queued
     * START intent itself and drives GimMessageService through create and startCommand.
     */
    @Test
    public void keepConnectedTriggerStartsTheServiceConnectsAndAnIncomingMessageIsNotified() throws Exception {
        signIn();
        AnalyticsTracker.track(ctx, "ALARM_RECEIVER");
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(GimMessageService.class.getName(), start.getComponent().getClassName());
        assertEquals("START", start.getAction());
        ServiceController<GimMessageService> controller = Robolectric.buildService(GimMessageService.class, start).create().startCommand(0, 1);
        GimMessageService service = controller.get();
        assertNotNull("runs in the foreground", shadowOf(service).getLastForegroundNotification());
        assertTrue("holds the wake lock", service.wakeLock.isHeld());
        assertTrue("connects to the local prosody", await(BackgroundTest::online));

        // Bob sends one chat message in the app's MessageWrapper form, with text content and the
        // original response type, so that the app handles it as a normal message and posts the
        // unread notification.
        XmppRegistrar.fromSettings().ensureAccount(bob, "pw-b");
        peer = login(bob, "pw-b", "test");
        MessageWrapper w = new MessageWrapper();
        w.setMessage("are you there?");
        w.setContentType(MessageWrapper.ContentType.TEXT);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(w.getWrappedMessageToSend()).build());
        assertTrue("the message is notified",
                await(() -> shadowOf(notifications).getNotification(NotificationHelper.UNREAD_NOTIFICATION_ID) != null));
        Notification n = shadowOf(notifications).getNotification(NotificationHelper.UNREAD_NOTIFICATION_ID);
        assertEquals(ctx.getString(R.string.notification_one_unread), shadowOf(n).getContentText().toString());

        // Advancing the main looper clock by 61 s runs the stop the service schedules one minute
        // after it starts; the resulting STOP intent is then delivered by hand with start id 2.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Intent stop = shadowOf(ctx).getNextStartedService();
        assertEquals("after a minute the service is told to stop", "STOP", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        assertFalse(service.wakeLock.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Shared ending for the trigger tests: waits for a queued start of GimMessageService with
     * action START, then waits for the app to come online.
     */
    private void assertServiceStartedAndOnline() throws InterruptedException {
        assertTrue(await(() -> shadowOf(ctx).peekNextStartedService() != null));
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(GimMessageService.class.getName(), start.getComponent().getClassName());
        assertEquals("START", start.getAction());
        assertTrue("connects to the local prosody", await(BackgroundTest::online));
    }

    /** The alarm for MyReceiver that AlarmScheduler set (the home screen's updateAlarms, or the worker). */
    private ShadowAlarmManager.ScheduledAlarm checkAlarm() {
        // Only alarms that carry a PendingIntent are considered; listener-style alarms have a null
        // operation and are skipped.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && MyReceiver.class.getName().equals(
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    /**
     * LOGGED_IN_EJ is set in addition to LOGGED_IN, and WorkManager is initialised with a default
     * configuration before updateAlarms runs, so the periodic GIMWorker can be enqueued under
     * Robolectric.
     */
    @Test
    public void workScheduledWhenTheHomeScreenPausesRunsTheWorkerWhichConnectsAndSetsAnEarlyCheck() throws Exception {
        signIn();
        PreferenceStore2.setBoolean("LOGGED_IN_EJ", true, ctx);
        WorkManager.initialize(ctx, new Configuration.Builder().build());
        NotificationHelper.updateAlarms(ctx, false);
        assertServiceStartedAndOnline();
        WorkInfo work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("GIMWorker").get().get(0);
        assertEquals("periodic work waits for its next period", WorkInfo.State.ENQUEUED, work.getState());
        assertTrue("the worker asked for an early check",
                checkAlarm().getTriggerAtMs() <= System.currentTimeMillis() + AlarmScheduler.FIRST_CHECK_DELAY_MS);
    }

    @Test
    public void checkAlarmFiresMyReceiverWhichConnects() throws Exception {
        signIn();
        NotificationHelper.updateAlarms(ctx, false);
        ShadowAlarmManager.ScheduledAlarm alarm = checkAlarm();
        // Allows up to one minute between scheduling and this check: with a CHECK_INTERVAL_MS of,
        // say, 15 minutes, any trigger later than now plus 14 minutes passes.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + AlarmScheduler.CHECK_INTERVAL_MS - 60_000);
        // fireAlarm sends the alarm's PendingIntent, and idling the main looper delivers the
        // broadcast to MyReceiver.
        shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertServiceStartedAndOnline();
    }

    @Test
    public void periodicJobScheduledWhenTheHomeScreenPausesConnects() throws Exception {
        signIn();
        NotificationHelper.updateAlarms(ctx, false);
        // updateAlarms is expected to register a periodic job under NotificationHelper.JOB_ID,
        // served by GIMJobService.
        JobInfo job = ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(NotificationHelper.JOB_ID);
        assertEquals(GIMJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // JobParameters has no public constructor; this thirteen-argument form reaches the
        // platform's hidden one and carries only the job id and extras, with every other field
        // left null or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        GIMJobService service = Robolectric.buildService(GIMJobService.class).create().get();
        // onStartJob returning true means the job still has work running after the call returns;
        // onStopJob at the end releases it.
        assertTrue("the job keeps running", service.onStartJob(params));
        assertServiceStartedAndOnline();
        service.onStopJob(params);
    }

    @Test
    public void wifiConnectedBroadcastBringsTheConnectionBackButADisconnectDoesNot() throws Exception {
        signIn();
        // A Wi-Fi DISCONNECTED broadcast must start no service and leave the app offline; only the
        // later CONNECTED state, with isAvailable true, brings the connection back.
        Intent down = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                        NetworkInfo.State.DISCONNECTED));
        ctx.sendBroadcast(down);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(ctx).getNextStartedService());
        assertFalse(online());
        ctx.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        ShadowLooper.idleMainLooper();
        assertServiceStartedAndOnline();
    }

    /** The push sender's side: the payload sealed for the user as OtpSecretHolder opens it (ECDH with cpu_k, AES-CBC). */
    private String sealCallPush(KeyPair user, String json) throws Exception {
        // This is the sender's half of ECDH. The back end's PKCS#8 private key from
        // BackendSettings, agreed with the user's public key, gives the same secret the user
        // derives from their own private key and the sender's public key.
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(BackendSettings.get("server.ecdh.private")))));
        agreement.doPhase(user.getPublic(), true);
        // For the 256-bit curve used here the secret is 32 bytes: the whole secret is the AES-256
        // key, and its bytes 16 to 31 are also used as the IV.
        byte[] shared = agreement.generateSecret();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(shared, "AES"), new IvParameterSpec(Arrays.copyOfRange(shared, 16, 32)));
        // The Base64 ciphertext is what goes into the push message's body field.
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only MY_PRI_KEY is stored and nothing is signed in, yet the test expects a correctly sealed
     * call push to ring.
     */
    @Test
    public void callPushShowsTheIncomingCallNotificationThatOpensTheCallScreen() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair user = generator.generateKeyPair();
        PreferenceStore.putString(ctx, "MY_PRI_KEY", Base64.getEncoder().encodeToString(user.getPrivate().getEncoded()));
        JSONObject call = new JSONObject().put("ts", System.currentTimeMillis()).put("b_from", bob + "@localhost")
                .put("b_call_signal_type", "OFFER").put("b_call_room", "room-1");

        FirebaseMessageService push = Robolectric.buildService(FirebaseMessageService.class).create().get();
        // The first push is sealed for a freshly generated key pair rather than the stored one, so
        // the app derives a different secret and must show nothing.
        push.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("title", "sandes-call").addData("body", sealCallPush(generator.generateKeyPair(), call.toString())).build());
        assertNull("a push sealed for another user rings nothing",
                shadowOf(notifications).getNotification(NotificationHelper.INCOMING_CALL_NOTIFICATION_ID));
        push.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("title", "sandes-call").addData("body", sealCallPush(user, call.toString())).build());

        Notification n = shadowOf(notifications).getNotification(NotificationHelper.INCOMING_CALL_NOTIFICATION_ID);
        assertNotNull("the incoming-call notification is shown", n);
        assertEquals(ctx.getString(R.string.notification_incoming_call), shadowOf(n).getContentTitle().toString());
        // The notification's content intent must open CallReceiveActivity, with the caller and
        // call version V2 as extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CallReceiveActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bob + "@localhost", open.getStringExtra("b_from"));
        assertEquals("V2", open.getStringExtra("b_call_version"));
        assertNull("a call push does not start the message service", shadowOf(ctx).getNextStartedService());
    }

    /**
     * Only the flags are set, with no credentials, because this test checks the start and stop
     * intents rather than a connection.
     */
    @Test
    public void otherPushWakesTheServiceForAMinute() {
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.setBoolean("LOGGED_IN_EJ", true, ctx);
        FirebaseMessageService push = Robolectric.buildService(FirebaseMessageService.class).create().get();
        // A push whose title is not sandes-call is expected to start GimMessageService for one
        // minute.
        push.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com").addData("title", "message").build());
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(GimMessageService.class.getName(), start.getComponent().getClassName());
        assertEquals("START", start.getAction());
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // The queue is drained down to its last intent, since more than one start may be queued
        // before the STOP that the 61 s advance produces.
        Intent last = null;
        for (Intent i = shadowOf(ctx).getNextStartedService(); i != null; i = shadowOf(ctx).getNextStartedService()) {
            last = i;
        }
        assertEquals("STOP", last.getAction());
    }

    @Test
    public void networkChangeBringsTheConnectionBack() throws Exception {
        signIn();
        GIMXMPPConnection.getInstance(ctx).connect();
        assertTrue(online());

        // After disconnectManually the app is offline, and a CONNECTIVITY_ACTION broadcast on its
        // own must reconnect it.
        GIMXMPPConnection.disconnectManually();
        assertFalse(online());
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("back after a manual disconnect", await(BackgroundTest::online));

        // Logging Alice in again with resource gim, which the test expects to be the app's own
        // resource, makes the server replace the app's session. The reference held here lets the
        // test watch that old connection close.
        XMPPConnection dropped = GIMXMPPConnection.getInstance(ctx).getXmppConnection();
        XMPPTCPConnection usurper = login(alice, "pw-a", "gim");
        assertTrue("the server drops the app's session", await(() -> !dropped.isConnected()));
        // The intruding session is closed before the broadcast, so the app's reconnect is not
        // itself replaced.
        usurper.disconnect();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("back after a dropped connection", await(BackgroundTest::online));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheServer() throws Exception {
        signIn();
        GIMXMPPConnection.getInstance(ctx).connect();
        assertTrue(online());
        // Copy-on-write lists are used because Smack runs the listeners on its own threads while
        // the test thread reads the lists inside await.
        List<Stanza> sent = new CopyOnWriteArrayList<>(), answered = new CopyOnWriteArrayList<>();
        XMPPConnection c = GIMXMPPConnection.getInstance(ctx).getXmppConnection();
        // sent records outgoing EnablePushNotificationsIQ stanzas; answered records every IQ
        // result, and the two are matched later by stanza id.
        c.addStanzaSendingListener(sent::add, s -> s instanceof EnablePushNotificationsIQ);
        c.addSyncStanzaListener(answered::add, s -> s instanceof IQ && ((IQ) s).getType() == IQ.Type.result);

        FirebaseMessageService push = Robolectric.buildService(FirebaseMessageService.class).create().get();
        push.onNewToken("token-" + alice);
        assertEquals("token-" + alice, PreferenceStore.getString(ctx, "FCMTOKEN"));
        // Passes only when a result arrives whose id equals that of the first registration IQ
        // sent, which means the server acknowledged that request.
        assertTrue("the server accepts the push registration", await(() -> !sent.isEmpty()
                && answered.stream().anyMatch(s -> s.getStanzaId().equals(sent.get(0).getStanzaId()))));
    }

    @Test
    public void newTokenWhileSignedOutIsNotStored() {
        FirebaseMessageService push = Robolectric.buildService(FirebaseMessageService.class).create().get();
        push.onNewToken("token-" + alice);
        String stored = PreferenceStore.getString(ctx, "FCMTOKEN");
        assertTrue(stored == null || stored.isEmpty());
    }

    @Test
    public void copyOtpActionCopiesTheCodeAndDismissesTheNotification() {
        // Shows an OTP notification under id 4242. The broadcast then names the same id and code,
        // and setPackage keeps the COPY_OTP intent inside the app.
        NotificationHelper.showMessageNotification(ctx, "GIM Kerala", "OTP", null, "Your OTP is 482913", 4242, null, true);
        ctx.sendBroadcast(new Intent("COPY_OTP").setPackage(ctx.getPackageName())
                .putExtra("OTP", "482913").putExtra("notificationId", 4242));
        // Idling runs the receiver, which is expected to copy the code, cancel notification 4242
        // and show the copied-OTP toast.
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("482913", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(notifications).getNotification(4242));
        assertEquals(ctx.getString(R.string.copied_otp), ShadowToast.getTextOfLatestToast());
    }
}
