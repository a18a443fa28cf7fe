/*
 * A contact picker that works in one of four modes set by the "TARGET" extra: GROUP, BROADCAST,
 * FOR_RESULT and ADD_TO_GROUP. onCreate loads contacts through ContactLoader and hands them to a
 * ContactSelectionListener, which serves as the RecyclerView adapter and keeps track of the ticked
 * contacts. The search box in the options menu filters the full contact list by name and pushes
 * the matching subset into that same adapter. The floating button reads the selection and joins
 * the JIDs with commas. In GROUP and BROADCAST modes it passes that string on to
 * GroupCreateActivityTwo; in the other two modes it returns the string to the caller as the
 * activity result.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

import app.core.ContactLoader;
import app.core.ContactSelectionListener;
import app.core.BaseActivity;
import app.core.PreferenceStore2;

public class GIMBroadcastMessage extends BaseActivity {

    public FloatingActionButton actionButton;
    public RecyclerView frequentRecycler;
    /**
     * Shows the contact rows and also holds the selection state. filterContacts replaces the rows
     * it shows, and the button handler reads getSelectedContacts from it.
     */
    public ContactSelectionListener contactAdapter;
    /**
     * The full, unfiltered list loaded once in onCreate. Every search filters from this list, so
     * clearing the query brings all contacts back.
     */
    public List<GimContact> contacts;
    public LinearLayout selectedListLayout;
    public RecyclerView selectedRecycler;
    public ContactLoader contactLoader;
    /**
     * Mode string taken from the intent; it may be null. equalsIgnoreCase(null) returns false, so
     * an unknown or missing target matches no branch: the button does nothing and no title is set.
     */
    public String target;
    public TextView selectedCountText;

    public GIMBroadcastMessage() {
    }

    /**
     * Only runs on API 21 and above, where status and navigation bar colours can be set. Without
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the colour calls have no visible effect.
     */
    public static void styleWindow(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            // The status bar is made transparent above, so this gradient window background shows
            // through behind it.
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Inflates the search menu and binds the SearchView to this activity's searchable
     * configuration. Only text changes drive filtering.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bradcast_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            // Returning true tells SearchView the query was handled, so pressing submit launches
            // no search intent.
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                GIMBroadcastMessage.this.filterContacts(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Case-insensitive substring match against the full list; for example "an" matches both "Anil"
     * and "Jayan". An empty query matches every contact, because contains("") is true. A new list
     * is built each time, so contacts itself never shrinks.
     */
    public final void filterContacts(String query) {
        List<GimContact> filtered = new ArrayList();
        for (GimContact contact : this.contacts) {
            if (contact.getName().toLowerCase().contains(query.toLowerCase())) {
                filtered.add(contact);
            }
        }
        this.contactAdapter.updateContacts(filtered);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stays empty unless the mode is ADD_TO_GROUP, in which case the GROUP_JID extra is passed
        // to ContactLoader.
        String contactJid = "";
        this.target = intent.getStringExtra("TARGET");
        if ("ADD_TO_GROUP".equalsIgnoreCase(this.target)) {
            contactJid = intent.getStringExtra("GROUP_JID");
        }
        setContentView(R.layout.activity_gimbroad_cast_message);

        // If the stored login flag is false or absent, opens the welcome screen and closes every
        // activity in this task's affinity.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())){
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }

        this.frequentRecycler = (RecyclerView) findViewById(R.id.rvFrequentContact);
        this.selectedRecycler = (RecyclerView) findViewById(R.id.rvSelectedContact);
        this.selectedListLayout = (LinearLayout) findViewById(R.id.llSelectedList);
        this.actionButton = (FloatingActionButton) findViewById(R.id.fabActionButton);
        this.selectedCountText = (TextView) findViewById(R.id.tvSelected);

        // The selected-contacts strip and its count start hidden. The same views are passed to
        // ContactSelectionListener below.
        this.selectedListLayout.setVisibility(View.GONE);
        this.selectedCountText.setVisibility(View.GONE);
        styleWindow(this);
        this.frequentRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        this.frequentRecycler.setNestedScrollingEnabled(true);
        // Keeps up to 20 off-screen rows bound, so scrolling back to them does not rebind them.
        this.frequentRecycler.setItemViewCacheSize(20);
        this.contactLoader = new ContactLoader(getApplicationContext(), contactJid);
        this.contacts = this.contactLoader.getContacts();
        // The adapter is given the selection views, the floating button, a second count label and
        // the mode, so it can update them as contacts are ticked.
        ContactSelectionListener contactSelectionListener = new ContactSelectionListener(this.contacts, this, this.selectedRecycler, this.selectedListLayout, this.selectedCountText, this.actionButton, (TextView) findViewById(R.id.selected_count), this.target);
        this.contactAdapter = contactSelectionListener;
        this.frequentRecycler.setAdapter(contactSelectionListener);
        // What the button does depends entirely on target. Each branch builds its JID list fresh
        // from the adapter's current selection.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<GimContact> contacts;
                Intent i;
                String str = "";
                // Creating a group needs at least one selected contact; with zero, a toast is
                // shown and nothing is opened.
                if ("GROUP".equalsIgnoreCase(GIMBroadcastMessage.this.target)) {
                    contacts = GIMBroadcastMessage.this.contactAdapter.getSelectedContacts();
                    if (contacts.size() < 1) {
                        SKToast.showToast(GIMBroadcastMessage.this, "Please select at least one contact", SKToast.POSITION.CENTRE);
                        return;
                    }
                    for (GimContact contact : contacts) {
                        // Each JID is followed by a comma, so two contacts give "a@x,b@x," with a
                        // trailing comma.
                        str = str + contact.getJid() + ",";
                    }
                    i = new Intent(GIMApplication.getAppContext(), GroupCreateActivityTwo.class);
                    i.putExtra("EXTRA_CONTACT_JID", str);
                    i.putExtra("TARGET", GIMBroadcastMessage.this.target);
                    GIMBroadcastMessage.this.startActivity(i);
                } else if ("BROADCAST".equalsIgnoreCase(GIMBroadcastMessage.this.target)) {
                    contacts = GIMBroadcastMessage.this.contactAdapter.getSelectedContacts();
                    // A broadcast needs at least two recipients; with fewer, a toast is shown and
                    // the method returns.
                    if (contacts.size() < 2) {
                        SKToast.showToast(GIMBroadcastMessage.this, "Please select at least two contacts", SKToast.POSITION.CENTRE);
                        return;
                    }
                    for (GimContact contact : contacts) {
                        str = str + contact.getJid() + ",";
                    }
                    i = new Intent(GIMApplication.getAppContext(), GroupCreateActivityTwo.class);
                    i.putExtra("EXTRA_CONTACT_JID", str);
                    i.putExtra("TARGET", GIMBroadcastMessage.this.target);
                    GIMBroadcastMessage.this.startActivity(i);
                } else if ("FOR_RESULT".equalsIgnoreCase(GIMBroadcastMessage.this.target) || "ADD_TO_GROUP".equalsIgnoreCase(GIMBroadcastMessage.this.target)) {
                    for (GimContact contact : GIMBroadcastMessage.this.contactAdapter.getSelectedContacts()) {
                        str = str + contact.getJid() + ",";
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("EXTRA_CONTACT_JID", str);
                    GIMBroadcastMessage.this.setResult(RESULT_OK, resultIntent);
                    GIMBroadcastMessage.this.finish();
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getActionBarCompat();
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        // The toolbar has its own title TextView. It is set together with the activity title so
        // both read the same.
        TextView head = toolbar.findViewById(R.id.txtTitleH);
        head.setIncludeFontPadding(false);
        String title = "";
        if ("BROADCAST".equalsIgnoreCase(this.target)) {
            title = "Broadcast Message";
            head.setText(title);
            setTitle(title);
        } else if ("GROUP".equalsIgnoreCase(this.target)) {
            title = "Create Group";
            head.setText(title);
            setTitle(title);
        } else if ("FOR_RESULT".equalsIgnoreCase(this.target) || "ADD_TO_GROUP".equalsIgnoreCase(this.target)) {
            title = "Select Members";
            head.setText(title);
            setTitle(title);
        }
    }

    /**
     * Toolbar items other than the up arrow fall through to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        int itemId = item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
