/*
 * Caches the child views of one chat message item so that later binding code can reach them
 * without repeated lookups. The constructor resolves each view from the item layout once by
 * resource id. The getters then hand out those references, several of them as overrides of
 * MessageViewHolder accessors.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.nic.gimkerala.R;

public class ChatViewHolder extends MessageViewHolder {

  public ImageView previewImage;
  public TextView ownerName;
  public TextView ownerDesignation;
  public TextView timeText;
  public TextView forwardedText;
  public LinearLayout messageContainer;
  public TextView remarksText;
  public TextView sizeText;
  public View ownerArea;
  public View remarksView;
  public View fileControls;
  public View retryView;
  public ProgressBar progressBar;
  public TextView progressText;

  public ChatViewHolder(View itemView) {
    // The superclass receives the item view before any lookup. Each findViewById returns null if
    // the inflated layout has no view with that id, and the matching getter then returns null as
    // well.
    super(itemView);
    ownerArea = itemView.findViewById(R.id.view_owner_area);
    ownerName = itemView.findViewById(R.id.txt_owner_name);
    ownerDesignation = itemView.findViewById(R.id.txt_owner_desig);
    ImageView chatOwnerPic = itemView.findViewById(R.id.img_chat_owner_pic);
    LinearLayout timeArea = itemView.findViewById(R.id.view_time);
    timeText = itemView.findViewById(R.id.txt_time);
    forwardedText = itemView.findViewById(R.id.txt_forwarded);
    previewImage = itemView.findViewById(R.id.img_preview);
    messageContainer = itemView.findViewById(R.id.view);
    remarksView = itemView.findViewById(R.id.view_remarks);
    ImageView remarksImageView = itemView.findViewById(R.id.img_remarks_thumbnail);
    remarksText = itemView.findViewById(R.id.txt_remarks);
    sizeText = itemView.findViewById(R.id.txt_size);
    fileControls = itemView.findViewById(R.id.view_file_controls);
    progressBar = itemView.findViewById(R.id.progress_file);
    retryView = itemView.findViewById(R.id.txt_retry);
    progressText = itemView.findViewById(R.id.txt_progress);
  }

  /**
   * The fields are public and not final, so reassigning one later also changes what its getter
   * returns.
   */
  @Override
  public View getOwnerArea() {
    return ownerArea;
  }

  public View getRetryView() {
    return retryView;
  }

  public ProgressBar getProgressBar() {
    return progressBar;
  }

  @Override
  public TextView getDesignationText() {
    return ownerDesignation;
  }

  @Override
  public TextView getTimeText() {
    return timeText;
  }

  public TextView getRemarksText() {
    return remarksText;
  }

  public View getRemarksView() {
    return remarksView;
  }

  @Override
  public LinearLayout getMessageContainer() {
    return messageContainer;
  }

  public TextView getSizeText() {
    return sizeText;
  }

  public TextView getProgressText() {
    return progressText;
  }

  @Override
  public TextView getForwardedText() {
    return forwardedText;
  }

  public ImageView getPreviewImage() {
    return previewImage;
  }

  @Override
  public TextView getOwnerName() {
    return ownerName;
  }

  public View getFileControls() {
    return fileControls;
  }
}
