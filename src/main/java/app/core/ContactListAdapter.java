/*
 * Feeds a list of ChatGroup items to a RecyclerView and inflates list_item_group rows, leaving the
 * binding of each row to ContactViewHolder2. The list is held by reference, not copied. Both the
 * constructor and updateList turn a null list into an empty one.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of the groups tab, one ContactViewHolder2 row each.
 */
public class ContactListAdapter extends RecyclerView.Adapter<ContactViewHolder2> {

    public List<ChatGroup> items;
    public Context context;

    public ContactListAdapter(List<ChatGroup> items, Context context) {
        this.items = items == null ? new ArrayList<ChatGroup>() : items;
        this.context = context;
    }

    @Override
    public ContactViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group, parent, false);
        // The context given to the adapter, not the parent's, is handed to each holder.
        return new ContactViewHolder2(view, context);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder2 holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void updateList(List<ChatGroup> list) {
        this.items = list == null ? new ArrayList<ChatGroup>() : list;
        // Redraws every row because the whole list may have changed; later edits to the passed
        // list show only after another notify.
        notifyDataSetChanged();
    }
}
