/*
 * contacts and rows are parallel lists. loadContacts refills both from ContactLoader for the
 * current search text and tells the ArrayAdapter, which displays rows. Because of this, a tapped
 * position indexes straight into contacts. Loading runs on every resume and after every edit of
 * the search box, so a contact added through AddContactActivity shows up on return.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

import app.core.BaseActivity;
import app.core.ContactLoader;
import app.core.PreferenceStore2;

/**
 * Manage-contacts list, opened from the contacts tab's button and from Settings > Manage Contact >
 * Add Contact. It lists the stored contacts, filtered by the search box; a tap opens the contact's
 * profile (UserProfile, extra DATA = JID) and the add button opens AddContactActivity.
 */
public class ContactListingActivity extends BaseActivity {

    public ListView contactList;
    public TextView countText;
    /**
     * Replaced as a whole on each load, and its order must match rows index for index.
     */
    public List<GimContact> contacts = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    /**
     * Final because the adapter holds this exact list, which is cleared and refilled but never
     * replaced.
     */
    public final List<String> rows = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_listing);
        GovtDetailsActivity.styleWindow(this);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        getActionBarHelper().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }

        contactList = findViewById(R.id.contact_list);
        countText = findViewById(R.id.txt_count);
        // Each row is drawn with list_item, and its text goes into the product_name view.
        adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.product_name, rows);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ContactListingActivity.this, UserProfile.class);
                // The position is valid for contacts only because rows was built from it in the
                // same order.
                intent.putExtra("DATA", contacts.get(position).getJid());
                startActivity(intent);
            }
        });

        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs a new load on every edit, with the trimmed text as the filter.
                loadContacts(s.toString().trim());
            }
        });

        findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), AddContactActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses the text already in the search box, so returning from a profile keeps the filter.
        loadContacts(((EditText) findViewById(R.id.etSearch)).getText().toString().trim());
    }

    /**
     * Each row shows the name, and the mobile number or email when one is stored.
     */
    public final void loadContacts(String query) {
        // How the query filters, including an empty one, is up to ContactLoader, and a null result
        // is treated as no contacts.
        List<GimContact> found = new ContactLoader(getApplicationContext(), query).getContacts();
        contacts = found == null ? new ArrayList<GimContact>() : found;
        rows.clear();
        for (GimContact contact : contacts) {
            // The mobile number wins over the email, and an empty mobile falls back to the email.
            String detail = contact.getMobileNo() != null && !contact.getMobileNo().isEmpty() ? contact.getMobileNo() : contact.getEmail();
            // A contact with a number gives two lines, the name and then the number, and one with
            // neither detail gives only the name.
            rows.add(detail == null || detail.isEmpty() ? contact.getName() : contact.getName() + "\n" + detail);
        }
        adapter.notifyDataSetChanged();
        // Counts the contacts just loaded, so while a search is active it counts matches.
        countText.setText(contacts.size() + " Contacts");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
