/*
 * Shows the user's contacts in a RecyclerView with a search bar that can be toggled, plus two
 * buttons that open SelectContactActivity. onCreateView builds the views, loads the list through
 * ContactLoader into the contacts field and creates contactAdapter. filterContacts, loadContacts
 * and RefreshContactsTask all read those fields, so they need onCreateView to have run first.
 * Search edits narrow the full contacts list into a fresh list for the adapter, while reloads
 * replace contacts itself. Each load also shows or hides an empty-state layout depending on
 * whether any contacts came back.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.nic.gimkerala.Activities.SelectContactActivity;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

public class ChatsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach from the host activity; ChatsListener declares no methods, so the field is
     * only held.
     */
    public ChatsListener mListener;
    /**
     * Full, unfiltered list from the latest load; searches read it but never change it, each
     * reload replaces it, and null is treated as no contacts.
     */
    public List < GimContact > contacts;

    public View startConversationLayout;
    public View topMenuLayout, searchLayout;
    public RecyclerView contactRecyclerView;
    public EditText searchEditText;
    public ContactAdapter contactAdapter;
    public Button startConvButton;

    public ChatsFragment() {
    }

    /**
     * Matches names by case-insensitive substring, so an empty searchText keeps every contact.
     * A null contacts list yields no matches. A new list is built, so contacts always keeps the full
     * set for the next search.
     */
    public void filterContacts(String searchText)
    {
        List < GimContact > filteredList = new ArrayList<>();
        if (contacts != null)
        for(GimContact contact : contacts)
        {
            if(contact.getName().toLowerCase().contains(searchText.toLowerCase()))
            {
                filteredList.add(contact);
            }
        }
        contactAdapter.updateContacts(filteredList);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ChatsListener; any other context fails at attach time with a
        // RuntimeException, before any view is built.
        if (context instanceof ChatsListener) {
            mListener = (ChatsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fragment_tab1, container, false);


        startConversationLayout = v.findViewById(R.id.startconversation);
        searchEditText = v.findViewById(R.id.search);
        searchLayout = v.findViewById(R.id.search_layout);
        topMenuLayout = v.findViewById(R.id.top_ugly_menu);
        startConvButton = v.findViewById(R.id.startconv);

        // Opening search hides the top menu, shows the search bar and enables the field;
        // cancel_search below undoes all three but leaves the current filter applied.
        v.findViewById(R.id.show_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.VISIBLE);
                topMenuLayout.setVisibility(View.GONE);
                getSearchEditText(ChatsFragment.this).setEnabled(true);


            }
        });

        // This button and the floating action button further down both start SelectContactActivity
        // with no extras.
        startConvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent go=new Intent(getContext(), SelectContactActivity.class);
                startActivity(go);
            }
        });
        v.findViewById(R.id.cancel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLayout.setVisibility(View.GONE);
                topMenuLayout.setVisibility(View.VISIBLE);
                getSearchEditText(ChatsFragment.this).setEnabled(false);

            }
        });
        // Every edit re-filters from the trimmed text, e.g. typing " ann " searches for "ann" and
        // keeps "Joanne"; clearing the field restores all contacts, since an empty string matches
        // every name.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable!=null)
                {
                    filterContacts(editable.toString().trim());
                }
            }
        });

        contactRecyclerView = v.findViewById(R.id.contact_list_recycler_view);
        contactRecyclerView.setNestedScrollingEnabled(true);
        // Keeps up to 20 off-screen item views ready before they go back to the shared recycled
        // pool.
        contactRecyclerView.setItemViewCacheSize(20);

        contactRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Contacts load synchronously here, on the main thread, while the view is created.
        ContactLoader cloader = new ContactLoader(getContext(), true);

        contacts = cloader.getContacts();
        // The start-conversation prompt shows only when the load gave null or an empty list.
        if (contacts != null && contacts.size() > 0) {
            startConversationLayout.setVisibility(View.GONE);
        } else {
            startConversationLayout.setVisibility(View.VISIBLE);
        }

        // The adapter is handed the list held in contacts.
        contactAdapter = new ContactAdapter(contacts, getContext(), 1);
        contactRecyclerView.setAdapter(contactAdapter);

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent go=new Intent(getContext(), SelectContactActivity.class);
                startActivity(go);
            }
        });
        return v;
    }

    public static EditText getSearchEditText(ChatsFragment fragment) {
        return fragment.searchEditText;
    }

    public static ContactAdapter getContactAdapter(ChatsFragment fragment) {
        return fragment.contactAdapter;
    }

    public interface ChatsListener {

    }


    /**
     * Reloads contacts on a background thread in doInBackground, then, on the main thread in
     * onPostExecute, hands them to the adapter and updates the empty-state prompt. Both steps skip
     * their work while contactAdapter is null, that is, before onCreateView.
     */
    public class RefreshContactsTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... strings) {



            if (getContactAdapter(ChatsFragment.this) != null) {
                ContactLoader cloader = new ContactLoader(getContext(), true);
                contacts = cloader.getContacts();

            }

            // The result string is fixed, and onPostExecute does not read it.
            return "OK";
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public void onPostExecute(String result) {

            if (getContactAdapter(ChatsFragment.this) != null) {
                getContactAdapter(ChatsFragment.this).updateContacts(contacts);
                if (contacts != null && contacts.size() > 0) {
                    startConversationLayout.setVisibility(View.GONE);
                } else {
                    startConversationLayout.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * With firstTime true the reload runs immediately on the calling thread and returns; otherwise
     * it goes to a new RefreshContactsTask. Either way nothing is loaded before onCreateView has
     * created the adapter.
     */
    public void loadContacts(final boolean firstTime) {
        if (firstTime) {
            if (getContactAdapter(this) != null) {
                ContactLoader cloader = new ContactLoader(getContext(), true);
                contacts = cloader.getContacts();
                getContactAdapter(this).updateContacts(contacts);
                if (contacts != null && contacts.size() > 0) {
                    startConversationLayout.setVisibility(View.GONE);
                } else {
                    startConversationLayout.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        new RefreshContactsTask().execute("Refresh");
    }

}
