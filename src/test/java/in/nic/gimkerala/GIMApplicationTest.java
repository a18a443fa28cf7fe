/*
 * Checks, under Robolectric, that the running Application is the object GIMApplication.getInstance
 * returns, and that the app's visibility flags follow a screen's lifecycle. A bare Activity is set
 * up to make the app visible, then paused and stopped.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GIMApplicationTest {

    /** The manifest's application class starts with the program and tracks whether it is on screen. */
    @Test
    public void applicationStartsAndTracksVisibility() {
        assertSame(RuntimeEnvironment.getApplication(), GIMApplication.getInstance());
        // Read before any screen exists, so the final check compares against this starting state.
        boolean before = GIMApplication.isAppVisible();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(GIMApplication.isAppVisible());
        screen.pause().stop();
        // After pause and stop, the foreground flag must be back at the value visibility had
        // before the screen was set up.
        assertEquals(before, GIMApplication.isForeground());
    }
}
