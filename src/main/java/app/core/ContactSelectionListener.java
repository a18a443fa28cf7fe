/*
 * Keeps the picked contacts in a jid-keyed map and mirrors that map in three places: the check
 * boxes of the main list, a horizontal strip adapter, and the count, strip and button views. Every
 * change goes through toggle, which flips the entry, redraws both lists and then calls
 * updateSelectionViews. The main list can be swapped for a filtered one with updateContacts and
 * the picks persist, because they live in the map and not in the list.
 */
package app.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact list with check boxes for picking group members or broadcast recipients. The picked
 * contacts are shown in a strip above the list (tap one there to drop it), counted, and the
 * action button shows only while something is picked.
 */
public class ContactSelectionListener extends RecyclerView.Adapter<ContactSelectionListener.ContactHolder> {

    public List<GimContact> contacts;
    public final Activity activity;
    public final RecyclerView selectedRecycler;
    public final LinearLayout selectedListLayout;
    public final TextView selectedCountText;
    public final FloatingActionButton actionButton;
    public final TextView selectedCount;
    public final String target;
    /**
     * Keyed by jid, so two list entries with the same jid share one pick. LinkedHashMap keeps pick
     * order, which is the order the strip shows.
     */
    public final Map<String, GimContact> selected = new LinkedHashMap<>();
    /**
     * Inner class, so it reads this adapter's selected map directly.
     */
    public final SelectedAdapter selectedAdapter = new SelectedAdapter();

    public ContactSelectionListener(List<GimContact> contacts, Activity activity, RecyclerView selectedRecycler,
                                    LinearLayout selectedListLayout, TextView selectedCountText,
                                    FloatingActionButton actionButton, TextView selectedCount, String target) {
        this.contacts = contacts != null ? contacts : new ArrayList<GimContact>();
        this.activity = activity;
        this.selectedRecycler = selectedRecycler;
        this.selectedListLayout = selectedListLayout;
        this.selectedCountText = selectedCountText;
        this.actionButton = actionButton;
        this.selectedCount = selectedCount;
        this.target = target;
        // Every view is optional and is touched only when non-null, so a screen without a strip or
        // counter can still use the adapter.
        if (selectedRecycler != null) {
            selectedRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            selectedRecycler.setAdapter(selectedAdapter);
        }
        // Runs once up front so that the strip, count and button start hidden while nothing is
        // picked.
        updateSelectionViews();
    }

    public void updateContacts(List<GimContact> filtered) {
        // Only the shown list changes; picks held in selected stay, including picks for contacts
        // the filter now hides.
        this.contacts = filtered != null ? filtered : new ArrayList<GimContact>();
        notifyDataSetChanged();
    }

    public List<GimContact> getSelectedContacts() {
        // Returns a fresh copy in pick order, so callers can keep it while the selection changes.
        return new ArrayList<>(selected.values());
    }

    public void toggle(GimContact contact) {
        // Whether the jid is present decides the direction: tapping a picked contact removes it,
        // and tapping any other contact adds it.
        if (selected.containsKey(contact.getJid())) {
            selected.remove(contact.getJid());
        } else {
            selected.put(contact.getJid(), contact);
        }
        // Both adapters are redrawn because a change shows up as a check box in the main list and
        // as an item in the strip.
        notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
        updateSelectionViews();
    }

    public void updateSelectionViews() {
        int count = selected.size();
        // Example: two picks give "2 selected", a visible strip and a shown button; removing both
        // hides all three again.
        int visibility = count > 0 ? View.VISIBLE : View.GONE;
        if (selectedListLayout != null) {
            selectedListLayout.setVisibility(visibility);
        }
        if (selectedCountText != null) {
            selectedCountText.setVisibility(visibility);
            selectedCountText.setText(count + " selected");
        }
        if (selectedCount != null) {
            selectedCount.setText(String.valueOf(count));
        }
        if (actionButton != null) {
            if (count > 0) {
                actionButton.show();
            } else {
                actionButton.hide();
            }
        }
    }

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_broadcast_contact, parent, false);
        return new ContactHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
        final GimContact contact = contacts.get(position);
        holder.nameView.setText(contact.getName());
        holder.designationView.setText(contact.getDesignation() != null ? contact.getDesignation() : "");
        // Clearing any checked-change listener first keeps setChecked from firing one while the
        // recycled box is set to this row's state.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selected.containsKey(contact.getJid()));
        holder.checkBox.setVisibility(View.VISIBLE);
        // This is handled as a click, not a checked change: the box flips itself, then toggle
        // updates the map, and the redraw sets the box from the map.
        holder.checkBox.setOnClickListener(v -> toggle(contact));
        // The whole row toggles as well, so a tap outside the box has the same effect.
        holder.itemView.setOnClickListener(v -> toggle(contact));
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public static class ContactHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView designationView;
        public final CheckBox checkBox;

        public ContactHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.contact_name);
            designationView = itemView.findViewById(R.id.contact_designation);
            checkBox = itemView.findViewById(R.id.contact_check);
        }
    }

    /** The strip of picked contacts; tapping one removes it from the selection. */
    public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.SelectedHolder> {

        @NonNull
        @Override
        public SelectedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_contact, parent, false);
            return new SelectedHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SelectedHolder holder, int position) {
            // The position indexes into a pick-ordered copy of the map, which matches
            // getItemCount, the size of the map.
            final GimContact contact = getSelectedContacts().get(position);
            holder.nameView.setText(contact.getName());
            // Tapping a strip item calls the same toggle, which removes the contact because it is
            // already picked.
            holder.itemView.setOnClickListener(v -> toggle(contact));
        }

        @Override
        public int getItemCount() {
            return selected.size();
        }

        public class SelectedHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;

            public SelectedHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.selected_name);
            }
        }
    }
}
