/*
 * Drives the signed-in user's profile and settings screens under Robolectric against a
 * BackendServer started for each test. Each test checks what a screen shows and what it writes,
 * both to the local preference stores and to the back end's record of the user. signIn seeds
 * PreferenceStore and PreferenceStore2 with the credentials, endpoints and profile the back end
 * issues for a fresh user, so every screen opens as if sign-in had already completed. signOut
 * drops the XMPP connection and preferences, and stopBackend ends the server once after all tests.
 * Tests that wait on network work go through await, which pumps the main looper while it polls.
 * syncedContact adds a second user, reached through the phone-book sync endpoint, for the contact
 * tests.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import app.core.AadhaarValidator;
import com.canhub.cropper.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import app.core.AppInfo;
import app.core.ContactManager;
import app.core.DataResetHelper;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.AadhaarActivity;
import in.nic.gimkerala.Activities.AadhaarOTP;
import in.nic.gimkerala.Activities.AboutGims;
import in.nic.gimkerala.Activities.AppSettings;
import in.nic.gimkerala.Activities.MainActivity;
import app.core.ProfileFragment;
import app.core.SettingsAdapter;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadow.api.Shadow;
import in.nic.gimkerala.Activities.ContactListingActivity;
import in.nic.gimkerala.Activities.DeleteAccount;
import app.core.CountryCodeDialogFragment;
import org.robolectric.shadows.ShadowLooper;
import in.nic.gimkerala.Activities.EditEmailMobileActivity;
import in.nic.gimkerala.Activities.EditProfileActivity;
import in.nic.gimkerala.Activities.GovtDetailsActivity;
import in.nic.gimkerala.Activities.OrganizationDetailsActivity;
import in.nic.gimkerala.Activities.MyProfileActivity;
import in.nic.gimkerala.Activities.OccDetailsActivity;
import in.nic.gimkerala.Activities.PkDetails;
import in.nic.gimkerala.Activities.ResidentialDetailsActivity;
import in.nic.gimkerala.Activities.SettingsSubItems;
import in.nic.gimkerala.Activities.UserProfile;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.webrtc.CallActivity;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendServer;

/** The profile and settings screens of a signed-in user, against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Application context, fetched again in every signIn.
     */
    private Context ctx;
    private BackendServer backend;
    /**
     * The back end's record of the signed-in user; tests read its profile or email to see what a
     * screen actually sent.
     */
    private BackendServer.User user;
    /**
     * Ten-digit number beginning with 9. nextInt gives 0..899999998, so the sum runs from
     * 100000000 to 999999998 and the suffix always has nine digits; for example, 23 gives
     * "9100000023". Each test instance gets its own number, so users from different tests do not
     * collide on the back end.
     */
    private final String mobile = "9" + (100000000 + new Random().nextInt(899999999));

    @Before
    public void signIn() throws Exception {
        // Both stores are emptied before anything is written, so no state left by an earlier test
        // carries over, such as the cleared token after an account deletion.
        PreferenceStore2.clear();
        PreferenceStore.clear();
        ctx = RuntimeEnvironment.getApplication();
        // Called before every test, while stop runs only once, in stopBackend after the whole
        // class.
        backend = BackendServer.start();
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Asha Menon");
        profile.addProperty("designation", "Section Officer");
        profile.addProperty("ou", "Revenue Department");
        user = backend.addUser("M", mobile, "91", profile);
        // Credentials are requested for the device id that AppInfo reports for this context, the
        // same call the app itself makes.
        JsonObject c = backend.credentialsFor(user, AppInfo.getDeviceId(ctx));
        PreferenceStore.put(ctx, "xmpp_jid", c.get("jid").getAsString());
        PreferenceStore.put(ctx, "xmpp_password", c.get("password").getAsString());
        PreferenceStore.put(ctx, "BACKUP_KEY", c.get("backup_key").getAsString());
        PreferenceStore.put(ctx, "JWT_ACCESS", c.get("jwt_access").getAsString());
        PreferenceStore.put(ctx, "JWT_REFRESH", c.get("jwt_refresh").getAsString());
        // Every entry under "endpoints" is stored under its own key. Screens, and the direct
        // requests in this class, later read URLs such as "contact-phonebook-sync" and
        // "personal-profile" from these keys.
        for (Map.Entry<String, com.google.gson.JsonElement> e : c.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.put(ctx, e.getKey(), e.getValue().getAsString());
        }
        // These flags, with LOGGED_IN written last, put the app into its signed-in state without
        // running the sign-in screens.
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        // The stored flag is whatever the string resource holds, so it matches the value the app
        // compares against.
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        // The profile arrives as a Gson element; it is re-parsed from its JSON text into an
        // org.json object, the type saveProfile takes.
        DataResetHelper.saveProfile(new JSONObject(c.get("profile").toString()));
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
    }

    @After
    public void signOut() {
        // Closes any XMPP connection a screen opened, so the next test starts unconnected.
        GIMXMPPConnection.disconnectManually();
        PreferenceStore2.clear();
    }

    @AfterClass
    public static void stopBackend() {
        // Static and @AfterClass, so the server stops once, after every test in the class has run.
        BackendServer.stop();
    }

    /**
     * Polls up to 100 times, each round idling the main looper and then sleeping 100 ms, so it
     * gives up after about ten seconds. It returns silently on timeout, leaving the caller's
     * asserts to fail. The closing idle runs any callbacks posted by the work that has just
     * completed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the latest dialog is an androidx AlertDialog; any other dialog type makes the cast
     * throw. The idle afterwards lets the click's posted work run before the caller continues.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsTheStoredProfile() {
        // setup() runs create, start and resume, so the views are filled before they are read.
        MyProfileActivity screen = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Asha Menon", text(screen, R.id.txt_name));
        assertEquals("Section Officer", text(screen, R.id.txt_designaton));
        assertEquals("Revenue Department", text(screen, R.id.txt_unit));
        assertEquals(mobile, text(screen, R.id.txt_mobile));
        // Nothing is linked at sign-in, so the screen offers the link action.
        assertEquals("Link Aadhaar", text(screen, R.id.link_aadhaar));
    }

    @Test
    public void editProfileSavesAChangedName() throws Exception {
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Waits for the screen's own load of the name to land; editing before that would risk the
        // late load overwriting the new text.
        await(() -> "Asha Menon".equals(screen.nameInput.getText().toString()));
        screen.nameInput.setText("Asha K Menon");
        screen.findViewById(R.id.saveChanges).performClick();
        // The screen finishes only after a successful save, so this waits for the whole round trip
        // to the back end.
        await(screen::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha K Menon", PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx));
        // The back end's copy is checked as well as the local one, proving the change was sent and
        // not only stored locally.
        assertEquals("Asha K Menon", user.getProfile().get("name"));
    }

    @Test
    public void editProfileRefusesAnEmptyName() throws Exception {
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        await(() -> "Asha Menon".equals(screen.nameInput.getText().toString()));
        screen.nameInput.setText("");
        screen.findViewById(R.id.saveChanges).performClick();
        // The screen is expected to stay open, so the wait is for any toast rather than for
        // finishing.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Profile updation failed. Name cannot be empty", ShadowToast.getTextOfLatestToast());
        // The refused save must leave the back end's name untouched.
        assertEquals("Asha Menon", user.getProfile().get("name"));
    }

    @Test
    public void aadhaarOfTheWrongLengthGetsTheScreensMessage() {
        AadhaarActivity screen = Robolectric.buildActivity(AadhaarActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.aadhaar_edittext)).setText("1234567890123");
        ((android.widget.CheckBox) screen.findViewById(R.id.i_agree_checkbox)).setChecked(true);
        // The entered value has 13 digits, neither the 12 of an Aadhaar number nor the 16 of a
        // VID, and the consent box is ticked so only the number can block. The toast is asserted
        // without waiting, so the check must run synchronously in the click.
        screen.findViewById(R.id.proceed_button).performClick();
        assertEquals("Enter a valid Aadhaar/VID", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void occupationListLoadsAndTheChoiceIsSaved() throws Exception {
        OccDetailsActivity screen = Robolectric.buildActivity(OccDetailsActivity.class).setup().get();
        RadioGroup options = screen.findViewById(R.id.occupation_list);
        // The occupation list is loaded from the back end; five radio buttons, each tagged with
        // its id, signal that the load is complete.
        await(() -> options.getChildCount() == 5);
        RadioButton selfEmployed = (RadioButton) options.findViewWithTag("4");
        assertEquals("Self employed", selfEmployed.getText().toString());
        // Picking the option only selects it here, unlike tag "5" in the government test, which
        // opens the next screen at once.
        selfEmployed.performClick();
        screen.findViewById(R.id.imLogoNext).performClick();
        // Next asks for confirmation before it saves.
        confirm();
        await(screen::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        // The app keeps the id "4" locally, while the back end records the option's label.
        assertEquals("4", PreferenceStore2.getString("GIM_PROFILE_USER_TYPE_ID", "", ctx));
        assertEquals("Self employed", user.getProfile().get("user_type"));
    }

    @Test
    public void residenceListsCascadeAndTheChoiceIsSaved() throws Exception {
        ResidentialDetailsActivity screen = Robolectric.buildActivity(ResidentialDetailsActivity.class).setup().get();
        // Each list is loaded from the back end, and choosing an entry triggers the load of the
        // next level. Each wait therefore checks the size of the list that the previous selection
        // should have filled.
        await(() -> screen.countryList.size() == 3);
        screen.countrySpinner.setSelection(1);
        await(() -> screen.stateList.size() == 5);
        screen.stateSpinner.setSelection(1);
        await(() -> screen.districtList.size() == 5);
        screen.districtSpinner.setSelection(3);
        // Lets the district spinner's selection listener run before Next reads the choice.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.imLogoNext).performClick();
        await(screen::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        // The district at position 3 is stored locally as id "3", and the back end's profile names
        // it along with its state.
        assertEquals("3", PreferenceStore2.getString("GIM_PROFILE_DISTRICT_ID", "", ctx));
        assertEquals("Ernakulam", user.getProfile().get("district"));
        assertEquals("Kerala", user.getProfile().get("state"));
    }

    @Test
    public void deleteAccountDeletesAndReturnsToSignIn() throws Exception {
        DeleteAccount screen = Robolectric.buildActivity(DeleteAccount.class).setup().get();
        // The deletion reasons come from the back end; the chosen position is applied only after
        // all five have loaded.
        await(() -> screen.reasonList.size() == 5);
        screen.reasonSpinner.setSelection(2);
        // Runs the spinner's selection listener so the reason is recorded before delete is
        // pressed.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.delete_button).performClick();
        confirm();
        // A one-element array lets the lambda keep the intent it popped, since a lambda cannot
        // assign to a local variable and getNextStartedActivity removes the intent as it returns
        // it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(WelcomeActivity1.class.getName(), next[0].getComponent().getClassName());
        // Deletion clears the stored access token to an empty string.
        assertEquals("", PreferenceStore.getString(ctx, "JWT_ACCESS"));
        // Registering the same number again must give a record other than the old one, which the
        // test takes to mean the account is gone.
        assertTrue("the back end no longer knows the number",
                backend.addUser("M", mobile, "91", null) != user);
    }

    @Test
    public void notificationSettingsOpenAndStoreMute() {
        // The "category" extra selects which settings items SettingsSubItems lists; 103 yields the
        // notification items.
        Intent intent = new Intent(ctx, SettingsSubItems.class).putExtra("title", "Notifications").putExtra("category", 103);
        SettingsSubItems screen = Robolectric.buildActivity(SettingsSubItems.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.settings_list);
        assertEquals("Optimize Notifications", list.getAdapter().getItem(0));
        ((Switch) screen.findViewById(R.id.mute)).setChecked(true);
        // Read straight after the switch changes, so the switch's listener must write IS_MUTE
        // synchronously.
        assertTrue(PreferenceStore2.getBoolean("IS_MUTE", false, ctx));
    }

    @Test
    public void aboutOpensTheReleaseNotesOfTheReplacement() throws Exception {
        AboutGims screen = Robolectric.buildActivity(AboutGims.class).setup().get();
        assertEquals("Version: 2.2.8", text(screen, R.id.version));
        // The WebView shadow records the URL it was asked to load without fetching it, so the page
        // is fetched separately below.
        String url = Shadows.shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(backend.baseUrl() + "/portal/rn/android/2.2.8", url);
        // A plain HTTP fetch confirms that the back end really serves release notes at the URL the
        // screen built.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(page.body().string().contains("Release notes 2.2.8"));
        }
    }

    /** A second user, found by a phone-book sync and stored as Setup stores it; returns the JID. */
    private String syncedContact() throws Exception {
        // Built like mobile but starting with 8, so it can never equal the signed-in user's
        // number, which starts with 9.
        String other = "8" + (100000000 + new Random().nextInt(899999999));
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Ravi Kumar");
        profile.addProperty("designation", "Tahsildar");
        BackendServer.User peer = backend.addUser("M", other, "91", profile);
        // The key set here is what PkDetails must later show verbatim.
        peer.setE2eeKey("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEpeerkey");
        String body = new JSONObject().put("mobiles", new JSONArray().put(other)).toString();
        // The request is authorised with the signed-in user's stored access token, as the app's
        // own sync would be.
        Request sync = new Request.Builder().url(PreferenceStore.getString(ctx, "contact-phonebook-sync"))
                .header("Authorization", "Bearer " + PreferenceStore.getString(ctx, "JWT_ACCESS"))
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response r = new OkHttpClient().newCall(sync).execute()) {
            // The request carries a single number, so only the first returned contact is saved
            // through ContactManager, the way the app stores synced contacts.
            JSONArray contacts = new JSONObject(r.body().string()).getJSONObject("data").getJSONArray("contacts");
            new ContactManager(ctx).saveContactJson(contacts.getJSONObject(0), false, false);
        }
        return peer.getJid();
    }

    @Test
    public void contactListOpensTheContactsProfileWhichCallsIt() throws Exception {
        String jid = syncedContact();
        ContactListingActivity list = Robolectric.buildActivity(ContactListingActivity.class).setup().get();
        // Scans for the synced contact's row; if it is absent, the loop runs past the end and get
        // throws IndexOutOfBoundsException. The rows and contacts lists are indexed alike.
        int at = 0;
        while (!list.contacts.get(at).getJid().equals(jid)) {
            at++;
        }
        assertTrue(list.rows.get(at).startsWith("Ravi Kumar"));
        // Clicks the list item directly, passing a null view and using the position as the id.
        list.contactList.performItemClick(null, at, at);
        // Pops the intent the list started, so it can be replayed to build the profile screen.
        Intent open = Shadows.shadowOf(list).getNextStartedActivity();
        UserProfile screen = Robolectric.buildActivity(UserProfile.class, open).setup().get();
        assertEquals("Ravi Kumar", text(screen, R.id.txt_name));
        assertEquals("Tahsildar", text(screen, R.id.txt_designaton));
        screen.findViewById(R.id.audio_call).performClick();
        Intent call = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The call screen receives the callee's JID in the "b_from" extra.
        assertEquals(jid, call.getStringExtra("b_from"));
    }

    @Test
    public void pkDetailsListsTheContactsKey() throws Exception {
        String jid = syncedContact();
        PkDetails screen = Robolectric.buildActivity(PkDetails.class, new Intent(ctx, PkDetails.class).putExtra("i", jid)).setup().get();
        RecyclerView keys = screen.findViewById(R.id.recycle);
        // A RecyclerView creates and binds no rows until it is measured and laid out; without
        // this, key_label and key_value would not exist in the view tree.
        keys.measure(0, 0);
        keys.layout(0, 0, 1000, 1000);
        assertEquals(1, keys.getAdapter().getItemCount());
        assertEquals("Ravi Kumar as a contact", text(screen, R.id.key_label));
        assertEquals("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEpeerkey", text(screen, R.id.key_value));
    }

    @Test
    public void aadhaarIsLinkedWithTheOtpSentForItAfterAWrongOne() throws Exception {
        // Tries 0, 1, 2 and so on as the last digit after "23456789012" until AadhaarValidator
        // accepts the number. The test then uses the first twelve-digit value that passes the
        // app's own check.
        int check = 0;
        while (!AadhaarValidator.isValid("23456789012" + check)) {
            check++;
        }
        String aadhaar = "23456789012" + check;
        AadhaarActivity form = Robolectric.buildActivity(AadhaarActivity.class).setup().get();
        // Waits until the form has fetched its public key from the back end, since submitting
        // earlier would have nothing to encrypt with.
        await(() -> !form.pubKey.isEmpty());
        ((EditText) form.findViewById(R.id.aadhaar_edittext)).setText(aadhaar);
        ((android.widget.CheckBox) form.findViewById(R.id.i_agree_checkbox)).setChecked(true);
        form.findViewById(R.id.proceed_button).performClick();
        Intent next = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(AadhaarOTP.class.getName(), next.getComponent().getClassName());
        AadhaarOTP otpScreen = Robolectric.buildActivity(AadhaarOTP.class, next).setup().get();
        await(otpScreen.otpEditText::isEnabled);
        // Five digits, so this OTP is wrong and the back end rejects it.
        otpScreen.otpEditText.setText("00000");
        otpScreen.submitButton.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Dismissing the error dialog with its neutral button must leave the OTP screen open for
        // another try.
        ShadowLooper.idleMainLooper();
        assertFalse(otpScreen.isFinishing());
        // latestOtp returns the code the back end issued for this number, so the second submission
        // is the right one.
        otpScreen.otpEditText.setText(BackendServer.latestOtp(aadhaar));
        otpScreen.submitButton.performClick();
        await(otpScreen::isFinishing);
        assertTrue(PreferenceStore2.getBoolean("GIM_PROFILE_AADHAAR_LINKED", false, ctx));
        // Reads the profile back over HTTP to confirm that the link was recorded on the server,
        // not only in the local flag.
        Request read = new Request.Builder().url(PreferenceStore.getString(ctx, "personal-profile"))
                .header("Authorization", "Bearer " + PreferenceStore.getString(ctx, "JWT_ACCESS")).build();
        try (Response r = new OkHttpClient().newCall(read).execute()) {
            assertTrue(new JSONObject(r.body().string()).getJSONObject("data").getBoolean("aadhaar_linked"));
        }
    }

    @Test
    public void countryCodePickerFillsTheMobileScreensCode() {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Calls the click handler directly with a null view.
        profile.editMobile(null);
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        EditEmailMobileActivity screen = Robolectric.buildActivity(EditEmailMobileActivity.class, next).setup().get();
        screen.findViewById(R.id.country_code).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is found by the tag it was shown under; the idle before this lets the
        // fragment transaction commit.
        CountryCodeDialogFragment picker = (CountryCodeDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CountryCodeFragment");
        ((android.widget.EditText) picker.getView().findViewById(R.id.country_search)).setText("bahr");
        android.widget.ListView list = picker.getView().findViewById(R.id.country_list);
        // Typing "bahr" filters the list down to a single country.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Choosing it fills the code without a leading plus sign.
        assertEquals("973", text(screen, R.id.country_code));
        // Either still being removed or already detached counts as dismissed, since the
        // transaction may not have finished yet.
        assertTrue(picker.isRemoving() || !picker.isAdded());
    }

    @Test
    public void emailIsChangedWithTheOtpSentToIt() throws Exception {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        profile.editEmail(null);
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        EditEmailMobileActivity screen = Robolectric.buildActivity(EditEmailMobileActivity.class, next).setup().get();
        // Embedding the random mobile number gives each test its own email address on the shared
        // back end.
        String email = "asha" + mobile + "@kerala.example";
        screen.emailInput.setText(email);
        screen.findViewById(R.id.update_email).performClick();
        // The OTP field appears only after the back end has accepted the address and sent a code.
        await(() -> screen.otpLayout.getVisibility() == android.view.View.VISIBLE);
        // latestOtp is keyed by the address the code was sent to.
        screen.otpInput.setText(BackendServer.latestOtp(email));
        screen.nextButton.performClick();
        await(screen::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        assertEquals(email, PreferenceStore2.getString("GIM_PROFILE_EMAIL", "", ctx));
        assertEquals(email, user.getEmail());
    }

    @Test
    public void refusedEmailShowsTheServersMessageOnTheScreen() throws Exception {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        profile.editEmail(null);
        EditEmailMobileActivity screen = Robolectric.buildActivity(EditEmailMobileActivity.class, Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        // The text has no "@", so the update is refused.
        screen.emailInput.setText("asha.kerala.example");
        screen.findViewById(R.id.update_email).performClick();
        // Waits for any toast to appear, then checks its text.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void governmentEmployeeSavesMinistryCategoryOfficeAndDesignation() throws Exception {
        OccDetailsActivity occupation = Robolectric.buildActivity(OccDetailsActivity.class).setup().get();
        RadioGroup options = occupation.findViewById(R.id.occupation_list);
        await(() -> options.getChildCount() == 5);
        // Tag "5" opens the government details screen straight away, with no confirmation step.
        options.findViewWithTag("5").performClick();
        Intent next = Shadows.shadowOf(occupation).getNextStartedActivity();
        GovtDetailsActivity govt = Robolectric.buildActivity(GovtDetailsActivity.class, next).setup().get();
        // Four categories from the back end mark the load as complete.
        await(() -> govt.categories.size() == 4);
        // Builds the row view for position 1 without a parent and clicks it, since the row itself
        // carries the click handler.
        govt.categoryAdapter.getView(1, null, null).performClick();
        next = Shadows.shadowOf(govt).getNextStartedActivity();
        OrganizationDetailsActivity org = Robolectric.buildActivity(OrganizationDetailsActivity.class, next).setup().get();
        // The chosen category arrives through the intent and is shown read-only.
        assertEquals("State Government Department", org.categoryText.getText().toString());
        org.designationInput.setText("Deputy Collector");
        org.findViewById(R.id.imLogoNext).performClick();
        await(org::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        // The category at position 1 is stored on the back end as ministry category id "2".
        assertEquals("2", user.getProfile().get("ministry_category_id"));
        assertEquals("Deputy Collector", user.getProfile().get("designation"));
        assertEquals("Deputy Collector", PreferenceStore2.getString("GIM_PROFILE_DESIGNATION", "", ctx));
    }

    @Test
    public void screenLockTurnedOnInAppSettingsMakesTheHomeScreenAskForIt() {
        // Without these flags the home screen does not settle on its main tabs.
        PreferenceStore2.putString("GIM_PROFILE_ACTIVE", "Y", ctx);
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", true, ctx);
        // The device reports a secure lock and usable biometrics, so only the app setting decides
        // whether a prompt appears.
        Shadows.shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The first home screen, opened with the setting off, must not prompt.
        assertNull("no lock while the setting is off", ShadowBiometricPrompt.getCurrentPrompt());
        // Tab 3 holds ProfileFragment.
        home.tabLayout.getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        // instantiateItem hands back the fragment the pager already holds for position 3.
        ProfileFragment profile = (ProfileFragment) home.pagerAdapter.instantiateItem(home.viewPager, 3);
        // Creates and binds a row by hand for position 3, the App Settings entry, instead of
        // relying on RecyclerView layout.
        SettingsAdapter.ViewHolder row = (SettingsAdapter.ViewHolder) profile.settingsList.getAdapter().createViewHolder(profile.settingsList, 0);
        profile.settingsList.getAdapter().bindViewHolder(row, 3);
        assertEquals("App Settings", row.label.getText().toString());
        row.row.performClick();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(!settings.screenLockSwitch.isChecked());
        settings.screenLockSwitch.performClick();
        // The setting is stored as the int 1 rather than as a boolean.
        assertEquals(1, PreferenceStore2.getInt("isScreenLock", 0, ctx));

        // A second home screen reads the setting at startup, and this time it must raise the
        // biometric prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertNotNull("the home screen asks for the screen lock", prompt);
        assertEquals(ctx.getString(R.string.biometric_txt), prompt.getTitle().toString());
    }

    @Test
    public void changePhotoCropsAndSavesThePhotoMyProfileShows() throws Exception {
        PreferenceStore2.putString("GIM_PROFILE_ACTIVE", "Y", ctx);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.tabLayout.getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        ((ProfileFragment) home.pagerAdapter.instantiateItem(home.viewPager, 3)).getView().findViewById(R.id.profile_header).performClick();
        MyProfileActivity mine = Robolectric.buildActivity(MyProfileActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        mine.findViewById(R.id.layout_edit_profile).performClick();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, Shadows.shadowOf(mine).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.edit_photo).performClick();
        // The request is kept so the faked result can be delivered against the same intent.
        ShadowActivity.IntentForResult toCrop = Shadows.shadowOf(edit).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
        assertNotNull(crop.findViewById(com.canhub.cropper.R.id.cropImageView));
        // The crop itself sizes its work by the GPU (EGL), which Robolectric lacks: its result is
        // delivered as it returns it, a JPEG in the cache behind the cropper's file provider.
        File cropped = File.createTempFile("cropped", ".jpg", ctx.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // A blank 300 by 300 bitmap written as JPEG at quality 60 stands as the cropped photo.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 60, out);
        }
        // The authority must match a FileProvider the app declares, and the file must lie under a
        // path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(ctx, "in.nic.gimkerala.cropper.fileprovider", cropped);
        // The cropper's own getResultIntent builds the result, so EditProfileActivity parses it
        // exactly as it would after a real crop.
        Shadows.shadowOf(edit).receiveResult(toCrop.intent, Activity.RESULT_OK, crop.getResultIntent(uri, null, 1));
        edit.findViewById(R.id.saveChanges).performClick();
        await(edit::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        // The stored photo URL ends with the photo path followed by the local part of the user's
        // JID, the text before "@".
        assertTrue(PreferenceStore2.getString("GIM_PROFILE_PHOTO", "", ctx).endsWith("/employee/photo/" + user.getJid().split("@")[0]));
        ImageView photo = mine.findViewById(R.id.img_photo);
        // My Profile was opened before the save, so this waits for it to reload and show the new
        // photo.
        await(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue("My Profile shows the stored photo", photo.getDrawable() instanceof BitmapDrawable);
    }
}
