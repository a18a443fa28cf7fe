/*
 * Binds a ChatGroup into a list row and makes the row open a chat screen when tapped. Each
 * constructor looks up the row's views and installs a click listener that reads the contact field
 * at click time, so it acts on whatever group bind stored last. bind fills name and description,
 * loads the group picture with a bearer token header, picks a border by type, and may show an
 * "Official Group" label.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

public class ContactViewHolder2 extends RecyclerView.ViewHolder {
    public TextView line1View;
    public TextView line2View;
    public TextView line3View;
    public Context context;
    /**
     * Written by bind, null included, and read later by the click listener rather than captured
     * when the listener is created.
     */
    public ChatGroup contact;
    public ImageView imageView;

    public ContactViewHolder2(View itemView,Context context) {
        super(itemView);
        this.context = context;
        LinearLayout content = itemView.findViewById(R.id.data);
        line3View = itemView.findViewById(R.id.line3);
        line2View = itemView.findViewById(R.id.line2);
        line1View = itemView.findViewById(R.id.line1);
        imageView = itemView.findViewById(R.id.imView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactDetailIntent = new Intent(context, ChatUI.class);
                contactDetailIntent.putExtra("EXTRA_CONTACT_JID", contact.getJid());
                // Type "B" adds IS_LIST_MESSAGE=Y and any other type, null included, adds
                // IS_GROUP_MESSAGE=Y, since equals is called on the literal.
                contactDetailIntent.putExtra("B".equals(contact.getType()) ?"IS_LIST_MESSAGE" : "IS_GROUP_MESSAGE", "Y");
                context.startActivity(contactDetailIntent);
            }
        });

    }


    /**
     * Same setup as the two-argument constructor, except the description line is hidden from the
     * start.
     */
    public ContactViewHolder2(View itemView,Context context,boolean history) {
        super(itemView);
        this.context = context;
        LinearLayout content = itemView.findViewById(R.id.data);
        line3View = itemView.findViewById(R.id.line3);
        line2View = itemView.findViewById(R.id.line2);
        line2View.setVisibility(View.GONE);
        line1View = itemView.findViewById(R.id.line1);
        imageView = itemView.findViewById(R.id.imView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactDetailIntent = new Intent(context, ChatUI.class);
                contactDetailIntent.putExtra("EXTRA_CONTACT_JID", contact.getJid());
                contactDetailIntent.putExtra("B".equals(contact.getType()) ?"IS_LIST_MESSAGE" : "IS_GROUP_MESSAGE", "Y");
                context.startActivity(contactDetailIntent);
            }
        });

    }

    public void bind(ChatGroup contact) {
        this.contact = contact;
        // The contact is stored before this check, so after a null bind the views still show the
        // previous group's data.
        if (contact == null) {
            return;
        }
        RequestOptions options= new RequestOptions();
        options.placeholder(R.drawable.blues);
        options.error(R.drawable.group_default);
        // A null image path becomes the text "null" in the URL, because string concatenation
        // converts null that way.
        String url = contact.getImage()+"/"+FileInfoBuilder.getPathSuffix();

        // The token is read once here, so a later token change takes effect only on the next bind.
        GlideUrl glideUrl = new GlideUrl(url,
                new LazyHeaders.Builder()
                        .addHeader("Authorization", "Bearer "+UserSession.getToken())
                        .build());
        // Load the group image with the request signed by the contact's JID
        Glide.with(context)
                .load(glideUrl).signature(new ObjectKey(this.contact.getJid()))
                .apply(options)
                .apply(new RequestOptions().transform(
                        new CenterCrop(), new RoundedCorners(20 ) ))
                .into(this.imageView);

        // Only conference JIDs get a border background: the list border for type "B", the group
        // border otherwise.
        if (this.contact!=null && this.contact.getJid().contains("@conference")) {
            if("B".equals(this.contact.getType())){
                imageView.setBackgroundResource(R.drawable.bordercircle_list);
            }else{
                imageView.setBackgroundResource(R.drawable.bordercircle_group);
            }

        }
        line3View.setText(this.contact.getName());
        line2View.setText(this.contact.getDescription());

        // Group type "2", in any letter case, marks an official group: the label appears and the
        // description turns red when a member is unregistered, grey otherwise.
        if (this.contact.getGroupType() != null && "2".equalsIgnoreCase(this.contact.getGroupType())) {
            line1View.setText("Official Group");
            if (contact.hasUnregisteredMember()) {
                line2View.setTextColor(Color.parseColor("#D81D5B"));
            }else{
                line2View.setTextColor(Color.parseColor("#616161"));
            }



            line1View.setVisibility(View.VISIBLE);
        } else {
            line1View.setVisibility(View.GONE);
            line2View.setTextColor(Color.parseColor("#616161"));

        }


    }




}
