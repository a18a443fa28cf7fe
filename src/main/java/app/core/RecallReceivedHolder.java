/*
 * Looks up the views of one received-message row once, at construction. Seven of them are stored
 * in public fields, and the overridden getters return those fields. Code that works through
 * MessageViewHolder can then reach these views without knowing the layout ids.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.nic.gimkerala.Gim.Components.richlinkpreview.RichLinkView;
import in.nic.gimkerala.R;

/**
 * Holds the views of a chat message item.
 */
public class RecallReceivedHolder extends MessageViewHolder {
  public LinearLayout container;
  public View ownerArea;
  public TextView ownerName;
  public TextView designation;
  public TextView timeText;
  public TextView forwardedLabel;
  public LinearLayout replyContainer;

  public RecallReceivedHolder(View itemView) {
    super(itemView);
    // findViewById returns null for an id that is absent from the inflated layout, so any of these
    // fields can be null.
    this.container = itemView.findViewById(R.id.view);
    this.ownerArea = itemView.findViewById(R.id.view_owner_area);
    this.ownerName = itemView.findViewById(R.id.txt_owner_name);
    this.designation = itemView.findViewById(R.id.txt_owner_desig);
    ImageView imgUser = itemView.findViewById(R.id.img_chat_owner_pic);
    LinearLayout timeLayout = itemView.findViewById(R.id.view_time);
    this.timeText = itemView.findViewById(R.id.txt_time);
    this.forwardedLabel = itemView.findViewById(R.id.txt_forwarded);
    this.replyContainer = itemView.findViewById(R.id.view_reply);
    ImageView docImg = itemView.findViewById(R.id.img_reply_thumbnail);
    TextView replyText = itemView.findViewById(R.id.txt_reply_message);
    TextView actualMsg = itemView.findViewById(R.id.txt_actual_message);
    RichLinkView richLinkView = itemView.findViewById(R.id.rich_link_view);
  }

  /**
   * Each getter returns the field's current value; because the fields are public, reassigning one
   * changes what later getter calls return.
   */
  @Override
  public LinearLayout getContainer() {
    return container;
  }

  @Override
  public TextView getOwnerName() {
    return ownerName;
  }

  @Override
  public TextView getTimeText() {
    return timeText;
  }

  @Override
  public TextView getDesignation() {
    return designation;
  }

  @Override
  public View getOwnerArea() {
    return ownerArea;
  }

  @Override
  public LinearLayout getReplyContainer() {
    return replyContainer;
  }

  @Override
  public TextView getForwardedLabel() {
    return this.forwardedLabel;
  }
}
