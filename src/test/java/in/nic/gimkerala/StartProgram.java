/*
 * Runs the launcher path screen by screen, up to four screens, with native graphics so the saved
 * PNGs hold real pixels. Each round lets the screen settle, prints its texts and any open dialog's
 * texts, and saves the window to a PNG file. answer() then clicks the dialog's positive or neutral
 * button, grants any pending permission request and builds the next activity from the intent that
 * was started. The loop ends early once no explicit activity intent follows.
 */
package in.nic.gimkerala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import in.nic.gimkerala.Activities.SplashscreenActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.backend.BackendServer;

/**
 * The start command (README, "Start the program"): launches the manifest's launcher activity under
 * Robolectric as the platform would, with the local servers running, allows the permission request
 * as a user would, and for each screen it reaches prints the visible texts and writes a PNG of the
 * window to target/start/. Run through stubs/start.sh; surefire skips it in the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Started before the splash screen, and always stopped in finally even if a step throws.
        BackendServer.start();
        try {
            File dir = new File("target/start");
            dir.mkdirs();
            // The MAIN/LAUNCHER intent is the one the platform sends when the app icon is tapped.
            Activity screen = Robolectric.buildActivity(SplashscreenActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // Stops after four screens, or earlier when answer() finds no next screen.
            for (int step = 1; screen != null && step <= 4; step++) {
                // Runs messages queued for the next 300 ms, so delayed layout and text updates
                // show up in the snapshot.
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                show(screen, new File(dir, "screen-" + step + ".png"));
                Activity next = answer(screen);
                screen = next;
            }
        } finally {
            BackendServer.stop();
        }
    }

    /** Does what a user who allows everything would do on this screen, returns the next screen. */
    private static Activity answer(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Prefers the positive button, button1; if it is missing or not visible, uses the
            // neutral one, button3.
            View ok = dialog.findViewById(android.R.id.button1);
            if (ok == null || ok.getVisibility() != View.VISIBLE) {
                ok = dialog.findViewById(android.R.id.button3);
            }
            if (ok != null) {
                ok.performClick();
                ShadowLooper.idleMainLooper();
            }
        }
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            Application app = RuntimeEnvironment.getApplication();
            // The grant must come before the callback, so that a permission check inside the
            // callback already passes.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // Zeros, because PackageManager.PERMISSION_GRANTED is 0, so every requested permission
            // reads as granted.
            int[] granted = new int[request.requestedPermissions.length];
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Two seconds of main-looper time cover the splash screen's delayed start of the next
        // activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent started = shadow.getNextStartedActivity();
        // Skips implicit intents, which have no component and cannot be built here.
        while (started != null && started.getComponent() == null) {
            started = shadow.getNextStartedActivity();
        }
        if (started == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            return Robolectric.buildActivity(type, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity screen, File png) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // At least 1 px on each side, because createBitmap rejects a zero width or height, which a
        // window that was never laid out can have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (window: " + png + ")");
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Prints the text, or the hint in brackets when the text is empty; views with neither
            // print nothing.
            if (text != null && text.length() > 0) {
                System.out.println("   " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("   [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
