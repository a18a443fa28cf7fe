package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.core.ContactManager;
import app.core.KeyInitializer;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.RestoreActivity;
import in.nic.gimkerala.Activities.Setup;
import in.nic.gimkerala.Activities.V5MigrateActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Activities.WelcomeActivity2;
import in.nic.gimkerala.Activities.WelcomeActivity3;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.backend.BackendServer;
import stubs.backend.BackendSettings;

/** Sign-in by mobile number and OTP through the welcome screens, against the back-end replacement and prosody. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * 100000000 plus a draw from 0 to 899999998 always has nine digits, so with the leading 9 the
     * number always has ten.
     */
    private final String mobile = "9" + (100000000 + new Random().nextInt(899999999));
    private Application app;

    @Before
    public void startBackend() throws Exception {
        PreferenceStore2.clear();
        // Also loads the app's XMPP class, whose set-up the test's own Smack connection needs.
        GIMXMPPConnection.disconnectManually();
        app = RuntimeEnvironment.getApplication();
        BackendServer.start();
    }

    @After
    public void stopBackend() {
        GIMXMPPConnection.disconnectManually();
        // The screens made the XMPP singleton with this test's Application, whose preferences the
        // next test no longer sees; the app has no call that drops it.
        ReflectionHelpers.setStaticField(GIMXMPPConnection.class, "instance", null);
        // Likewise the message store's shared handle, open on this test's database file.
        ReflectionHelpers.setStaticField(MessageStore2.class, "database", null);
        ReflectionHelpers.setStaticField(MessageStore2.class, "helper", null);
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    /** Waits up to 40 s: longer than the app's own 30 s request timeout, so a slow run does not fail. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Idles the main looper before each check, so results that background requests post back
        // are applied before done is tested. After 400 rounds, the AssertionError names what was
        // being waited for.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(what);
    }

    /** Waits for the screen the app opens next and builds it from the app's own intent. */
    private <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        // A one-element array lets the lambda pass the intent it found back out.
        Intent[] started = new Intent[1];
        await("the app opens " + expected.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Starts of other screens recorded before the expected one are consumed and discarded;
            // only the expected class ends the wait.
            while (i != null && !expected.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(app).getNextStartedActivity();
            }
            started[0] = i;
            return i != null;
        });
        // Built from the app's own intent, so the new screen sees the extras the previous screen
        // set.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Welcome screens up to the OTP entry: mobile number typed, agreement ticked, init and OTP request run. */
    private WelcomeActivity2 requestOtp() throws InterruptedException {
        WelcomeActivity1 welcome = Robolectric.buildActivity(WelcomeActivity1.class).setup().get();
        welcome.findViewById(R.id.btn_phone).performClick();
        WelcomeActivity2 screen = next(WelcomeActivity2.class);
        type(screen, R.id.mobile, mobile);
        screen.findViewById(R.id.i_agree_checkbox).performClick();
        screen.findViewById(R.id.next).performClick();
        try {
            await("the OTP screen is shown", () -> screen.findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE);
        } catch (AssertionError e) {
            // Says how the sign-in stopped: the back end logs refused requests too.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            // The failure message carries the OTP the back end issued, if any, the last toast and
            // up to the last eight log entries.
            throw new AssertionError(e.getMessage() + "; OTP issued: " + BackendServer.latestOtp(mobile) + "; toast: "
                    + ShadowToast.getTextOfLatestToast() + "; log: " + logs.subList(Math.max(0, logs.size() - 8), logs.size()));
        }
        // A visible OTP layout alone is not enough; the back end must also have issued an OTP for
        // this number.
        assertNotNull("the back end issued an OTP", BackendServer.latestOtp(mobile));
        return screen;
    }

    /**
     * Puts one character in each of the six boxes, so otp must have at least six characters; a
     * shorter one makes substring throw.
     */
    private static void enterOtp(WelcomeActivity2 screen, String otp) {
        int[] boxes = {R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4, R.id.otp_edit_box5, R.id.otp_edit_box6};
        for (int i = 0; i < boxes.length; i++) {
            type(screen, boxes[i], otp.substring(i, i + 1));
        }
        screen.findViewById(R.id.nextotp).performClick();
    }

    private void assertSignedInAs(String jid) throws Exception {
        assertEquals(jid, PreferenceStore.get(app, "xmpp_jid"));
        assertFalse(PreferenceStore.get(app, "xmpp_password").isEmpty());
        // A JWT has three dot-separated parts, so each token must split into three.
        assertEquals(3, PreferenceStore.get(app, "JWT_ACCESS").split("\\.").length);
        assertEquals(3, PreferenceStore.get(app, "JWT_REFRESH").split("\\.").length);
        // The phone-book sync endpoint must point at this back end's base URL.
        assertTrue(PreferenceStore.get(app, "contact-phonebook-sync").startsWith(BackendServer.get().baseUrl()));
        assertTrue(PreferenceStore2.getBoolean("LOGGED_IN", false, app));
        // A separate Smack login with the stored password proves that the XMPP server knows the
        // account.
        XMPPTCPConnection xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(jid.split("@")[0], PreferenceStore.get(app, "xmpp_password"))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        xmpp.connect().login();
        assertTrue("prosody accepts the stored account", xmpp.isAuthenticated());
        xmpp.disconnect();
    }

    /** The platform's contacts provider: one entry per {name, number} in BOOK. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so the test can fill it before Robolectric creates the provider. A contact's
         * index in the list is its contact id.
         */
        static final List<String[]> BOOK = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone numbers are queried per contact with the id as the first selection argument.
            // The id is an index into BOOK, so an unknown id throws.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[]{BOOK.get(Integer.parseInt(args[0]))[1]});
                return phones;
            }
            // Every other Uri is answered with the full contact list, each entry marked as having
            // a phone number.
            MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < BOOK.size(); i++) {
                people.addRow(new Object[]{i, BOOK.get(i)[0], 1});
            }
            return people;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Setup's phone-book sync, the contacts permission allowed and a colleague known to the back end
     * in the phone book, then MainActivity.
     */
    private void syncAndReachMain() throws Exception {
        // Begins with 8 while the user's number begins with 9, so the colleague never shares the
        // user's number.
        String colleagueMobile = "8" + (100000000 + new Random().nextInt(899999999));
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Colleague");
        BackendServer.User colleague = BackendServer.get().addUser("M", colleagueMobile, "91", profile);
        PhoneBook.BOOK.clear();
        // Stored with a +91 prefix and a space, so the later assertion checks that the sync
        // matches this form to the number the back end registered.
        PhoneBook.BOOK.add(new String[]{"Colleague", "+91 " + colleagueMobile});
        // Registered under the contacts authority, so the app's contact queries reach PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        Setup setup = next(Setup.class);
        setup.findViewById(R.id.Sync).performClick();
        MainActivity main = next(MainActivity.class);
        assertFalse("the session guard keeps the user signed in", main.isFinishing());
        assertEquals("Y", PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", app));
        assertTrue("the phone-book sync stored the colleague", new ContactManager(app).getActiveContactIds().contains(colleague.getJid()));
    }

    @Test
    public void theInitSignatureHeaderIsNotReplacedByADecoyOfAnEarlierPayload() {
        // The sign-in screen builds the init payload twice (constructor and initialize()).
        KeyInitializer init = new KeyInitializer(app);
        // Repeated 100 times, each call rebuilding the payload; after none of them may the extra
        // headers hold an entry keyed by the key prefix.
        for (int i = 0; i < 100; i++) {
            init.initialize();
            assertFalse(init.getExtraHeaders().containsKey(init.getKeyPrefix()));
        }
    }

    @Test
    public void newUserSignsInByMobileAndOtpAndReachesMainActivity() throws Exception {
        WelcomeActivity2 screen = requestOtp();
        enterOtp(screen, BackendServer.latestOtp(mobile));
        WelcomeActivity3 profile = next(WelcomeActivity3.class);
        type(profile, R.id.profile_name, "New User");
        profile.findViewById(R.id.gender_f).performClick();
        profile.findViewById(R.id.profile_submit).performClick();
        // A new user goes from the profile screen straight to V5MigrateActivity, without the
        // restore screen.
        next(V5MigrateActivity.class);

        BackendServer.User user = null;
        // The back end's user list is searched by mobile number to get the JID it assigned.
        for (BackendServer.User u : BackendServer.get().getUsers()) {
            if (mobile.equals(u.getMobile())) {
                user = u;
            }
        }
        assertNotNull("the back end registered the new user", user);
        assertEquals("New User", user.getProfile().get("name"));
        assertSignedInAs(user.getJid());
        syncAndReachMain();
    }

    @Test
    public void wrongOtpGetsTheScreensErrorAndNoSignInUntilTheRightOne() throws Exception {
        WelcomeActivity2 screen = requestOtp();
        String otp = BackendServer.latestOtp(mobile);
        // The real OTP plus one, wrapped to six digits: 123456 becomes 123457, and 999999 becomes
        // 000000.
        String wrong = String.format("%06d", (Integer.parseInt(otp) + 1) % 1000000);
        // Clears earlier toasts, so the wait below only ends on a toast caused by this entry.
        ShadowToast.reset();
        enterOtp(screen, wrong);
        await("the screen reports the wrong OTP", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Invalid OTP"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.otp_layout).getVisibility());
        assertFalse(screen.isFinishing());
        // Nothing may have been started and no credentials stored after the wrong OTP.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(PreferenceStore.get(app, "xmpp_jid").isEmpty());
        assertFalse(PreferenceStore2.getBoolean("LOGGED_IN", false, app));

        // The correct OTP still works on the same screen after a wrong attempt.
        enterOtp(screen, otp);
        next(WelcomeActivity3.class);
    }

    @Test
    public void knownUserSignsInThroughRestoreAndMigrationToMainActivity() throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Known User");
        // Registered before the OTP request, so the back end already knows the number and the app
        // goes to the restore screen instead of the profile screen.
        BackendServer.User user = BackendServer.get().addUser("M", mobile, "91", profile);
        WelcomeActivity2 screen = requestOtp();
        enterOtp(screen, BackendServer.latestOtp(mobile));
        RestoreActivity restore = next(RestoreActivity.class);
        assertSignedInAs(user.getJid());
        assertEquals("Known User", PreferenceStore2.getString("GIM_PROFILE_NAME", "", app));
        // This button opens the document picker, whose result comes back below with an intent that
        // names no file.
        restore.findViewById(R.id.re2).performClick();
        Intent picker = shadowOf(restore).getNextStartedActivityForResult().intent;
        // The picker is also recorded as an ordinary activity start with ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(restore).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("the picker came back without a file", "Please choose a valid backup file", ShadowToast.getTextOfLatestToast());
        // Skipping the restore goes on to V5MigrateActivity.
        restore.findViewById(R.id.skip_re).performClick();
        next(V5MigrateActivity.class);
        syncAndReachMain();
    }

    @Test
    public void restoreWithoutChoosingAFileRestoresTheBackupTheScreenShows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BackendServer.User user = BackendServer.get().addUser("M", mobile, "91", new JsonObject());
        // Stores a backup key issued to the same user under another device name before any backup
        // is made.
        PreferenceStore.put(app, "BACKUP_KEY", BackendServer.get().credentialsFor(user, "old-phone").get("backup_key").getAsString());
        ChatClass chat = new ChatClass();
        chat.setStanzaId("kept-" + mobile);
        chat.setChatWithUserName("friend@localhost");
        chat.setMessage("kept across the restore");
        new MessageStore2(app).insertChat(chat);
        // Signing out backs the messages up and deletes them from the device.
        PreferenceStore2.logout(app, true, "signed out");
        enterOtp(requestOtp(), BackendServer.latestOtp(mobile));
        RestoreActivity restore = next(RestoreActivity.class);
        // The restore screen shows the backup it found; restoring it without picking a file brings
        // the chat row back under its stanza id.
        assertTrue(restore.fileDetails.getText().toString().startsWith("File name: GIM_1_"));
        restore.findViewById(R.id.re).performClick();
        next(V5MigrateActivity.class);
        assertEquals("kept across the restore", new MessageStore2(app).findMessageByStanzaId("kept-" + mobile).getMessage());
    }

    @Test
    public void theRestoreScreenBroughtBackOpensTheNextScreenOnceWhenTheAccountSignsIn() throws Exception {
        // The screen goes through a pause and resume before the broadcast; the count below checks
        // that a single authenticated broadcast then starts V5MigrateActivity exactly once.
        PreferenceStore2.putBoolean("LOGGED_IN", true, app);
        Robolectric.buildActivity(RestoreActivity.class).setup().pause().resume();
        // Sent with the app's permission, which a receiver guarded by that permission requires.
        app.sendBroadcast(new Intent("in.nic.gimkerala.gimpack.uiauthenticated"), "in.nic.gimkerala.GIMPERMISSION");
        ShadowLooper.idleMainLooper();
        int opened = 0;
        // Drains every recorded start and counts only those of V5MigrateActivity.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened += V5MigrateActivity.class.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals("the screen goes on once", 1, opened);
    }

    @Test
    public void forcedUpdateOfTheInitStopsTheSignInAtTheUpdateDialog() throws Exception {
        // Makes the back end's init response demand an update. The finally block reloads the
        // settings so later tests see the normal configuration even if an assertion here fails.
        BackendSettings.all().setProperty("app.forceupdate", "true");
        try {
            BackendServer.get().addUser("M", mobile, "91", new JsonObject());
            enterOtp(requestOtp(), BackendServer.latestOtp(mobile));
            await("the update dialog is shown", () -> ShadowDialog.getLatestDialog() != null);
            String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            assertTrue(text, text.contains("You must update to the latest version"));
            // No screen may have been started after the update dialog.
            assertNull("the sign-in goes no further", shadowOf(app).getNextStartedActivity());
        } finally {
            BackendSettings.reload();
        }
    }
}
