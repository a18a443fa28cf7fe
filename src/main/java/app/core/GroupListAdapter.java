/*
 * Binds ChatList entries to list_item_group rows in a RecyclerView. The adapter keeps the list
 * reference it is given and replaces null with an empty list. updateList swaps the whole list and
 * redraws every row. Each holder keeps the ChatList it last bound, so its click listener,
 * installed once at creation, opens ChatUI for the current entry rather than the first entry it
 * showed.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The broadcast lists of the groups tab; a tap opens the list's chat.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ListViewHolder> {

    /**
     * Public and replaceable; getItemCount still works if the field is set to null directly.
     */
    public List<ChatList> items;
    public Context context;

    public GroupListAdapter(List<ChatList> items, Context context) {
        this.items = items == null ? new ArrayList<ChatList>() : items;
        this.context = context;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        // Holders are reused across positions, so bind has to reset every view it touches.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void updateList(List<ChatList> list) {
        this.items = list == null ? new ArrayList<ChatList>() : list;
        // Full refresh with no item diffs; the list passed in is kept as is, not copied.
        notifyDataSetChanged();
    }

    /**
     * Inner rather than static, so click handling can use the adapter's context.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder {
        public TextView line1View;
        public TextView line2View;
        public TextView line3View;
        public ImageView imageView;
        public ChatList list;

        public ListViewHolder(View itemView) {
            super(itemView);
            line1View = itemView.findViewById(R.id.line1);
            line2View = itemView.findViewById(R.id.line2);
            line3View = itemView.findViewById(R.id.line3);
            imageView = itemView.findViewById(R.id.imView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores a tap that comes before the first bind, when no entry is attached
                    // yet.
                    if (list == null) {
                        return;
                    }
                    Intent intent = new Intent(context, ChatUI.class);
                    intent.putExtra("EXTRA_CONTACT_JID", list.getJid());
                    intent.putExtra("IS_LIST_MESSAGE", "Y");
                    // NEW_TASK lets a non-Activity context start ChatUI; the extras carry the
                    // list's JID and the "Y" list marker.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }

        public void bind(ChatList list) {
            this.list = list;
            // Every row shows only two lines, because line1 is hidden on each bind.
            line1View.setVisibility(View.GONE);
            line3View.setText(list.getTitle());
            line2View.setText(list.getDescription());
            imageView.setBackgroundResource(R.drawable.bordercircle_list);
            if (list.getImage() != null && !list.getImage().isEmpty()) {
                GlideUrl url = new GlideUrl(list.getImage(), new LazyHeaders.Builder()
                        .addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                // Shows a placeholder while loading and the list icon when the load fails.
                Glide.with(context).load(url)
                        .apply(new RequestOptions().placeholder(R.drawable.blues).error(R.drawable.ic_list))
                        .into(imageView);
            } else {
                // Entries without an image show the list icon directly, with no network request.
                imageView.setImageResource(R.drawable.ic_list);
            }
        }
    }
}
