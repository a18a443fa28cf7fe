/*
 * Flow: the button handler checks the input and the network, then starts AddTask. In the
 * background, AddTask looks up phone numbers and other ids in different ways. On the UI thread it
 * then reports a failure, or opens ChatUI with the contact's details and closes this screen.
 * isMobileNumber picks the branch, and a number is cleaned the same way both times it is tested.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.ContactManager;
import app.core.ContactSync;
import app.core.MessageTypeHelper;
import app.core.PreferenceStore2;

/**
 * Adds a contact by mobile number or e-mail (prefilled from EXTRA_EMAIL_ID, e.g. from a shared
 * contact card): the server is asked for the user, the user is stored as a contact and
 * the chat with them opens.
 */
public class AddContactActivity extends BaseActivity {

    public EditText idField;
    public TextView statusView;

    /**
     * Strips spaces, hyphens and parentheses, then needs an optional leading plus and 7 to 15
     * digits; for example (044) 123-4567 becomes 0441234567, ten digits, so it counts as a number.
     */
    public static boolean isMobileNumber(String value) {
        return value.replaceAll("[\\s\\-()]", "").matches("\\+?[0-9]{7,15}");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        // Users who are not logged in go to the splash screen, and this screen closes before any
        // view is bound.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), SplashscreenActivity.class));
            finish();
            return;
        }
        idField = findViewById(R.id.add_contact_id);
        statusView = findViewById(R.id.add_contact_status);
        String preset = getIntent().getStringExtra("EXTRA_EMAIL_ID");
        if (preset != null) {
            idField.setText(preset);
        }
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.add_contact_button).setOnClickListener(v -> {
            // Trimmed, so input made only of spaces is rejected as empty.
            String value = idField.getText().toString().trim();
            if (value.isEmpty()) {
                idField.setError(getString(R.string.add_contact_hint));
                return;
            }
            if (!MessageTypeHelper.isNetworkAvailable(getApplicationContext())) {
                SKToast.show(this, "Please check internet connectivity");
                return;
            }
            // The button is turned off in onPreExecute for the length of the lookup and turned
            // back on in onPostExecute.
            new AddTask(value).execute();
        });
    }

    public class AddTask extends AsyncTask<Void, Void, GimContact> {
        public final String value;
        public final boolean mobile;

        public AddTask(String value) {
            this.mobile = isMobileNumber(value);
            // A number keeps only its digits and optional plus for the sync, while other ids are
            // passed on as typed, already trimmed.
            this.value = mobile ? value.replaceAll("[\\s\\-()]", "") : value;
        }

        @Override
        protected void onPreExecute() {
            statusView.setText(R.string.add_contact_searching);
            findViewById(R.id.add_contact_button).setEnabled(false);
        }

        @Override
        protected GimContact doInBackground(Void... voids) {
            try {
                ContactSync sync = new ContactSync(getApplicationContext());
                List<String> ids = new ArrayList<>();
                ids.add(value);
                if (mobile) {
                    // A number is resolved by the phone-book sync, which stores the user it belongs to.
                    sync.syncContacts(ids, true);
                    // Matching uses the last ten digits, so a country prefix on either side does
                    // not matter: +919876543210 gives digits 919876543210 and last10 9876543210,
                    // which also matches a stored 09876543210.
                    String digits = value.replaceAll("[^0-9]", "");
                    String last10 = digits.substring(Math.max(0, digits.length() - 10));
                    ContactManager store = new ContactManager(getApplicationContext());
                    for (String jid : store.getActiveContactIds()) {
                        GimContact c = store.getContact(jid);
                        // An empty last10 would match every number through endsWith, so it is
                        // excluded, and the first matching active contact is returned.
                        if (c != null && c.getMobileNo() != null && !last10.isEmpty() && c.getMobileNo().replaceAll("[^0-9]", "").endsWith(last10)) {
                            return c;
                        }
                    }
                    return null;
                }
                // For an e-mail or other id the server is asked directly, and only the first hit
                // is used.
                List<GimContact> found = sync.fetchContactsForJid(value, false);
                if (found == null || found.isEmpty()) {
                    return null;
                }
                // The same list is reused for syncContacts, with the found JID taking the place of
                // the typed value.
                ids.set(0, found.get(0).getJid());
                sync.syncContacts(ids, false);
                return found.get(0);
            } catch (Exception e) {
                // Any failure is logged and then shown to the user the same way as a user not
                // found.
                AppLogger.log(e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(GimContact contact) {
            findViewById(R.id.add_contact_button).setEnabled(true);
            // Turned back on first, so a retry is possible whether or not the lookup found
            // someone.
            if (contact == null || contact.getJid() == null) {
                statusView.setText(R.string.add_contact_not_found);
                return;
            }
            statusView.setText(getString(R.string.add_contact_added, contact.getName()));
            // These extras carry the contact into ChatUI, and finish then closes this screen so
            // back does not return to it.
            Intent chat = new Intent(AddContactActivity.this, ChatUI.class);
            chat.putExtra("EXTRA_CONTACT_JID", contact.getJid());
            chat.putExtra("EXTRA_CONTACT_JID_NAME", contact.getName());
            chat.putExtra("EXTRA_CONTACT_JID_DESIGNATION", contact.getDesignation());
            chat.putExtra("EXTRA_CONTACT_JID_PHOTO", contact.getPhoto());
            startActivity(chat);
            finish();
        }
    }
}
