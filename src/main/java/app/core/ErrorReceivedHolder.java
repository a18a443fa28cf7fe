/*
 * Holds the views of one received chat message row, found once when the holder is built. Its
 * getters, most of them overrides of MessageViewHolder methods, let shared binding code fill the
 * owner name, designation, time, forwarded marker, reply block and message text. Because every
 * lookup happens in the constructor, later binding only reads the stored fields and never searches
 * the view tree again.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.nic.gimkerala.R;

public class ErrorReceivedHolder extends MessageViewHolder {
    /**
     * Each field is set once in the constructor and stays null if the inflated layout lacks the
     * matching id, since findViewById returns null then.
     */
    public TextView messageText, timeText, ownerName, ownerDesignation, forwardedText;
    public LinearLayout messageContainer, replyContainer;
    public View ownerArea;

    public ErrorReceivedHolder(View itemView) {
        super(itemView);


        // getMessageContainer returns this view from R.id.view, and getOwnerArea returns
        // view_owner_area, which holds the name and designation.
        messageContainer = itemView.findViewById(R.id.view);
        ownerArea = itemView.findViewById(R.id.view_owner_area);
        ownerName = itemView.findViewById(R.id.txt_owner_name);
        ownerDesignation = itemView.findViewById(R.id.txt_owner_desig);
        ImageView ownerPic = itemView.findViewById(R.id.img_chat_owner_pic);
        LinearLayout timeContainer = itemView.findViewById(R.id.view_time);
        timeText = itemView.findViewById(R.id.txt_time);

        forwardedText = itemView.findViewById(R.id.txt_forwarded);

        replyContainer = itemView.findViewById(R.id.view_reply);
        ImageView replyThumbnail = itemView.findViewById(R.id.img_reply_thumbnail);
        TextView replyMessage = itemView.findViewById(R.id.txt_reply_message);
        messageText = itemView.findViewById(R.id.txt_actual_message);
        //owner_name, owner_desig, Owner pic, time, forwarded, reply group, message
    }

    @Override
    public TextView getOwnerDesignation() {
        return ownerDesignation;
    }

    @Override
    public View getOwnerArea() {
        return ownerArea;
    }

    @Override
    public LinearLayout getMessageContainer() {
        return messageContainer;
    }

    @Override
    public LinearLayout getReplyContainer() {
        return replyContainer;
    }

    @Override
    public TextView getForwardedText() {
        return forwardedText;
    }

    public TextView getMessageText() {
        return messageText;
    }

    @Override
    public TextView getOwnerName() {
        return ownerName;
    }

    @Override
    public TextView getTimeText() {
        return timeText;
    }
}
