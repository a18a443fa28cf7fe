/*
 * Provides a search screen that matches typed text against both the user's contacts and stored
 * chat messages, showing each set in its own list. On creation it checks the login flag, sets up
 * both lists and loads and sorts all contacts in the background. Each edit to the search field
 * restarts a 600 ms timer. When the timer fires, startSearch launches one task that filters
 * contacts in memory and another that queries MessageStore2 for messages. Both tasks share the
 * activity's list fields and show or hide their list and divider according to whether anything
 * matched.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.core.UserSession;
import app.core.AppLogger;
import app.core.MessageStore2;
import app.core.ContactAdapter;
import app.core.ContactLoader;
import app.core.HomeBaseActivity;
import app.core.MediaEntry;
import app.core.SearchResultAdapter;
import app.core.PreferenceStore2;
import app.core.RecyclerItemTouchListener;

public class SearchActivity extends HomeBaseActivity {

    public EditText searchField;
    public ContactAdapter contactAdapter;
    public SearchResultAdapter resultAdapter;
    public RecyclerView contactRecyclerView,messageRecyclerView;
    public Toolbar toolbar;
    /**
     * allContacts holds every loaded contact sorted by name; filteredContacts holds the current
     * matches and is cleared and refilled in place by filterContacts.
     */
    public List<GimContact> allContacts,filteredContacts;
    public List<MediaEntry> messageResults;
    public View dividerView,dividerView2;
    /**
     * Each edit replaces debounceTimer with a fresh Timer, so at most one pending search timer is
     * kept live; cancelling the old one drops its queued task.
     */
    public Timer debounceTimer;
    public TimerTask debounceTask;
    /**
     * Passed to MessageStore2.searchMessages together with 0 on every message query.
     */
    public static int maxResults = 50;


    /**
     * Does nothing below Lollipop; on newer systems the system-bar flag is set so that the status
     * and navigation bar colours given next take effect over the gradient window background.
     */
    public static void applyWindowStyle(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyWindowStyle(this);
        /**
         * If user is not logged in he gets redirected to Welcome Screen
         */
        boolean isLoggedIn = PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext());
        // When the LOGGED_IN preference is false, the welcome screen is started and every activity
        // in this task is finished.
        if(!isLoggedIn){
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        searchField = (EditText) findViewById(R.id.search);
        View searchBtn = findViewById(R.id.btnSearch);

        // message results
        messageRecyclerView = (RecyclerView) findViewById(R.id.message_recycler_view);
        messageRecyclerView.setNestedScrollingEnabled(true);
        messageRecyclerView.setHasFixedSize(true);
        messageRecyclerView.setItemViewCacheSize(20);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        messageRecyclerView.setLayoutManager(layoutManager);



        // search contacts
        contactRecyclerView = (RecyclerView) findViewById(R.id.contact_recycler_view);
        contactRecyclerView.setNestedScrollingEnabled(true);
        contactRecyclerView.setHasFixedSize(true);
        contactRecyclerView.setItemViewCacheSize(20);
        final LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getApplicationContext());
        contactRecyclerView.setLayoutManager(searchLayoutManager);


        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back(v);

            }
        });




        dividerView = findViewById(R.id.dividerlist);
        dividerView2 = findViewById(R.id.dividerlist2);

        // Both dividers stay hidden until a search task finds contacts or messages to show under
        // them.
        dividerView.setVisibility(View.GONE);
        dividerView2.setVisibility(View.GONE);

        filteredContacts = new ArrayList<>();


        // The adapter starts with the empty filteredContacts list; LoadContactsTask fills it once
        // loading ends.
        this.contactAdapter = new ContactAdapter(filteredContacts,this,true);
        contactRecyclerView.setAdapter(contactAdapter);

        searchField.requestFocus();


        // Contacts load off the main thread, so the contact list stays empty until onPostExecute
        // hands the sorted copy to the adapter.
        new LoadContactsTask().execute();


        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling here as well as in afterTextChanged stops a timer scheduled by an
                // earlier edit from firing mid-change.
                if (debounceTimer != null) {
                    // in case the edittext is updated soon and again within
                    // that delay, then cancel any earlier search task
                    debounceTimer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each edit cancels the previous timer and schedules a new one, so for fast typing
                // such as "a", "ab", "abc" within 600 ms only "abc" is searched.
                if (debounceTimer != null) {
                    debounceTimer.cancel();
                }
                onSearchReset();
                debounceTimer = new Timer();
                debounceTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own background thread and reads the Editable only
                        // when the delay has passed, so it sees the latest text.
                        startSearch(editable.toString());
                    }
                };
                debounceTimer.schedule(debounceTask, 600);
            }
        });

        setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        final Activity self = this;
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contactRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, contactRecyclerView, new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a contact other than the signed-in user opens a chat with it and closes
                // search; tapping the user's own JID does nothing.
                GimContact contact = ((ContactAdapter) contactRecyclerView.getAdapter()).getContact(position);
                if (contact != null && !contact.getJid().equalsIgnoreCase(UserSession.getCurrentJid())) {
                    Intent i = new Intent(self, ChatUI.class);
                    i.putExtra("EXTRA_CONTACT_JID", contact.getJid());


                    // A JID containing "@conference" is a multi-user room; isList picks whether
                    // the chat is flagged as a list or as a group message.
                    if (contact.getJid().contains("@conference")) {
                        if (contact.isList())
                            i.putExtra("IS_LIST_MESSAGE", "Y");
                        else
                            i.putExtra("IS_GROUP_MESSAGE", "Y");
                    }
                    self.startActivity(i);
                    self.finish();

                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
                // Long press offers the adapter's options dialog only for JIDs without
                // "@conference".
                GimContact contact = ((ContactAdapter) contactRecyclerView.getAdapter()).getContact(position);
                if (!contact.getJid().contains("@conference")) {
                    contactAdapter.showOptionsDialog(position, contact.getName());
                }
            }
        }));

    }

    public void back(View view){

        finish();
    }

    public final void onSearchReset() {


    }

    public class LoadContactsTask extends AsyncTask<Void, String, String> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Void... params) {
            ContactLoader loader = new ContactLoader(getApplicationContext(), false, true);
            allContacts = loader.getContacts();
            try {
                // Sorts by name with plain String.compareTo, so ordering is case-sensitive; any
                // exception from the comparison is logged and loading continues.
                Collections.sort(allContacts, (c1, c2) -> c1.getName().compareTo(c2.getName()));
            }catch(Exception e){
                AppLogger.logError(e.getMessage(), e);
            }


            // filteredContacts becomes a new copy holding every contact, so filterContacts later
            // clears this copy and never allContacts.
            filteredContacts = new ArrayList<>(allContacts);

            return "OK";
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread, so the adapter gets the full list only after the background
            // loading has finished.
            contactAdapter.updateContacts(filteredContacts);
            contactRecyclerView.setVisibility(View.VISIBLE);

        }
    }

    public class FilterContactsTask extends AsyncTask<String, String, String> {
        public String query = "";


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            // Receives the trimmed text from startSearch; filterContacts rebuilds filteredContacts
            // on the worker thread.
            query = params[0];
            filterContacts(query);
            return "OK";
        }






        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);


            // With no match the adapter keeps its previous items, but the list is hidden below, so
            // nothing stale shows.
            if(filteredContacts.size()>0){
                dividerView.setVisibility(View.VISIBLE);
                contactAdapter.updateContacts(filteredContacts);
            }else{

                dividerView.setVisibility(View.GONE);
            }
            contactRecyclerView.setVisibility(filteredContacts.size()>0?View.VISIBLE:View.GONE);

        }
    }

    public class SearchMessagesTask extends AsyncTask<String, String, String> {
        public String query = "";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {
            query = params[0];

            // Only queries of three or more characters hit the message store; for "ab" the result
            // is "NO" and the message list and its divider are hidden.
            if (query.length() > 2) {
                MessageStore2 chatStore = new MessageStore2(getApplicationContext());
                try {
                    chatStore.openDatabase();
                    messageResults = chatStore.searchMessages(query, maxResults, 0);
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                } finally {
                    // Called in finally so it runs whether the search succeeded or threw.
                    chatStore.notifyDataChanged();
                }


                // A failed query leaves messageResults as it was before, so the result depends on
                // whatever list it still holds.
                if (messageResults != null && messageResults.size() > 0) {
                    return "OK";
                } else
                    return "NO";
            } else {
                return "NO";
            }
        }


        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("OK")) {

                messageRecyclerView.setVisibility(View.VISIBLE);
                dividerView2.setVisibility(View.VISIBLE);
                // A new adapter is built for each successful search, given the field's current
                // untrimmed text along with the results.
                resultAdapter = new SearchResultAdapter(getApplicationContext(), messageResults, searchField.getText().toString(), SearchActivity.this);
                messageRecyclerView.setAdapter(resultAdapter);


            } else {
                dividerView2.setVisibility(View.GONE);
                messageRecyclerView.setVisibility(View.GONE);

            }
        }
    }

    public void filterContacts(String query){
        // Reuses the existing list when there is one, so the same object stays shared with
        // whatever holds a reference to it.
        if(filteredContacts != null){
            filteredContacts.clear();
        }else {
            filteredContacts = new ArrayList<>();
        }
        // A null query leaves filteredContacts empty.
        if (query == null) {
            return;
        }

        for (GimContact c : allContacts) {
            // Case-insensitive substring match on the name; an empty query matches every named contact.
            if (c.getName() != null && c.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredContacts.add(c);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home item acts by finishing; every item is reported as handled because true
        // is always returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }

    public final synchronized void startSearch(final String query) {

        // Both tasks get the same trimmed query; for "  ram " contacts are filtered on "ram" and
        // messages are searched for "ram" as well.
        if (query != null) {
            new FilterContactsTask().execute(query.trim());
            new SearchMessagesTask().execute(query.trim());

        }

    }


}
