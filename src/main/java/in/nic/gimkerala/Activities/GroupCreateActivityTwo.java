/*
 * The second step of creating a group or broadcast list: it collects a name and a description for
 * the contacts chosen on the previous screen, then forwards everything to GroupCreateActivity. The
 * "TARGET" extra picks broadcast wording or plain group wording for the title and field hints, and
 * it is passed on unchanged. The OK button validates both fields and checks ContactManager for an
 * existing group with the same title before moving on.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import app.core.BaseActivity;
import app.core.ContactManager;
import app.core.PreferenceStore2;

public class GroupCreateActivityTwo extends BaseActivity {

    public TextView titleText, subtitleText;
    public TextInputLayout nameLayout, descriptionLayout;

    public GroupCreateActivityTwo() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A comma-joined JID string built by the contact picker. It is passed through to the next
        // screen without change.
        final String contacts = intent.getStringExtra("EXTRA_CONTACT_JID");
        final String target = intent.getStringExtra("TARGET");

        setContentView(R.layout.activity_group_create_two);

        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())){
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        titleText =  findViewById(R.id.txtTitleH);
        subtitleText = findViewById(R.id.txtTitleSH);
        nameLayout = findViewById(R.id.group_name1);
        descriptionLayout = findViewById(R.id.group_description1);

        // Any target other than BROADCAST, including null, gets the plain group wording.
        if("BROADCAST".equalsIgnoreCase(target)){
            titleText.setText("Create Broadcast Group");
            subtitleText.setText("Type the details of broadcast group");
            nameLayout.setHint("Broadcast Group Name");
            descriptionLayout.setHint("Broadcast Group Description");
        } else {
            titleText.setText("Create Group");
            subtitleText.setText("Type the details of group");
            nameLayout.setHint("Group Name");
            descriptionLayout.setHint("Group Description");
        }

        setupToolbar(findViewById(R.id.toolbar));
        getActionBarCompat();
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);


        // Checks run in a fixed order: name empty, name characters, description empty, description
        // characters, duplicate title. The first failure shows a message, focuses the field
        // concerned and returns, so later checks do not run.
        findViewById(R.id.group_create_ok).setOnClickListener(v -> {
            final String name = ((TextInputEditText)  findViewById(R.id.group_name)).getText().toString();
            final String description = ((TextInputEditText)  findViewById(R.id.group_description)).getText().toString();
            // A name of only spaces counts as empty. A name that passes is forwarded exactly as
            // typed, without trimming.
            if(name != null && !name.trim().isEmpty()) {
                // Rejects any name that contains <, > or &; for example "R&D Team" is refused.
                if(name.contains("<")  || name.contains(">") || name.contains("&")) {
                    SKToast.showMessage(getApplicationContext() ,"Invalid character in group title. <,>,& are not allowed");
                    findViewById(R.id.group_name).requestFocus();
                    return;
                }
            } else {
                SKToast.showMessage(getApplicationContext(),"Please type name");
                findViewById(R.id.group_name).requestFocus();
                return;
            }

            if(description != null && !description.trim().isEmpty()) {
                if(description.contains("<")  || description.contains(">") || description.contains("&")) {
                    SKToast.showMessage(getApplicationContext() ,"Invalid character in group description. <,>,& are not allowed");
                    findViewById(R.id.group_description).requestFocus();
                    return;
                }
            } else {
                SKToast.showMessage(getApplicationContext(),"Please type description");
                findViewById(R.id.group_description).requestFocus();
                return;
            }
            ContactManager database = new ContactManager(GIMApplication.getAppContext());
            // Looks up the typed name in ContactManager's stored groups and stops if that title
            // already exists.
            if(database.isGroupTitleTaken(name)) {
                SKToast.showMessage(getApplicationContext(),"You  already have a group with same name");
                findViewById(R.id.group_name).requestFocus();
                return;
            }

            // This screen stays open underneath the next one, so back from GroupCreateActivity
            // returns here with the typed values still in place.
            Intent i = new Intent(getApplicationContext(), GroupCreateActivity.class);
            i.putExtra("EXTRA_GROUP_TITLE", name);
            i.putExtra("EXTRA_GROUP_DESC", description);
            i.putExtra("EXTRA_CONTACT_JID", contacts);
            i.putExtra("TARGET", target);
            GroupCreateActivityTwo.this.startActivity(i);

        });
    }

    /**
     * The toolbar's up arrow closes this screen, the same as pressing back.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
