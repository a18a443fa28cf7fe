/*
 * Binds a list of GimContact entries to RecyclerView cards that show a name, email, designation
 * and profile photo. onCreateViewHolder inflates the card layout into a ContactViewHolder, and
 * onBindViewHolder fills that holder from the contact at the given position. Card clicks go to the
 * shared ContactAdapter.ItemClickListener along with that position. The constructor keeps the
 * contacts list by reference, so getItemCount follows the list's current size.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.List;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class ContactAdapter2 extends RecyclerView.Adapter<ContactAdapter2.ContactViewHolder> {

    /**
     * Log tag for the debug line written when a card is clicked.
     */
    public final String tag = ContactAdapter2.class.getSimpleName();
    public Context context;
    /**
     * Read on every bind and by getItemCount, so it must not be null while the adapter is
     * attached.
     */
    public List<GimContact> contacts;
    /**
     * Called without a null check on every card click, so it must be non-null.
     */
    public ContactAdapter.ItemClickListener listener;


    public ContactAdapter2(Context context, List<GimContact> contacts, ContactAdapter.ItemClickListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ContactAdapter2.ContactViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Each text field is shown only when non-empty; null or empty hides it with GONE. The
        // explicit VISIBLE branch is needed because a recycled holder may still carry GONE from an
        // earlier contact.
        if (!TextUtils.isEmpty(contacts.get(position).getName())) {
            // Html.fromHtml parses the value as HTML, so markup in the name renders as styling
            // rather than literal text.
            Spanned name = Html.fromHtml(contacts.get(position).getName());
            holder.nameView.setText(name);
            holder.nameView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(contacts.get(position).getEmail())) {
            Spanned email = Html.fromHtml(contacts.get(position).getEmail());
            holder.emailView.setText(email);
            holder.emailView.setVisibility(View.VISIBLE);
        } else {
            holder.emailView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(contacts.get(position).getDesignation())) {
            Spanned desi = Html.fromHtml(contacts.get(position).getDesignation());
            holder.designationView.setText(desi);
            holder.designationView.setVisibility(View.VISIBLE);
        } else {
            holder.designationView.setVisibility(View.GONE);
        }

        // The placeholder shows while the photo loads, and the error drawable replaces it if the
        // request fails.
        RequestOptions gimImageOption = new RequestOptions();
        gimImageOption.placeholder(R.drawable.blues);
        gimImageOption.error(R.drawable.ic_list);

        // The session token is read on every bind and sent as a bearer Authorization header with
        // the photo request.
        LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + UserSession.getToken()).build();
        // The photo URL is the contact's photo path, then a slash, then
        // FileInfoBuilder.urlSuffix().
        GlideUrl url = new GlideUrl(contacts.get(position).getPhoto() + "/" + FileInfoBuilder.urlSuffix(), headers);
        // The JID signature is added to Glide's cache key, so cached images are keyed per contact
        // as well as per URL. Center crop runs before the 20-pixel rounded corners.
        com.bumptech.glide.Glide.with(context).load(url).signature(new com.bumptech.glide.signature.ObjectKey(contacts.get(position).getJid())).apply(gimImageOption).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20))).into(holder.profileImage);

        // The listener is replaced on each bind, so a recycled card reports the position it was
        // last bound with.
        holder.addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.d(tag, "username : " + contacts.get(position).getUserName(), null);
                listener.onItemClick(v, position);
            }
        });
    }

    @Override
    public ContactAdapter2.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflates the cell layout from xml when needed
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_listing_ad_items_lay, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * As an inner class, each holder keeps a reference to its enclosing adapter.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, emailView, designationView;
        public CardView addCard;
        public ImageView profileImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused across binds. The ids must exist in
            // the inflated layout, or these fields are null and binding throws.
            nameView = itemView.findViewById(R.id.name);
            emailView = itemView.findViewById(R.id.email);
            designationView = itemView.findViewById(R.id.designation);
            addCard = itemView.findViewById(R.id.add_sandes);
            profileImage = itemView.findViewById(R.id.btn_profile);

        }
    }
}
