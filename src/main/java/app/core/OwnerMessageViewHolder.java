/*
 * Finds the child views of an owner message row once, in the constructor, and hands them out
 * through the MessageViewHolder getters. Shared binding code can then fill the name, designation,
 * time, forwarded label, reply block and message text without looking up views again on each bind.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.nic.gimkerala.R;

public class OwnerMessageViewHolder extends MessageViewHolder {
    public LinearLayout messages;
    public View ownerArea;
    public TextView txtName;
    public TextView txtDesig;
    public TextView timeView;
    public TextView forwardedView;
    public LinearLayout replyLayout;
    public TextView message;

    /**
     * Each cast assumes the layout's view type and throws ClassCastException if it differs. The
     * profile picture, time layout, reply thumbnail and reply message are found but kept only in
     * locals, so no getter returns them.
     */
    public OwnerMessageViewHolder(View view) {
        super(view);
        messages = (LinearLayout) view.findViewById(R.id.view);
        ownerArea = view.findViewById(R.id.view_owner_area);
        txtName = (TextView) view.findViewById(R.id.txt_owner_name);
        txtDesig = (TextView) view.findViewById(R.id.txt_owner_desig);
        ImageView profilePic = (ImageView) view.findViewById(R.id.img_chat_owner_pic);
        LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.view_time);
        timeView = (TextView) view.findViewById(R.id.txt_time);
        forwardedView = (TextView) view.findViewById(R.id.txt_forwarded);
        replyLayout = (LinearLayout) view.findViewById(R.id.view_reply);
        ImageView replyThumbnail = (ImageView) view.findViewById(R.id.img_reply_thumbnail);
        TextView replyMessage = (TextView) view.findViewById(R.id.txt_reply_message);
        message = (TextView) view.findViewById(R.id.txt_actual_message);
    }

    @Override
    public TextView getOwnerDesignationView() {
        return txtDesig;
    }

    @Override
    public View getOwnerAreaView() {
        return ownerArea;
    }

    @Override
    public LinearLayout getMessageLayout() {
        return messages;
    }

    @Override
    public LinearLayout getReplyLayout() {
        return replyLayout;
    }

    @Override
    public TextView getForwardedView() {
        return forwardedView;
    }

    /**
     * Returns the view that holds the message body text.
     */
    public TextView getMessageView() {
        return message;
    }

    @Override
    public TextView getOwnerNameView() {
        return txtName;
    }

    @Override
    public TextView getTimeView() {
        return timeView;
    }
 }
