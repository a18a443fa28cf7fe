/*
 * Shows the user's contacts in a list for picking one to chat with, plus buttons for a new group,
 * a new broadcast and adding a contact, each hidden when its feature flag is off. Contacts are
 * loaded once, synchronously in onCreate, into the contacts field. The toolbar search view filters
 * that list on every text change and gives the result to ContactListAdapter. Tapping a row opens
 * ChatUI for that contact and closes this screen.
 */
package in.nic.gimkerala.Activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

import app.core.BaseActivity;
import app.core.ContactLoader;
import app.core.ContactViewHolder;
import app.core.FeatureFlags;
import app.core.PreferenceStore2;

public class SelectContactActivity extends BaseActivity {
    public RecyclerView contactList;
    public ContactListAdapter contactAdapter;
    public ContactLoader contactRepository;
    public List<GimContact> contacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        setContentView(R.layout.activity_select_contact);

        /**
         * If user is not logged in he gets redirected to Welcome Screen
         */
        boolean isLoggedIn = PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext());
        // On a false LOGGED_IN flag the welcome screen is launched and the task's activities are
        // finished.
        if(!isLoggedIn){
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        contactList = (RecyclerView) findViewById(R.id.rvFrequentContact);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(SelectContactActivity.this.getApplicationContext());
        contactList.setLayoutManager(layoutManager);
        contactList.setNestedScrollingEnabled(true);
        contactList.setItemViewCacheSize(20);

        // Loading runs on the main thread before the adapter is created, so the list is filled as
        // soon as the layout shows.
        contactRepository = new ContactLoader(this.getApplicationContext());
        contacts = contactRepository.getContacts();
        contactAdapter = new ContactListAdapter(contacts, this);
        contactList.setAdapter(contactAdapter);

        // Each button is hidden when FeatureFlags.isEnabled returns false for its numeric id.
        if (!FeatureFlags.isEnabled(5)) {
            findViewById(R.id.new_group).setVisibility(View.GONE);
        }

        if (!FeatureFlags.isEnabled(7)) {
            findViewById(R.id.new_broadcast).setVisibility(View.GONE);
        }

        if (!FeatureFlags.isEnabled(15)) {
            findViewById(R.id.add_contact).setVisibility(View.GONE);
        }

        // Group and broadcast both open GIMBroadcastMessage and differ only in the TARGET extra,
        // "GROUP" or "BROADCAST"; each closes this screen.
        findViewById(R.id.new_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iBMessage = new Intent(getApplicationContext(), GIMBroadcastMessage.class);
                iBMessage.putExtra("TARGET", "GROUP");
                startActivity(iBMessage);
                finish();
            }
        });


        findViewById(R.id.new_broadcast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iBMessage = new Intent(getApplicationContext(), GIMBroadcastMessage.class);
                iBMessage.putExtra("TARGET", "BROADCAST");
                startActivity(iBMessage);
                finish();
            }
        });


        findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AddContactActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Toolbar tbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(tbar);

        this.getSupportActionBar();
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView txtTitleH = (TextView) tbar.findViewById(R.id.txtTitleH);
        TextView txtTitleSH = (TextView) tbar.findViewById(R.id.txtTitleSH);
        txtTitleH.setIncludeFontPadding(false);
        // The subtitle shows the loaded count, e.g. 12 contacts give "12 Contacts ".
        if (contacts != null)
            txtTitleSH.setText(contacts.size() + " Contacts ");


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bradcast_search, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering on each keystroke; clearing the text passes "", which matches every
                // contact and restores the full list.
                filterContacts(query);
                return true;
            }

        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public final void filterContacts(String query) {

        // A fresh list is built on each call and contacts is never changed, so later queries
        // always filter the full loaded set.
        List<GimContact> filteredContacts = new ArrayList<>();

        // Nothing to filter when loading returned null; throws if any contact name is null.
        if (contacts == null)
            return;
        for (GimContact c : contacts) {
            // Matching is a case-insensitive substring test, so "ANu" matches a contact named
            // "Anupama".
            if (c.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredContacts.add(c);
            }
        }

        // Swaps the adapter's list for the matches and redraws.
        contactAdapter.updateItems(filteredContacts);
    }


    /**
     * Binds GimContact items into ContactViewHolder rows and opens a chat when a row is tapped.
     */
    public class ContactListAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        public List<GimContact> items;


        /**
         * Keeps a reference to the passed list rather than a copy; a null list shows as zero rows.
         */
        public ContactListAdapter(List<GimContact> contactList,Context context) {
            this.items = contactList;
            initItems();

        }


        public final void initItems() {


        }

        /**
         * Passes JID, designation, photo and name to ChatUI as extras, then finishes this screen
         * so going back skips the picker.
         */
        public final void openChat(GimContact contact) {
            Intent i = new Intent(getApplicationContext(), ChatUI.class);
            i.putExtra("EXTRA_CONTACT_JID", contact.getJid());
            i.putExtra("EXTRA_CONTACT_JID_DESIGNATION", contact.getDesignation());
            i.putExtra("EXTRA_CONTACT_JID_PHOTO", contact.getPhoto());
            i.putExtra("EXTRA_CONTACT_JID_NAME", contact.getName());

            startActivity(i);
            finish();

        }


        @Override
        public int getItemCount() {
            if (items == null)
                return 0;
            else
                return items.size();
        }


        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View m = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_broadcast_contact, parent, false);

            return new ContactViewHolder(m, getApplicationContext(), 1, "");

        }


        @Override
        public void onBindViewHolder(final ContactViewHolder holder, int position) {
            final GimContact contact = items.get(position);
            holder.bindContact(contact);
            // The listener is set on each bind and captures that position's contact, so a recycled
            // row opens the contact it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openChat(contact);


                }
            });
        }


        /**
         * Replaces the held list by reference and asks the RecyclerView to redraw every row.
         */
        public void updateItems(List<GimContact> items) {
            this.items = new ArrayList<GimContact>();
            this.items = items;
            notifyDataSetChanged();
        }


    }

}
