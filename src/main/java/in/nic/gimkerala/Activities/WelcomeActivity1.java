/*
 * Start screen for logged-out users. On creation it clears the LOGGED_IN, LOGGED_IN_EJ and
 * GIM_V5_DATA_MIGRATED preferences. Its three buttons each open WelcomeActivity2 in a fresh task
 * with a TYPE extra of "E", "M" or "A". A background check started from onCreate looks for a
 * rooted device and, if it finds one, shows alerts whose OK button closes the task. The touch
 * listeners only recolour each button's label while it is pressed.
 */
package in.nic.gimkerala.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import in.nic.gimkerala.R;

import app.core.BaseActivity;
import app.core.PreferenceStore2;
import app.core.RootDetector;
import app.core.SignatureChecker;

public class WelcomeActivity1 extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is started before setContentView. The check runs on its own thread and posts any
        // alert back to the UI thread, so building the layout is not delayed.
        checkDeviceSecurity();


        setContentView(R.layout.activity_welcome1);

        // Clearing this flag makes V5MigrateActivity run its migration again after the next
        // sign-in.
        PreferenceStore2.putString("GIM_V5_DATA_MIGRATED", "", getApplicationContext());

        findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getApplicationContext(), WelcomeActivity2.class);
                // CLEAR_TASK together with NEW_TASK removes this screen and the rest of the task,
                // so pressing back in WelcomeActivity2 does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("TYPE", "E");
                startActivity(intent);

            }
        });
        // UserProfile, V5MigrateActivity and VideoViewer each check LOGGED_IN, so reaching this
        // screen acts as a local sign-out for them.
        PreferenceStore2.putBoolean("LOGGED_IN", false, getApplicationContext());
        PreferenceStore2.putBoolean("LOGGED_IN_EJ", false, getApplicationContext());

        findViewById(R.id.btn_email).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN switches the label to white_light. Any other event, including move,
                // up and cancel, sets it back to blue_light. Returning false lets the click
                // listener still receive the tap. The two listeners below work the same way.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView) findViewById(R.id.btn_email_txt)).setTextColor(getResources().getColor(R.color.white_light));
                } else {
                    ((TextView) findViewById(R.id.btn_email_txt)).setTextColor(getResources().getColor(R.color.blue_light));
                }
                return false;
            }

        });
        findViewById(R.id.btn_aadhar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView) findViewById(R.id.btn_aadhar_txt)).setTextColor(getResources().getColor(R.color.white_light));
                } else {
                    ((TextView) findViewById(R.id.btn_aadhar_txt)).setTextColor(getResources().getColor(R.color.blue_light));
                }
                return false;
            }
        });
        findViewById(R.id.btn_phone).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TextView) findViewById(R.id.btn_phone_txt)).setTextColor(getResources().getColor(R.color.white_light));
                } else {
                    ((TextView) findViewById(R.id.btn_phone_txt)).setTextColor(getResources().getColor(R.color.blue_light));
                }
                return false;
            }
        });

        findViewById(R.id.btn_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getApplicationContext(), WelcomeActivity2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("TYPE", "M");
                startActivity(intent);

            }
        });

        findViewById(R.id.btn_aadhar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getApplicationContext(), WelcomeActivity2.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("TYPE", "A");
                startActivity(intent);

            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * RootDetector.isRooted runs on a new thread so onCreate is not blocked. The alerts must be
     * built on the UI thread, so they are posted with runOnUiThread.
     */
    public void checkDeviceSecurity() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean incompatibleDevice = RootDetector.isRooted(getApplicationContext());
                if (incompatibleDevice) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a rooted device, also warn when the installation check fails
                            if (!new String(new char[]{'R', 'E', 'K'}).equalsIgnoreCase(SignatureChecker.checkInstallation(getApplicationContext()))) {
                                // The installation result is compared, ignoring case, against a
                                // fixed three-letter value. When both alerts are shown, the root
                                // alert opens last, on top of the first one.
                                showAlert(getString(R.string.tamp_chk));
                            }
                            showAlert(getString(R.string.rooted_chk));
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * OK dismisses the dialog and calls finishAffinity, closing this activity and those below it
     * in its task. A back press or a touch outside uses the dialog's default cancel and closes
     * only the dialog.
     */
    public void showAlert(String msg) {
        AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.setTitle("Alert");
        builder.setMessage(msg);

        builder.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finishAffinity();
            }
        });

        builder.show();
    }
}
