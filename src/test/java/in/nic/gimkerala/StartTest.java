/*
 * Checks the two ways out of the splash screen. A new user must accept the permission explanation
 * and grant the request before the splash screen moves to the welcome screen and finishes. A user
 * whose preferences say signed in goes straight to MainActivity.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import app.core.PreferenceStore2;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The program's start from the launcher, as the platform runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void forgetCachedPreferences() {
        // Without this, preferences cached from an earlier test's Application would leak into this
        // one.
        PreferenceStore2.clear();
    }

    @Test
    public void newUserAllowsThePermissionsAndReachesTheWelcomeScreen() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull("the permission explanation is shown", ask);
        // button1 is the dialog's positive button; the permission request is made only after it is
        // clicked.
        ask.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        // The grant must come before the callback, so that a permission check inside the callback
        // already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // An array of zeros marks every permission as granted, because PERMISSION_GRANTED is 0.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Two seconds of main-looper time cover the delayed start of the next screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity1.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInUserStartsStraightIntoMainActivity() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Both flags are set to true before the splash screen is built.
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.setBoolean("LOGGED_IN_EJ", true, ctx);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // 600 ms of main-looper time is long enough here for the splash screen to start
        // MainActivity.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
