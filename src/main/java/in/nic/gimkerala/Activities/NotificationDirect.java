/*
 * Routes a tapped notification to the right screen and then closes its own task. Logged-out users
 * go to WelcomeActivity1. An IS_GROUP value of "A" opens MainActivity, a sender JID equal to the
 * system string opens AlertsActivity, and any other JID opens ChatUI for that contact or group.
 * Every path ends in finishAffinity, so this activity never stays on screen.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Bundle;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;

import app.core.BaseActivity;
import app.core.PreferenceStore2;

public class NotificationDirect extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_direct);
        // When logged out, the check opens the welcome screen and returns, so no routing below
        // runs in this call.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
            return;
        }

        Intent intent = getIntent();
        // The JID serves both for the system-sender check and as the chat target.
        String fromJID = intent.getStringExtra("EXTRA_CONTACT_JID");

        // The "A" case is tested before the JID is used, so such an intent needs no
        // EXTRA_CONTACT_JID.
        if (intent.getStringExtra("IS_GROUP") != null) {
            if (intent.getStringExtra("IS_GROUP").equals("A")) {
                Intent rnt;
                if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
                    rnt = new Intent(this, MainActivity.class);
                    // Started in a new task before finishAffinity closes this one.
                    rnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else
                    rnt = new Intent(this, SplashscreenActivity.class);
                startActivity(rnt);
                finishAffinity();
                return;
            }
        }

        // Notifications from the system sender open AlertsActivity only when LOGGED_IN_EJ is also
        // set; otherwise nothing opens and the task just closes.
        if (fromJID.equals(GIMApplication.getAppContext().getString(R.string.system))) {
            if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
                if (PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext())) {
                    Intent rnt = new Intent(this, AlertsActivity.class);
                    startActivity(rnt);
                }
            }
        } else {
            boolean isGroupMessage = false;
            if (intent.getStringExtra("IS_GROUP") != null) {
                // Only IS_GROUP "Y" marks a group chat; any other value, or none, opens a
                // one-to-one chat.
                isGroupMessage = intent.getStringExtra("IS_GROUP").equals("Y");
            }
            // With LOGGED_IN_EJ set, MainActivity is started before ChatUI, so both are launched
            // in that order.
            if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
                if (PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext())) {
                    Intent rnt = new Intent(this, MainActivity.class);
                    startActivity(rnt);
                }
            }

            Intent rnt = null;

            if ("A".equals(intent.getStringExtra("IS_GROUP"))) {
                if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()))
                    rnt = new Intent(this, MainActivity.class);
                else
                    rnt = new Intent(this, SplashscreenActivity.class);
                startActivity(rnt);
                finishAffinity();
                return;
            }

            if (isGroupMessage) {
                rnt = new Intent(this, ChatUI.class);
                // Group chats get IS_GROUP_MESSAGE "Y" in addition to the JID; one-to-one chats
                // get only the JID.
                rnt.putExtra("IS_GROUP_MESSAGE", "Y");
                rnt.putExtra("EXTRA_CONTACT_JID", fromJID);
                rnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                rnt = new Intent(this, ChatUI.class);
                rnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rnt.putExtra("EXTRA_CONTACT_JID", fromJID);
            }
            startActivity(rnt);
        }
        // Finishes this activity and those below it in the task with the same affinity, leaving
        // only the screens started above.
        finishAffinity();
    }
}
