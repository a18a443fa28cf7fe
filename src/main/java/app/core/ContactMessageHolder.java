/*
 * Holds the views of one chat row that shows a shared contact card, looked up once from the row's
 * root view so binding code can reach them without searching again. The overridden getters hand
 * the owner, time, forwarded, reply and container views to code written against MessageViewHolder.
 * The other getters expose the card's own views: contact name, phone, e-mail, thumbnail and the
 * two add-contact actions.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.nic.gimkerala.R;

public class ContactMessageHolder extends MessageViewHolder {
    public LinearLayout container;
    public View ownerArea;
    public TextView ownerName;
    public TextView ownerDesignation;
    public TextView forwardedText;
    public TextView timeText;
    public LinearLayout replyContainer;
    public TextView vcfName;
    public TextView vcfPhone;
    public TextView vcfEmail;
    public TextView addToGimsText;
    public TextView addToPhoneBookText;
    public ImageView thumbnail;

    /**
     * Each lookup uses an id from the app's R class. findViewById returns null for an id absent
     * from the inflated layout, so a layout lacking one of these ids leaves the matching field
     * null, and its getter then returns null.
     */
    public ContactMessageHolder(View root) {
        super(root);
        container = root.findViewById(R.id.view);
        ownerArea = root.findViewById(R.id.view_owner_area);
        ownerName = root.findViewById(R.id.txt_owner_name);
        ownerDesignation = root.findViewById(R.id.txt_owner_desig);
        ImageView ownerImage = root.findViewById(R.id.img_chat_owner_pic);
        LinearLayout timeArea = root.findViewById(R.id.view_time);
        timeText = root.findViewById(R.id.txt_time);
        forwardedText = root.findViewById(R.id.txt_forwarded);
        replyContainer = root.findViewById(R.id.view_reply);
        thumbnail = root.findViewById(R.id.img_thumbnail);
        TextView messageText = root.findViewById(R.id.txt_reply_message);
        vcfName = root.findViewById(R.id.txt_vcf_name);
        vcfPhone = root.findViewById(R.id.txt_vcf_phone);
        vcfEmail = root.findViewById(R.id.txt_vcf_email);
        addToGimsText = root.findViewById(R.id.txt_add_to_gims);
        addToPhoneBookText = root.findViewById(R.id.txt_add_to_phone_book);
    }
    @Override
    public TextView getTimeText() {
        return timeText;
    }
    @Override
    public View getOwnerArea() {
        return ownerArea;
    }
    public TextView getVcfName() {
        return vcfName;
    }
    @Override
    public TextView getForwardedText() {
        return forwardedText;
    }
    public TextView getVcfPhone() {
        return vcfPhone;
    }
    public TextView getAddToGimsText() {
        return addToGimsText;
    }
    @Override
    public LinearLayout getReplyContainer() {
        return replyContainer;
    }
    public TextView getAddToPhoneBookText() {
        return addToPhoneBookText;
    }
    public TextView getVcfEmail() {
        return vcfEmail;
    }
    @Override
    public TextView getOwnerName() {
        return ownerName;
    }
    @Override
    public LinearLayout getContainer() {
        return container;
    }
    public ImageView getThumbnail() {
        return thumbnail;
    }
    @Override
    public TextView getOwnerDesignation() {
        return ownerDesignation;
    }

    /** The pinned-messages list draws the card's photo here, the chat into getPhotoView(). */
    @Override
    public ImageView getPreviewImage() {
        return getPhotoView();
    }
}
