/*
 * Shows a searchable screen with two RecyclerViews: ChatGroup items from ItemLoader in the
 * contacts list and ChatList items from GroupLoader in the groups list. onCreateView inflates the
 * layout, loads both lists synchronously, binds adapters, and wires the search field and the
 * new-group and broadcast buttons. LoadContactsTask is started from updateButtonsAndLoad; it
 * repeats the load in the background and rebinds in onPostExecute. The contacts, groups, adapter
 * and view fields are shared by all three paths, so updateButtonsAndLoad and filterContacts need
 * onCreateView to have run first. FeatureFlags bits 5 and 7 gate the two buttons, and the host
 * context must implement OnFragmentInteractionListener.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Activities.GIMBroadcastMessage;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends Fragment {

    /**
     * Argument keys; onCreate reads both values without storing them, so they change nothing the
     * fragment shows.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Host context, cast in onAttach; the interface it is typed as declares no methods.
     */
    public OnFragmentInteractionListener mListener;

    /**
     * Assigned in onCreateView and reused by the task, which swaps in new adapters after a reload.
     */
    public RecyclerView groupsRecyclerView,
            contactsRecyclerView;

    public TextView newGroupButton,
            newBroadcastButton;

    public EditText searchField;
    /**
     * Full, unfiltered ChatGroup list from ItemLoader, replaced on each load and possibly null;
     * filterContacts reads it but hands only subsets to the adapter.
     */
    public List<ChatGroup> contacts;

    /**
     * Full ChatList list from GroupLoader, handled like contacts; after a load its size decides
     * whether dividerLayout shows.
     */
    public List<ChatList> groups;
    public ContactListAdapter contactAdapter;
    public GroupListAdapter groupAdapter;
    /**
     * noContactsLayout follows the groups results and noGroupsLayout follows the contacts results,
     * as the visibility branches below show.
     */
    public LinearLayout noContactsLayout,
            noGroupsLayout,
            dividerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was created without a Bundle, so both reads
        // are skipped then.
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here at attach time with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reloads both lists on a background thread and attaches the results on the UI thread;
     * doInBackground writes straight into the fragment's contacts, groups and adapter fields.
     */
    public class LoadContactsTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public Boolean doInBackground(Boolean ... args) {
            // The task must be executed with at least one non-null Boolean, or the indexing or
            // unboxing throws before any loading.
            boolean force = args[0];


            final ItemLoader itemLoader = new ItemLoader(getActivity());
            contacts = itemLoader.getItems();
            // Adapters are only built here; they reach the views in onPostExecute, because views
            // may be touched only on the UI thread.
            contactAdapter = new ContactListAdapter(contacts, getActivity());


            final GroupLoader groupLoader = new GroupLoader(getActivity());
            groups = groupLoader.getGroups();
            groupAdapter = new GroupListAdapter(groups, getActivity());

            return true;

        }

        @Override
        public void onProgressUpdate(Integer ... update) {
            super.onProgressUpdate(update);
        }

        @Override
        public void onPostExecute(Boolean result) {
            contactsRecyclerView.setAdapter(contactAdapter);
            contactAdapter.notifyDataSetChanged();
            // Same rules as onCreateView: noContactsLayout is hidden in every branch, and the
            // divider shows only for a non-empty list, so 3 groups shows it while 0 or null hides
            // it.
            if (groups != null) {
                if (groups.size() != 0) {
                    noContactsLayout.setVisibility(LinearLayout.GONE);
                    dividerLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    noContactsLayout.setVisibility(LinearLayout.GONE);
                    dividerLayout.setVisibility(LinearLayout.GONE);
                }
            } else {
                dividerLayout.setVisibility(LinearLayout.GONE);
                noContactsLayout.setVisibility(LinearLayout.GONE);
            }
            groupsRecyclerView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
            groupsRecyclerView.setNestedScrollingEnabled(false);
            // A null or empty contacts list shows noGroupsLayout; any item hides it.
            if (contacts != null && contacts.size() != 0) {
                noGroupsLayout.setVisibility(LinearLayout.GONE);
            } else {
                noGroupsLayout.setVisibility(LinearLayout.VISIBLE);
            }
            // Reapplies the current search text to the fresh adapters so a reload does not drop an
            // active filter; a blank or all-space query leaves the full lists shown.
            final String query = searchField.getText().toString().trim();
            if (query.length() != 0) {
                filterContacts(query);
            }
        }
    }

    /**
     * Bit 5 gates the new-group button and bit 7 the broadcast button. The lists are reloaded only
     * when reload is true, with forceReload passed to the task. Call this only after onCreateView,
     * since the buttons are assigned there.
     */
    public void updateButtonsAndLoad(boolean forceReload, boolean reload) {
        if (!FeatureFlags.isCurrentBitSet(5)) {
            newGroupButton.setVisibility(TextView.GONE);
        } else {
            newGroupButton.setVisibility(TextView.VISIBLE);
        }
        if (!FeatureFlags.isCurrentBitSet(7)) {
            newBroadcastButton.setVisibility(TextView.GONE);
        } else {
            newBroadcastButton.setVisibility(TextView.VISIBLE);
        }

        // A new task is created per call because an AsyncTask instance can be executed only once.
        if (reload) {
            new LoadContactsTask().execute(forceReload);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mProfilesView = inflater.inflate(R.layout.fragment_fragment_tab2,
                container,
                false);
        // Hide the group and broadcast buttons for the "D" profile
        final String profileWithoutButtons = "D";
        // The default "" means a missing preference never equals "D", so the buttons are not
        // hidden by this check.
        if (PreferenceStore2.getString2("GIM_PROFILE_ACTIVE", "", GIMApplication.getAppContext()).equals(profileWithoutButtons)) {
            mProfilesView.findViewById(R.id.new_group).setVisibility(TextView.GONE);
            mProfilesView.findViewById(R.id.new_broadcast).setVisibility(TextView.GONE);
        }

        searchField = (EditText) mProfilesView.findViewById(R.id.search);
        // Only afterTextChanged acts: each edit refilters from the full lists with the trimmed
        // text, so typing " ab " filters on "ab", and deleting characters widens the match again.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    filterContacts(s.toString().trim());
                }
            }
        });
        contactsRecyclerView = (RecyclerView) mProfilesView.findViewById(R.id.contact_list_recycler_view);
        contactsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        contactsRecyclerView.setNestedScrollingEnabled(false);
        // Keeps up to 20 off-screen item views ready before they are handed back for rebinding.
        contactsRecyclerView.setItemViewCacheSize(20);
        contactsRecyclerView.setDrawingCacheEnabled(true);
        contactsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        noContactsLayout = (LinearLayout) mProfilesView.findViewById(R.id.nolists);
        noGroupsLayout = (LinearLayout) mProfilesView.findViewById(R.id.nogroups);
        dividerLayout = (LinearLayout) mProfilesView.findViewById(R.id.dividerlist);

        // The first load runs synchronously here, so both lists are filled when the view is
        // returned; LoadContactsTask can repeat it in the background.
        final ItemLoader itemLoader = new ItemLoader(getActivity());
        contacts = itemLoader.getItems();
        contactAdapter = new ContactListAdapter(contacts, getActivity());
        contactsRecyclerView.setAdapter(contactAdapter);
        contactsRecyclerView.setNestedScrollingEnabled(false);

        if (contacts != null && contacts.size() != 0) {
            noGroupsLayout.setVisibility(LinearLayout.GONE);
        } else {
            noGroupsLayout.setVisibility(LinearLayout.VISIBLE);
        }

        groupsRecyclerView = (RecyclerView) mProfilesView.findViewById(R.id.contact_list_recycler_view_list);
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        groupsRecyclerView.setNestedScrollingEnabled(false);
        groupsRecyclerView.setItemViewCacheSize(20);
        final GroupLoader groupLoader = new GroupLoader(getActivity());
        groups = groupLoader.getGroups();
        groupAdapter = new GroupListAdapter(groups, getActivity());
        if (groups != null) {
            if (groups.size() != 0) {
                noContactsLayout.setVisibility(LinearLayout.GONE);
                dividerLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                noContactsLayout.setVisibility(LinearLayout.GONE);
                dividerLayout.setVisibility(LinearLayout.GONE);
            }
        } else {
            dividerLayout.setVisibility(LinearLayout.GONE);
            noContactsLayout.setVisibility(LinearLayout.GONE);
        }
        groupsRecyclerView.setAdapter(groupAdapter);
        groupsRecyclerView.setNestedScrollingEnabled(false);


        // Found by the same ids used above for the "D" profile; the listeners and visibility
        // settings below act on these references.
        newGroupButton = (TextView) mProfilesView.findViewById(R.id.new_group);
        newBroadcastButton = (TextView) mProfilesView.findViewById(R.id.new_broadcast);

        newGroupButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bit is read again at click time; if it is now clear, the button hides itself
                // instead of opening the screen.
                if (!FeatureFlags.isCurrentBitSet(5)) {
                    newGroupButton.setVisibility(TextView.GONE);
                } else {
                    // Both buttons open GIMBroadcastMessage and differ only in the TARGET extra,
                    // "GROUP" here and "BROADCAST" for the other button.
                    final Intent intent = new Intent(getActivity(), GIMBroadcastMessage.class);
                    intent.putExtra("TARGET", "GROUP");
                    startActivity(intent);
                }
            }
        });

        newBroadcastButton.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!FeatureFlags.isCurrentBitSet(7)) {
                    newBroadcastButton.setVisibility(TextView.GONE);
                } else {
                    final Intent intent = new Intent(getActivity(), GIMBroadcastMessage.class);
                    intent.putExtra("TARGET", "BROADCAST");
                    startActivity(intent);
                }
            }
        });


        // Sets the starting visibility from bits 5 and 7, the same checks updateButtonsAndLoad
        // also makes.
        if (!FeatureFlags.isCurrentBitSet(5)) {
            newGroupButton.setVisibility(TextView.GONE);
        } else {
            newGroupButton.setVisibility(TextView.VISIBLE);
        }
        if (!FeatureFlags.isCurrentBitSet(7)) {
            newBroadcastButton.setVisibility(TextView.GONE);

        } else {
            newBroadcastButton.setVisibility(TextView.VISIBLE);
        }
        return mProfilesView;
    }

    /**
     * Case-insensitive substring match on two fields of each contact and each group, so query "ab"
     * matches a host "LAB-2". Null contacts or groups count as empty; the four compared fields
     * must be non-null. Only
     * the adapters get the filtered lists, so clearing the query restores everything.
     */
    public void filterContacts(final String query) {
        final List<ChatGroup> filteredContacts = new ArrayList<ChatGroup>();
        final List<ChatList> filteredGroups = new ArrayList<ChatList>();
        // A null list is iterated as an empty one, so nothing matches and the matching placeholder
        // shows.
        for (final ChatGroup user : contacts != null ? contacts : new ArrayList<ChatGroup>()) {
            // The query is lowercased for each comparison; an empty query matches every item,
            // since any string contains the empty string.
            if (user.getTitle().toLowerCase().contains(query.toLowerCase()) || user.getDescription().toLowerCase().contains(query.toLowerCase())) {
                filteredContacts.add(user);
            }
        }
        for (final ChatList chat : groups != null ? groups : new ArrayList<ChatList>()) {
            if (chat.getTag().toLowerCase().contains(query.toLowerCase()) || chat.getName().toLowerCase().contains(query.toLowerCase())) {
                filteredGroups.add(chat);
            }
        }

        if (filteredContacts.size() == 0) {
            noGroupsLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            noGroupsLayout.setVisibility(LinearLayout.GONE);
        }

        // With no group match, noContactsLayout is shown, unlike the load paths, which only ever
        // hide it; the divider returns only if the full groups list is non-empty.
        if (filteredGroups.size() == 0) {
            noContactsLayout.setVisibility(LinearLayout.VISIBLE);
            dividerLayout.setVisibility(LinearLayout.GONE);
        } else {
            noContactsLayout.setVisibility(LinearLayout.GONE);
            if (groups != null && groups.size() > 0) {
                dividerLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }

        // updateList replaces each adapter's displayed list; both calls run even when a subset is
        // empty, which clears that list on screen.
        contactAdapter.updateList(filteredContacts);
        groupAdapter.updateList(filteredGroups);

    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

}
