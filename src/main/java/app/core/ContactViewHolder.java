/*
 * Binds one GimContact into a row and wires up what tapping the row does. Every constructor first
 * runs the two-argument one, which finds the row views, and then sets its own click handling.
 * bindContact must be called for each row, because the handlers read the contact field it sets and
 * do nothing while that field is null. showLastMessage and highlightUnverified change what
 * bindContact shows, so they must be set before it runs.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

/**
 * One contact or chat row. The constructor chosen decides what a tap does: a listener gets the
 * contact, the contacts and chats lists open the chat, and the contacts list offers its options
 * on a long press.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {

    public View rowView;
    public TextView nameView;
    public TextView detailView;
    public TextView timeView;
    public TextView unreadView;
    public ImageView photoView;
    public ImageView favouriteView;
    public Context context;
    public ContactAdapter adapter;
    public GimContact contact;
    public String searchQuery = "";
    public boolean showLastMessage = false;
    public boolean highlightUnverified = false;

    public ContactViewHolder(View view, Context context, ContactAdapter adapter, final ContactAdapter.ContactActionListener listener) {
        this(view, context);
        this.adapter = adapter;
        // A tap reports the contact as removed and a long press reports it as a favourite toggle;
        // each is skipped while no contact is bound.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact != null) {
                    listener.onContactRemoved(contact);
                }
            }
        });
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contact != null) {
                    listener.onFavouriteToggled(contact);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    public ContactViewHolder(View view, Context context, int mode, String searchQuery) {
        this(view, context);
        // A null query is stored as an empty string.
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
    }

    public ContactViewHolder(View view, Context context, ContactAdapter adapter) {
        this(view, context);
        this.adapter = adapter;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // NO_POSITION means the holder has no place in the adapter at the moment, such as
                // during a removal, so the request is dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ContactViewHolder.this.adapter.onRemoveRequested(position);
                }
                return true;
            }
        });
    }

    public ContactViewHolder(View view, Context context, boolean showLastMessage, ContactAdapter adapter) {
        this(view, context);
        this.adapter = adapter;
        this.showLastMessage = showLastMessage;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });
    }

    public ContactViewHolder(View view, Context context) {
        super(view);
        this.context = context;
        rowView = view;
        nameView = view.findViewById(R.id.contact_name);
        detailView = view.findViewById(R.id.contact_detail);
        timeView = view.findViewById(R.id.contact_time);
        unreadView = view.findViewById(R.id.contact_unread);
        photoView = view.findViewById(R.id.contact_photo);
        favouriteView = view.findViewById(R.id.contact_favourite);
    }

    public void setHighlightUnverified(boolean highlightUnverified) {
        this.highlightUnverified = highlightUnverified;
    }

    public void openChat() {
        if (contact == null) {
            return;
        }
        // The extras carry the contact's jid, designation, photo and name to ChatUI.
        Intent intent = new Intent(context, ChatUI.class);
        intent.putExtra("EXTRA_CONTACT_JID", contact.getJid());
        intent.putExtra("EXTRA_CONTACT_JID_DESIGNATION", contact.getDesignation());
        intent.putExtra("EXTRA_CONTACT_JID_PHOTO", contact.getPhoto());
        intent.putExtra("EXTRA_CONTACT_JID_NAME", contact.getName());
        // A list contact is flagged as a list message even if its jid also names a conference;
        // only the other contacts whose jid contains "@conference" are flagged as group messages.
        if (contact.isList()) {
            intent.putExtra("IS_LIST_MESSAGE", "Y");
        } else if (contact.getJid() != null && contact.getJid().contains("@conference")) {
            intent.putExtra("IS_GROUP_MESSAGE", "Y");
        }
        // Needed when context is not an Activity, because Android requires a new task to start an
        // activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void bindContact(GimContact contact) {
        // Stored before the null check, so a null contact also clears what the click handlers act
        // on, while the views keep their old content.
        this.contact = contact;
        if (contact == null) {
            return;
        }
        // Falls back to the jid when the name is null or empty.
        String name = contact.getName() != null && !contact.getName().isEmpty() ? contact.getName() : contact.getJid();
        nameView.setText(name);
        // Both branches set a color because recycled rows keep the previous row's color. Unsynched
        // contacts get the highlight color only when highlighting is on.
        if (highlightUnverified && !contact.isSynched()) {
            nameView.setTextColor(Color.parseColor("#D81D5B"));
        } else {
            nameView.setTextColor(Color.parseColor("#212121"));
        }

        // The last message is used only when showLastMessage is on and the message is non-null;
        // otherwise the designation is shown, with null shown as empty text.
        String detail = showLastMessage && contact.getLast_message() != null ? contact.getLast_message() : contact.getDesignation();
        detailView.setText(detail == null ? "" : detail);

        // A time of zero or less counts as no time and hides the view. Otherwise the text is
        // relative to now in minute steps, such as "5 minutes ago".
        if (showLastMessage && contact.getLastMessageTime() > 0) {
            timeView.setText(DateUtils.getRelativeTimeSpanString(contact.getLastMessageTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }

        if (showLastMessage && contact.getUnreadCount() > 0) {
            // Counts of 100 and above are capped in the label: 42 shows "42" and 150 shows "99+".
            unreadView.setText(contact.getUnreadCount() >= 100 ? "99+" : String.valueOf(contact.getUnreadCount()));
            unreadView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.GONE);
        }

        favouriteView.setVisibility(contact.isFavourite() ? View.VISIBLE : View.GONE);

        if (contact.getPhoto() != null && !contact.getPhoto().isEmpty()) {
            // The photo url is fetched with a bearer token header taken from UserSession. Glide
            // shows the blues drawable while loading and group_default on error, and crops the
            // image to a circle.
            GlideUrl url = new GlideUrl(contact.getPhoto(), new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
            Glide.with(context).load(url)
                    .apply(new RequestOptions().placeholder(R.drawable.blues).error(R.drawable.group_default).circleCrop())
                    .into(photoView);
        } else {
            // A null or empty photo gets the default drawable instead of a network load.
            photoView.setImageResource(R.drawable.blues);
        }
    }
}
