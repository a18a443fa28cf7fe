/*
 * onCreate styles the window and toolbar and sends logged-out users to WelcomeActivity1. It then
 * sets each switch from its stored value before attaching listeners. Every toggle writes straight
 * back to PreferenceStore2, with no separate save step.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.R;

import app.core.BaseActivity;
import app.core.PreferenceStore2;

/**
 * App settings opened from the profile tab's settings list. Each switch shows and writes one
 * preference that other screens read: isScreenLock (1 = biometric lock when MainActivity opens),
 * ATTACHMENTS_AUTO_DOWNLOAD (incoming attachments), SHOW_PHONE_CONTACT (phone-book names over
 * server names) and STATUS_MESSAGE_ENABLED (last presence time on a contact's profile).
 */
public class AppSettings extends BaseActivity {

    public Switch screenLockSwitch;
    public Switch autoDownloadSwitch;
    public Switch phoneNamesSwitch;
    public Switch presenceTimeSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        // Uses the same window styling as GovtDetailsActivity.
        GovtDetailsActivity.styleWindow(this);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        getActionBarHelper().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        // finishAffinity closes this screen and the activities below it in the same task.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }

        screenLockSwitch = findViewById(R.id.screen_lock);
        autoDownloadSwitch = findViewById(R.id.auto_download);
        phoneNamesSwitch = findViewById(R.id.phone_names);
        presenceTimeSwitch = findViewById(R.id.presence_time);

        // Switches are set before their listeners are attached, so loading stored values does not
        // write them back; the lock is stored as an int, and only exactly 1 shows as on.
        screenLockSwitch.setChecked(PreferenceStore2.getInt("isScreenLock", 0, getApplicationContext()) == 1);
        // A missing key shows its default: auto-download and presence time on, phone names off.
        autoDownloadSwitch.setChecked(PreferenceStore2.getBoolean("ATTACHMENTS_AUTO_DOWNLOAD", true, getApplicationContext()));
        phoneNamesSwitch.setChecked(PreferenceStore2.getBoolean("SHOW_PHONE_CONTACT", false, getApplicationContext()));
        presenceTimeSwitch.setChecked(PreferenceStore2.getBoolean("STATUS_MESSAGE_ENABLED", true, getApplicationContext()));

        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes 1 or 0, matching the == 1 test used when the switch is loaded.
                PreferenceStore2.putInt("isScreenLock", isChecked ? 1 : 0, getApplicationContext());
            }
        });
        autoDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore2.putBoolean("ATTACHMENTS_AUTO_DOWNLOAD", isChecked, getApplicationContext());
            }
        });
        phoneNamesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore2.putBoolean("SHOW_PHONE_CONTACT", isChecked, getApplicationContext());
            }
        });
        presenceTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore2.putBoolean("STATUS_MESSAGE_ENABLED", isChecked, getApplicationContext());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
