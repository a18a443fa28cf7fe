/*
 * Runs the launch screen and routes the user from it. A FORCEUPDATE extra set to true stops all
 * routing. A user logged in on both flags goes to MainActivity after 500 ms. Anyone else passes an
 * installation signature check, a device-security check and a permission request, and then
 * navigateToNextScreen chooses between MainActivity and WelcomeActivity1 from the login and
 * migration flags. Permissions are checked and requested through the base class, which calls
 * onPermissionsGranted to resume the flow.
 */
package in.nic.gimkerala.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import in.nic.gimkerala.GIMUIBase.GIMPublicActivity;
import in.nic.gimkerala.R;

import app.core.SignatureChecker;
import app.core.AppLogger;
import app.core.PreferenceStore2;
import androidx.appcompat.app.AppCompatDelegate;

public class SplashscreenActivity extends GIMPublicActivity {

    /**
     * Runs once when the class loads, before any instance draws vector resources.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Gives the dialog's anonymous listener a way to start the permission request.
     */
    public static void retryPermissions(SplashscreenActivity activity) {
        activity.requestRequiredPermissions();
    }

    /**
     * Resumes the flow exactly as when the permissions were already held.
     */
    @Override
    public void onPermissionsGranted() {
        navigateToNextScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is fixed before super.onCreate on versions below O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion <= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.activity_splashscreen_api19);

        } else {
            setContentView(R.layout.activity_splashscreen);
        }

        Bundle extras = getIntent().getExtras();

        TextView versionTextView = findViewById(R.id.version);

        versionTextView.setText(Html.fromHtml("Version: <strong>2.2.8</strong>"));


        boolean isFreshInstall = true;

        // A missing key keeps the default true, while FORCEUPDATE=true skips every check and
        // navigation below.
        if(extras != null  && !extras.isEmpty() && extras.containsKey("FORCEUPDATE")) {
            isFreshInstall = !extras.getBoolean("FORCEUPDATE");
        }
        if(isFreshInstall) {
            // The shortcut skips the signature, security and permission checks. LOGGED_IN is read
            // again after the 500 ms delay in case it changed meanwhile.
            if(PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) &&
                    PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext())){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {

                            Intent mainActivity = new Intent(SplashscreenActivity.this, MainActivity.class);
                            startActivity(mainActivity);
                            finish();
                        }
                    }
                }, 500);
                return;
            }
            String _signature = SignatureChecker.checkInstallation( getApplicationContext() );

            // A mismatch shows the alert, but there is no return, so the device check still
            // follows.
            if( !new String(new char[]{'R', 'E', 'K'}).equalsIgnoreCase(_signature))
            { showSecurityAlert( getString(R.string.tamp_chk) );}



            // An insecure device gets a dialog whose OK closes the whole task, and the return
            // stops the flow here.
            if( !isDeviceSecure()  ) {

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Alert");
                alertDialog.setMessage(getString(R.string.rooted_chk));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishAffinity();
                            }
                        });
                alertDialog.show();

                return;
            }
            // When the permissions are missing, an explanation dialog that an outside touch cannot
            // cancel is shown first, and its OK triggers the system requests.
            if(hasRequiredPermissions()){


                navigateToNextScreen();
            }
            else {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle("Sandes Permissions")
                            .setMessage("You need to provide certain phone permissions to make use of all the features in Sandes. You may give permissions in the following popups")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    SplashscreenActivity.retryPermissions(SplashscreenActivity.this);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }catch (Exception e){

                    AppLogger.logError(e.getMessage(),e);
                }

            }

        }
    }

    /**
     * All three flags route to MainActivity at once. Otherwise the flags are read again after 1 s:
     * logged in and migrated opens MainActivity, and anything else opens WelcomeActivity1 (both
     * INTRO branches pick it). finishAffinity follows every route.
     */
    public final void navigateToNextScreen() {
        findViewById(R.id.progress).setVisibility(View.GONE);
        // The "" default means an unset preference counts as not migrated, and "y" in any case
        // counts as migrated.
        String isV5Migrated = PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext());
        if(PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) &&
                PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext()) &&
                isV5Migrated.equalsIgnoreCase("Y")) {
            Intent mainActivity = new Intent(this, MainActivity.class);

            startActivity(mainActivity);
            finishAffinity();
        }else {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String isV5Migrated = PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext());

                    if(PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) && isV5Migrated.equalsIgnoreCase("Y")) {

                        Intent introActivity = new Intent(SplashscreenActivity.this, MainActivity.class);
                        startActivity(introActivity);

                    } else {
                        Intent introActivity = null;
                        if(PreferenceStore2.getBoolean("INTRO_ACTIVITY_SHOWN", false, getApplicationContext()) ) {
                            introActivity = new Intent(SplashscreenActivity.this, WelcomeActivity1.class);
                        } else {
                            introActivity = new Intent(SplashscreenActivity.this, WelcomeActivity1.class);
                        }
                        startActivity(introActivity);
                    }
                    finishAffinity();

                }
            }, 1000);
        }
    }
}
