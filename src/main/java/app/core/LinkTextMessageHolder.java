/*
 * Holds the views for one link-text chat message row and hands them to MessageViewHolder code
 * through overridden getters. The constructor looks up every view by id once, so rebinding reuses
 * these references. The message text, owner name and designation, time, forwarded marker, reply
 * box, outer container and owner area are kept in fields. Other looked-up views are held only in
 * constructor locals. Each getter returns its field unchanged, so a null from a missing id in the
 * layout reaches the caller as null.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.nic.gimkerala.R;

/**
 * Used only with a layout that has all the ids looked up below.
 */
public class LinkTextMessageHolder extends MessageViewHolder {

      public TextView messageView;
      public TextView forwardedView;
      public TextView ownerName;

    public TextView timeView;
          public TextView ownerDesignation;
      public LinearLayout replyContainer;

      /**
       * Returned by getContainer for the base class to style the whole message row.
       */
      public LinearLayout container;

      /**
       * Typed as a plain View, so callers can only do generic View work on it, such as changing
       * its visibility.
       */
      public View ownerArea;

    public LinkTextMessageHolder(View itemView) {
        super(itemView);
        // findViewById returns null when the id is absent from itemView's hierarchy.
        container = itemView.findViewById(R.id.view);
        ownerArea = itemView.findViewById(R.id.view_owner_area);
        ownerName = itemView.findViewById(R.id.txt_owner_name);
        ownerDesignation = itemView.findViewById(R.id.txt_owner_desig);
        ImageView ownerPic = itemView.findViewById(R.id.img_chat_owner_pic);
        LinearLayout timeLayout = itemView.findViewById(R.id.view_time);
        timeView = itemView.findViewById(R.id.txt_time);
        forwardedView = itemView.findViewById(R.id.txt_forwarded);
        replyContainer = itemView.findViewById(R.id.view_reply);
        ImageView replyImage = itemView.findViewById(R.id.img_reply_thumbnail);
        TextView replyTextMessage = itemView.findViewById(R.id.txt_reply_message);
        // Looked up last; exposed through getMessageView, which carries no @Override.
        messageView = itemView.findViewById(R.id.txt_actual_message);

    }

    @Override
    public LinearLayout getReplyContainer() {
        return replyContainer;
    }

    @Override
    public TextView getForwardedView() {
        return forwardedView;
    }

    @Override
    public LinearLayout getContainer() {
        return container;
    }

    @Override
    public TextView getOwnerDesignation() {
        return ownerDesignation;
    }

    @Override
    public TextView getOwnerName() {
        return ownerName;
    }

    @Override
    public TextView getTimeView() {
        return timeView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    @Override
    public View getOwnerArea() {
        return ownerArea;
    }
}
