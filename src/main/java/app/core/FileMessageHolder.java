/*
 * View holder for a file message row in a chat list. The constructor looks up every child view by
 * id once, and the getters hand back those cached references, so binding code avoids repeated
 * findViewById calls. Owner, time, bubble and forwarded-text views come through overrides of
 * MessageViewHolder accessors. Preview, size, progress, retry and remarks views belong only to
 * file messages.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.nic.gimkerala.R;

public class FileMessageHolder extends MessageViewHolder {
    /**
     * Each of these fields is null when the inflated layout lacks the matching id, since
     * findViewById returns null in that case.
     */
    public View ownerArea, remarksArea, retryButton, fileControls;
    public LinearLayout bubbleLayout;
    public TextView ownerName, ownerDesignation, timeText, forwardedText, remarksText, sizeText, progressText;
    public ImageView previewImage;
    public ProgressBar fileProgress;

    /**
     * Expects itemView to be the inflated file-message row; super runs first, as Java requires,
     * and then every id is resolved once.
     */
    public FileMessageHolder(View itemView) {
        super(itemView);
        ownerArea = itemView.findViewById(R.id.view_owner_area);
        ownerName = itemView.findViewById(R.id.txt_owner_name);
        ownerDesignation = itemView.findViewById(R.id.txt_owner_desig);
        ImageView ownerImage = itemView.findViewById(R.id.img_chat_owner_pic);
        LinearLayout view_time = itemView.findViewById(R.id.view_time);
        timeText = itemView.findViewById(R.id.txt_time);
        forwardedText = itemView.findViewById(R.id.txt_forwarded);
        previewImage = itemView.findViewById(R.id.img_preview);
        bubbleLayout = itemView.findViewById(R.id.view);
        remarksArea = itemView.findViewById(R.id.view_remarks);
        ImageView remarksImage = itemView.findViewById(R.id.img_remarks_thumbnail);
        remarksText = itemView.findViewById(R.id.txt_remarks);
        sizeText = itemView.findViewById(R.id.txt_size);
        fileControls = itemView.findViewById(R.id.view_file_controls);
        fileProgress = itemView.findViewById(R.id.progress_file);
        retryButton = itemView.findViewById(R.id.txt_retry);
        progressText = itemView.findViewById(R.id.txt_progress);
    }

    @Override
    public TextView getOwnerDesignation() {
        return ownerDesignation;
    }

    @Override
    public View getOwnerArea() {
        return ownerArea;
    }

    /**
     * This and the other non-override accessors need a FileMessageHolder reference, not a
     * MessageViewHolder, to be reached.
     */
    public View getRetryButton() {
        return retryButton;
    }

    public ProgressBar getFileProgress() {
        return fileProgress;
    }

    public TextView getRemarksText() {
        return remarksText;
    }

    @Override
    public LinearLayout getBubbleLayout() {
        return bubbleLayout;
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

    public View getRemarksArea() {
        return remarksArea;
    }

    public TextView getSizeText() {
        return sizeText;
    }

    @Override
    public TextView getTimeText() {
        return timeText;
    }
}
