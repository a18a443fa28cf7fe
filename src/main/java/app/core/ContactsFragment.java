/*
 * Shows a searchable contact list in a RecyclerView and refreshes it off the main thread.
 * onCreateView builds the adapter from an initial ContactLoader read. When the list is empty,
 * onResume calls loadContacts, which sends a permission-guarded broadcast and then runs
 * LoadContactsTask to re-read contacts and hand them to the adapter. Typing in the search box
 * filters the shared contacts list by name. The host context must implement ContactsListener, or
 * attaching throws.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.nic.gimkerala.Activities.ContactListingActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {



    public ContactAdapter adapter;
    public List<GimContact> contacts;
    public RecyclerView contactList;
    public EditText searchBox;
    /**
     * The task calls this to check whether onCreateView has already built the adapter.
     */
    public static ContactAdapter getAdapter(ContactsFragment fragment)
    {
        return fragment.adapter;
    }

    /**
     * The broadcast is sent only while the list is null or empty. The task runs every time, and
     * force decides whether a non-empty list is read again.
     */
    public void loadContacts(boolean force)
    {
        if(contacts==null || contacts.size()<1)
        {
            Intent getCntsIntent = new Intent("in.nic.gimkerala.gimpack.GET_CONTACTS");
            getActivity().sendBroadcast(getCntsIntent, "in.nic.gimkerala.GIMPERMISSION");
        }
        new LoadContactsTask().execute(force);
    }

    /**
     * Matching is a case-insensitive substring test on the name, so "an" keeps "Anita" and "Joan".
     * Both contacts and adapter must already be set by onCreateView.
     */
    public void filterContacts(String text)
    {
        if(!text.isEmpty())
        {
            List<GimContact> sub = new ArrayList<>();
            for (GimContact contact:contacts) {
                if(contact.getName().toLowerCase().contains(text.toLowerCase()))
                {
                    sub.add(contact);
                }
            }
            adapter.updateContacts(sub);
        }else
        {
            // An empty query passes the full shared list itself, not a copy.
            adapter.updateContacts(contacts);
        }
    }




    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    public ContactsListener listener;

    public ContactsFragment() {
        // Required empty public constructor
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


        // A context that does not implement the interface fails fast here, before any view is
        // created.
        if (context instanceof ContactsListener) {
            listener = (ContactsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs only when the initial read in onCreateView gave nothing. Forcing the reload makes
        // the task read again instead of returning early.
        if(contacts==null || contacts.size()<1)
        {
            loadContacts(true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_fragment_tab3, container, false);


        // When the stored profile value equals "D", the floating button is hidden.
        boolean isDemo = PreferenceStore2.getString2("GIM_PROFILE_ACTIVE","", GIMApplication.getAppContext()).equals("D");

        if(isDemo) {
            rootView.findViewById(R.id.fab).setVisibility(View.GONE);
        }

        searchBox = rootView.findViewById(R.id.search);
        // The search box starts hidden, but its watcher is attached now so filtering works once it
        // is shown.
        searchBox.setVisibility(View.GONE);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a query of only spaces shows the full list, and leading or
                // trailing spaces do not block matches.
                if(s!=null)
                    filterContacts(s.toString().trim());
            }
        });

        contactList = rootView.findViewById(R.id.contact_list_recycler_view);
        contactList.setLayoutManager(new LinearLayoutManager(getContext()));
        contactList.setNestedScrollingEnabled(true);
        contactList.setItemViewCacheSize(20);
        ContactLoader loader = new ContactLoader(getActivity());
        contacts = loader.getContacts();
        adapter = new ContactAdapter(contacts, getActivity());
        contactList.setAdapter(adapter);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ContactListingActivity.class);
                startActivity(intent);
            }
        });


        return rootView;
    }


    /**
     * Reads contacts on a worker thread. Results reach the adapter in onPostExecute, which runs on
     * the main thread.
     */
    public class LoadContactsTask extends AsyncTask<Boolean, Integer, Boolean>
    {


        @Override
        public Boolean doInBackground(Boolean... params) {
            boolean reload = params[0];
            // If the adapter does not exist yet, the view has not been created, so nothing is
            // read.
            if(getAdapter(ContactsFragment.this)==null)
                return true;
            // If reload is forced, always load
            if(!reload)
            {
                // Already loaded - nothing to do
                if(contacts!=null &&  contacts.size()>0)
                    return false;
            }
            // Replaces the shared list itself, so a later filterContacts searches the new data.
            ContactLoader loader = new ContactLoader(getActivity());
            contacts = loader.getContacts();
            AppLogger.log("CONTACT LIST REFRESHED",null);
            return true;
        }

        @Override
        public void onPostExecute(Boolean reloaded)
        {
            // Runs whatever the task returned, so the adapter is refreshed even when nothing was
            // reloaded.
            ContactsFragment.getAdapter(ContactsFragment.this).updateContacts(contacts);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Has no methods; it is only checked in onAttach.
     */
    public interface ContactsListener{

    }
}
