/*
 * Shows a list of GimContact rows in a RecyclerView, picking a view holder variant from the
 * listener and mode fields, and offers a dialog to toggle a contact's favourite flag or remove it.
 * The dialog records the chosen action in a one-element array, and its send button applies it. A
 * favourite toggle is stored through ContactLoader.markChatRead, then the list is re-sorted with
 * favourites first. A removal calls the XMPP connection, drops the row, broadcasts a roster sync
 * request and shows a toast. The contacts list is held by reference, so callers that passed it in
 * see these edits.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    /**
     * May be null; getItemCount reports zero then, and updateContacts creates a fresh list.
     */
    public List<GimContact> contacts;
    public Context context;

    /**
     * When set, onCreateViewHolder builds the listener-based holder whatever the mode is.
     */
    public ContactActionListener listener = null;

    /**
     * When true, every bound holder is told to highlight unverified contacts.
     */
    public boolean selectable = false;

    /**
     * Picks the holder variant: -1 search, 0 or 100 plain, any other value the boolean variant;
     * onRemoveRequested acts only when this is 0.
     */
    public int mode = 0;

    public String[] menuOptions = {
            "Click to select option     ",
            "Make favourite",
            "Remove Contact"
    };

    /**
     * Read only when a search-mode holder is created, so later changes do not reach holders that
     * already exist.
     */
    public String searchQuery = "";

    /**
     * The position indexes contacts as it stands when the dialog opens and is reused by the send
     * button; name fills the dialog header.
     */
    public void showOptionsDialog(final int position, final String name){
        // A one-element array so the anonymous listeners can write it: 1 means favourite, 0 means
        // remove. Pressing send before choosing either leaves 0, which takes the remove path.
        final int[] selected = {0};
        // Captured once at open time; it picks both the favourite label and the wording of the
        // confirmation question.
        final boolean favourite = contacts.get(position).isFavourite();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.custom_dialog);
        ((TextView)dialog.findViewById(R.id.name)).setText(name);

        TextView favouriteView = dialog.findViewById(R.id.favourite);

        if(favourite)
            favouriteView.setText("Remove Favourite");

        final TextView removeView = dialog.findViewById(R.id.removecontact);
        final TextView removeDescView = dialog.findViewById(R.id.removedesc);

        // Choosing favourite hides the remove icon and option row, shows the confirmation area and
        // reuses removeView to hold the question.
        favouriteView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selected[0] =1;
                dialog.findViewById(R.id.imageremove).setVisibility(View.GONE);
                dialog.findViewById(R.id.view).setVisibility(View.GONE);
                dialog.findViewById(R.id.checking).setVisibility(View.VISIBLE);
                if(favourite) {removeView.setText("Are you sure you want to remove " + name + " from your favourite contact?");
                }
                else {removeView.setText("Are you sure you want to make " + name + " your favourite contact?");
                }
            }
        });
        // Choosing remove hides the favourite row and shows the removal question in its own
        // description view.
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selected[0] =0;
                dialog.findViewById(R.id.fav).setVisibility(View.GONE);
                dialog.findViewById(R.id.view).setVisibility(View.GONE);
                dialog.findViewById(R.id.checking).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.removedesc).setVisibility(View.VISIBLE);
                removeDescView.setText("Are you sure you want to remove " + name + " from your contact ?");
            }
        });
        dialog.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {
                    if(selected[0] ==1){
                        GimContact item = contactsOf(ContactAdapter.this).get(position);
                        // The negated flag is the new state, so storage is written before the
                        // in-memory contact is flipped on the next line.
                        ContactLoader.markChatRead(GIMApplication.getAppContext(), item.getJid(),!item.isFavourite());
                        contactsOf(ContactAdapter.this).get(position).setFavourite(!item.isFavourite());
                        try {
                            // Prefixing "0" for favourites and "1" otherwise sorts favourites
                            // first, then by name: a favourite "Zed" becomes "0Zed" and a plain
                            // "Anna" becomes "1Anna", so Zed comes before Anna. Any exception is
                            // logged and the list stays in its current order.
                            Collections.sort(contactsOf(ContactAdapter.this), (contactA, contactB) -> {
                                String compareA = (contactA.isFavourite() ? "0" : "1") + contactA.getName();
                                String compareB = (contactB.isFavourite() ? "0" : "1") + contactB.getName();
                                return compareA.compareTo(compareB);
                            });
                        } catch (Exception ex) {
                            AppLogger.log(ex.getMessage(), ex);
                        }

                        // A full refresh is needed because the sort can move any row.
                        notifyDataSetChanged();
                    }
                    else {
                        // The server roster is told first, while position still points at this
                        // contact; the local remove after it shifts later rows up by one.
                        GIMXMPPConnection.getInstance(context).removeContact(contactsOf(ContactAdapter.this).get(position).getJid());
                        contactsOf(ContactAdapter.this).remove(position);
                        notifyDataSetChanged();
                        try {
                            // Sent with a permission, so only receivers holding that permission
                            // get the sync request; any failure is logged and the toast still
                            // shows.
                            Intent sync = new Intent("in.nic.gimkerala.gimpack.CONTACT_SYNC_ROSTER");
                            sync.putExtra("in.nic.gimkerala.gimpack.ADD_ROSTER","YES");
                            context.sendBroadcast(sync,"in.nic.gimkerala.GIMPERMISSION");

                        } catch (Exception ex) {
                            AppLogger.log(ex.getMessage(), ex);
                        }
                        Toast.makeText(context,"User removed from contact", Toast.LENGTH_SHORT).show();
                    }
                    // Dismissed after either action.
                    dialog.dismiss();

            }
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Listener variant: every holder this adapter creates gets the listener, and selectable turns
     * on unverified highlighting.
     */
    public ContactAdapter(List<GimContact> contacts, Context context, ContactActionListener listener, boolean selectable){
        this.listener = listener;
        this.contacts = contacts;
        this.context  = context;
        this.selectable = selectable;
        new ArrayAdapter<>(this.context,R.layout.spinner_item,menuOptions);
    }

    public ContactAdapter(List<GimContact> contacts, Context context) {
        this.contacts = contacts;
        this.context = context;
        new ArrayAdapter<>(this.context,R.layout.spinner_item,menuOptions);
    }

    /**
     * mode selects the holder variant as described on the mode field.
     */
    public ContactAdapter(List<GimContact> contacts, Context context, int mode) {
        this.mode = mode;
        this.contacts = contacts;
        this.context = context;
        new ArrayAdapter<>(this.context,R.layout.spinner_item,menuOptions);
    }

    /**
     * The flag's value is not read; every call through this constructor sets mode to -1, the
     * search variant.
     */
    public ContactAdapter(List<GimContact> contacts, Context context, boolean isSearchAdapter) {
        this.mode = -1;
        this.contacts = contacts;
        this.context = context;
        new ArrayAdapter<>(this.context,R.layout.spinner_item,menuOptions);
    }

    /**
     * Static route to the same list getContacts returns, used by the dialog's anonymous listeners.
     */
    public static List<GimContact> contactsOf(ContactAdapter adapter) {
        return adapter.contacts;
    }

    public List<GimContact> getContacts() {
        return contacts;
    }

    /**
     * A null list or negative position is ignored; otherwise only that row is redrawn.
     */
    public void replaceContact(int position,GimContact contact) {
        if(this.contacts==null || position<0){
            return;
        }
        this.contacts.set(position,contact);
        notifyItemChanged(position);
    }

    /**
     * Returns null for a null list or a position at or past the end.
     */
    public GimContact getContact(int position) {
        if (this.contacts == null || contacts.size()<=position) {
            return null;
        }
        return this.contacts.get(position);
    }

    /**
     * Swaps the reference without notifying, so a refresh call is needed before the view shows the
     * new rows.
     */
    public void setContacts(List<GimContact> contacts) {
        this.contacts = contacts;
    }

    /**
     * In mode 0 opens the options dialog for the row; the name falls back to an empty string when
     * the contact or its name is null or empty.
     */
    public void onRemoveRequested(int position) {
        if (this.mode == 0) {
            String stringBuilder = "";

            if (this.contacts.get(position) != null) {
                if (this.contacts.get(position).getName() != null && !this.contacts.get(position).getName().isEmpty()) {
                    stringBuilder = this.contacts.get(position).getName();
                } else {
                    this.contacts.get(position).getJid();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml("Are you sure you want to remove " + stringBuilder + " from your contact ?", Html.FROM_HTML_MODE_LEGACY);
            } else {
                Html.fromHtml("Are you sure you want to remove " + stringBuilder + " from your contact ?");
            }
            showOptionsDialog(position, stringBuilder);
        }
    }



    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_contact, viewGroup, false);
        ContactViewHolder holder=null;
        if (this.listener != null) {
            holder = new ContactViewHolder(view, context,this, listener);
        } else if (this.mode==-1){
            holder = new ContactViewHolder(view, context,1,searchQuery);
        } else if(this.mode == 100 || this.mode==0) {
            holder = new ContactViewHolder(view, context, this);
        } else {
            holder = new ContactViewHolder(view, context,true, this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int i) {
        GimContact contact = contacts.get(i);



        if (selectable) {
            contactViewHolder.setHighlightUnverified(true);
        }

        contactViewHolder.bindContact(contact);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return this.contacts == null ? 0 : contacts.size();
    }

    /**
     * Same count as getItemCount.
     */
    public int getCount() {
        return getItemCount();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Keeps the existing list object and refills it, so others holding the reference see the new
     * rows. Passing the adapter's own list leaves it empty, because clear runs before addAll.
     */
    public void updateContacts(List<GimContact> contacts) {
        if (this.contacts != null) {
            this.contacts.clear();
        } else {
            this.contacts = new ArrayList<>();
        }
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Handed to every view holder built in onCreateViewHolder when this adapter has a listener.
     */
    public interface ContactActionListener {

        void onFavouriteToggled(GimContact contact);

        void onContactRemoved(GimContact contact);
    }

}
