package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import app.core.AppInfo;
import app.core.DataResetHelper;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.AadhaarActivity;
import in.nic.gimkerala.Activities.EditProfileActivity;
import in.nic.gimkerala.Activities.MyProfileActivity;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendServer;

/** The profile and settings screens of a signed-in user, against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Context ctx;
    private BackendServer backend;
    private BackendServer.User user;
    private final String mobile = "9" + (100000000 + new Random().nextInt(899999999));

    @Before
    public void signIn() throws Exception {
        PreferenceStore2.clear();
        PreferenceStore.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Asha Menon");
        profile.addProperty("designation", "Section Officer");
        profile.addProperty("ou", "Revenue Department");
        user = backend.addUser("M", mobile, "91", profile);
        JsonObject c = backend.credentialsFor(user, AppInfo.getDeviceId(ctx));
        PreferenceStore.put(ctx, "xmpp_jid", c.get("jid").getAsString());
        PreferenceStore.put(ctx, "xmpp_password", c.get("password").getAsString());
        PreferenceStore.put(ctx, "BACKUP_KEY", c.get("backup_key").getAsString());
        PreferenceStore.put(ctx, "JWT_ACCESS", c.get("jwt_access").getAsString());
        PreferenceStore.put(ctx, "JWT_REFRESH", c.get("jwt_refresh").getAsString());
        for (Map.Entry<String, com.google.gson.JsonElement> e : c.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.put(ctx, e.getKey(), e.getValue().getAsString());
        }
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        DataResetHelper.saveProfile(new JSONObject(c.get("profile").toString()));
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
    }

    @After
    public void signOut() {
        GIMXMPPConnection.disconnectManually();
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myProfileShowsTheStoredProfile() {
        MyProfileActivity screen = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Asha Menon", text(screen, R.id.txt_name));
        assertEquals("Section Officer", text(screen, R.id.txt_designaton));
        assertEquals("Revenue Department", text(screen, R.id.txt_unit));
        assertEquals(mobile, text(screen, R.id.txt_mobile));
        assertEquals("Link Aadhaar", text(screen, R.id.link_aadhaar));
    }

    @Test
    public void editProfileSavesAChangedName() throws Exception {
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        await(() -> "Asha Menon".equals(screen.nameInput.getText().toString()));
        screen.nameInput.setText("Asha K Menon");
        screen.findViewById(R.id.saveChanges).performClick();
        await(screen::isFinishing);
        assertEquals("Profile updated!", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha K Menon", PreferenceStore2.getString("GIM_PROFILE_NAME", "", ctx));
        assertEquals("Asha K Menon", user.getProfile().get("name"));
    }

    @Test
    public void editProfileRefusesAnEmptyName() throws Exception {
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        await(() -> "Asha Menon".equals(screen.nameInput.getText().toString()));
        screen.nameInput.setText("");
        screen.findViewById(R.id.saveChanges).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Profile updation failed. Name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Asha Menon", user.getProfile().get("name"));
    }

    @Test
    public void aadhaarOfTheWrongLengthGetsTheScreensMessage() {
        AadhaarActivity screen = Robolectric.buildActivity(AadhaarActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.aadhaar_edittext)).setText("1234567890123");
        ((android.widget.CheckBox) screen.findViewById(R.id.i_agree_checkbox)).setChecked(true);
        screen.findViewById(R.id.proceed_button).performClick();
        assertEquals("Enter a valid Aadhaar/VID", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }
}
