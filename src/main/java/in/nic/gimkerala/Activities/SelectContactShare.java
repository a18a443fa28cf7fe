/*
 * Shows the contacts returned by ContactLoader in a searchable list and hands one picked contact
 * back to the calling activity as JSON. onCreate loads the full list into the contacts field and
 * gives it to an inner adapter. Each change in the search box runs filterContacts, which builds a
 * matching subset from that field and swaps it into the adapter, so the full list itself stays
 * intact. Tapping a row goes from the adapter through selectContact to returnSelectedContact,
 * which sets RESULT_OK with the "CONTACT_FOR_SHARE" extra and finishes.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

import app.core.ContactViewHolder;
import com.google.gson.Gson;
import app.core.ContactLoader;
import app.core.SandesHomeActivity;
import app.core.PreferenceStore2;

public class SelectContactShare extends SandesHomeActivity {

    public List<GimContact> contacts;
    public RecyclerView contactRecycler;
    public ContactAdapter contactAdapter;
    public ContactLoader contactRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact_share);
        String jid;
        // Users not flagged as logged in are sent to the welcome screen, and finishAffinity closes
        // this activity and the ones below it in the task.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(intent);
            finishAffinity();
        }
        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_CONTACT_JID"))
            jid = intent.getStringExtra("EXTRA_CONTACT_JID");
        else
            jid = "";

        contacts = new ArrayList<>();
        contactRecycler = findViewById(R.id.rvYourContact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setAppBar(toolbar);
        getAppBar().setDisplayHomeAsUpEnabled(true);

        setupWindowStyle(this);

        contactRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        contactRecycler.setNestedScrollingEnabled(true);
        contactRecycler.setItemViewCacheSize(20);
        contactRepository = new ContactLoader(getApplicationContext());
        // This field replaces the empty list made above. filterContacts always reads this field,
        // so it must keep holding the full, unfiltered list.
        contacts = contactRepository.getContacts();
        contactAdapter = new ContactAdapter(contacts, this);
        contactRecycler.setAdapter(contactAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bradcast_search, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        // Filtering runs on every keystroke. Submit is consumed without further action because the
        // list already reflects the text.
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() { // implementing the listener
            @Override
            public boolean onQueryTextChange(String newText) {
                filterContacts(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only API 21 and above are restyled: a transparent status bar over the blue gradient window
     * background and a light gray navigation bar. Older versions keep the default window.
     */
    public static void setupWindowStyle(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    //filter Contact list
    public final void filterContacts(String text) {
        // The match is a case-insensitive substring test on the name: "an" keeps both "Anil" and
        // "Joan". An empty query matches every contact, since contains("") is true. Because each
        // pass starts from the full list, deleting characters widens the results again.
        List<GimContact> list = new ArrayList<>();
        for (GimContact item : contacts) {
            if (item.getName().toLowerCase().contains(text.toLowerCase())) {
                list.add(item);
            }
        }
        contactAdapter.updateContacts(list);
    }

    /**
     * Binds contact rows and forwards a tapped contact to the enclosing activity.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        public List<GimContact> contacts;


        public ContactAdapter(List<GimContact> contacts, Context context) {
            this.contacts = contacts;
            setup();
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_broadcast_contact, parent, false);
            return new ContactViewHolder(view, getApplicationContext(), 1, "");
        }

        public final void setup() {

        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            // The contact is captured per row, so each row's click listener returns the contact it
            // was bound to.
            GimContact contact = contacts.get(position);
            holder.bindContact(contact);

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectContact(contact);
                }
            });
        }

        public void updateContacts(List<GimContact> contacts) {
            this.contacts = new ArrayList<>();
            this.contacts = contacts;
            // The whole list is redrawn, since the new list may differ from the old one at any
            // position.
            notifyDataSetChanged();
        }

        public final void selectContact(GimContact contact) {
            returnSelectedContact(contact);
        }

        @Override
        public int getItemCount() {
            // With a null list, no rows are shown instead of throwing.
            if (contacts == null)
                return 0;

            return contacts.size();
        }

    }

    /**
     * The contact is serialized with Gson so it can travel as a single string extra. The caller
     * reads it from "CONTACT_FOR_SHARE" in its activity result.
     */
    public void returnSelectedContact(GimContact contact) {
        Gson gsonParser = new Gson();
        String contactString = gsonParser.toJson(contact);
        Intent intent = new Intent();
        intent.putExtra("CONTACT_FOR_SHARE", contactString);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
