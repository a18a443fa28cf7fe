/*
 * Holds every contact ever added in allContacts, with duplicates kept out through knownNumbers,
 * and shows the subset matching the current query in shownContacts. addContacts only fills the
 * master list; refresh or the Filter recomputes the shown list and redraws it. Both filtering
 * paths call matching, so there is one matching rule. publishResults stores the query so that a
 * later refresh keeps the same filter.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Address-book contacts that can be invited. Rows may be added from a background thread
 * (addContacts); they show after the next refresh on the main thread. A number that is in the
 * invitations map shows as invited and its button re-sends the invitation.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.InviteHolder> implements Filterable {

    /**
     * Passed as the user type with every invite request.
     */
    public static final String USER_TYPE = "1";

    public final Context context;
    public final InviteListener listener;
    public final Map<String, String> invitedMap;
    /**
     * Synchronized collections, because addContacts may run on a background thread while matching
     * reads them.
     */
    public final List<GimContact> allContacts = Collections.synchronizedList(new ArrayList<GimContact>());
    public final Set<String> knownNumbers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Replaced as a whole by refresh and publishResults rather than edited.
     */
    public List<GimContact> shownContacts = new ArrayList<>();
    public String query = "";

    public ContactsAdapter(Context context, List<GimContact> contacts, Map<String, String> invitedMap) {
        this.context = context;
        // Invites reach the context only when it implements InviteListener; otherwise the invite
        // buttons do nothing.
        this.listener = context instanceof InviteListener ? (InviteListener) context : null;
        this.invitedMap = invitedMap;
        // The initial list is added and then filtered with the empty query, so all of it shows.
        addContacts(contacts);
        refresh();
    }

    public void addContacts(List<GimContact> contacts) {
        if (contacts == null) {
            return;
        }
        // Works on a snapshot of the passed list.
        for (GimContact contact : new ArrayList<>(contacts)) {
            // The dedup key is the mobile number, or the name when there is no number; contacts
            // with neither are dropped. knownNumbers.add returns false for a key seen before, so
            // the first contact with a given key wins.
            String key = contact.getMobileNo() != null ? contact.getMobileNo() : contact.getName();
            if (key != null && knownNumbers.add(key)) {
                allContacts.add(contact);
            }
        }
    }

    public List<GimContact> matching(String text) {
        List<GimContact> result = new ArrayList<>();
        // Example: "  Ann " becomes "ann" and matches the name "Anna"; "98" matches any number
        // containing 98. Numbers are compared as stored, without lowercasing.
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // Iterating a synchronizedList needs a manual lock on the list; without it a concurrent
        // addContacts could throw ConcurrentModificationException.
        synchronized (allContacts) {
            for (GimContact contact : allContacts) {
                String name = contact.getName() != null ? contact.getName().toLowerCase(Locale.ROOT) : "";
                String number = contact.getMobileNo() != null ? contact.getMobileNo() : "";
                if (q.isEmpty() || name.contains(q) || number.contains(q)) {
                    result.add(contact);
                }
            }
        }
        return result;
    }

    public void refresh() {
        // Uses the saved query, so rows added in the background still honour the search the user
        // typed.
        shownContacts = matching(query);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on a Filter worker thread, which is why matching locks
                // allContacts.
                FilterResults results = new FilterResults();
                List<GimContact> list = matching(constraint == null ? "" : constraint.toString());
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; saving the query keeps later refresh calls consistent
                // with this result.
                query = constraint == null ? "" : constraint.toString();
                shownContacts = (List<GimContact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public InviteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_invite_contact, parent, false);
        return new InviteHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InviteHolder holder, int position) {
        final GimContact contact = shownContacts.get(position);
        final String number = contact.getMobileNo();
        holder.nameView.setText(contact.getName() != null ? contact.getName() : number);
        holder.numberView.setText(number);
        // A number counts as invited when it is a key of the invitations map; the button then
        // reads invite_again, and invite otherwise.
        boolean invited = number != null && invitedMap != null && invitedMap.containsKey(number);
        holder.inviteButton.setText(context.getString(invited ? R.string.invite_again : R.string.invite));
        holder.inviteButton.setOnClickListener(v -> {
            // Contacts without a number cannot be invited, so the tap is ignored.
            if (listener != null && number != null) {
                List<String> numbers = new ArrayList<>();
                numbers.add(number);
                listener.onInvite(numbers, USER_TYPE, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownContacts.size();
    }

    public static class InviteHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView numberView;
        public final Button inviteButton;

        public InviteHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.invite_name);
            numberView = itemView.findViewById(R.id.invite_number);
            inviteButton = itemView.findViewById(R.id.invite_button);
        }
    }
}
