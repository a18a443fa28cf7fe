/*
 * Holds one row of the chat RecyclerView and gives access to that row's child views by resource
 * id. Only playButton is found once, in the constructor; every getter calls findViewById again on
 * each call and walks the row's view tree. Many getters are synonyms that resolve the same id, so
 * renaming or removing an id in a layout affects each synonym at once. bind stores the adapter and
 * message that the rest of the holder's code reads, and RecyclerView reuses the holder for other
 * positions, so these fields always belong to the last bind.
 */
package app.core;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.Components.richlinkpreview.RichLinkView;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapter;
import in.nic.gimkerala.R;

/**
 * Base of the chat row holders (MessageViewItem is the same class). Each getter finds its view by
 * id in the row's layout and gives null when that layout has no such view; holders that keep the
 * view in a field override it.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Both fields are null until bind is first called, and they are replaced on every later bind.
     */
    public RecyclerViewAdapter adapter;
    public ChatClass message;

    /**
     * This caches the same view getPlayButton looks up each time; it is null when the row layout
     * has no ivPlayPause.
     */
    public ImageView playButton;

    public MessageViewHolder(View itemView) {
        super(itemView);
        playButton = itemView.findViewById(R.id.ivPlayPause);
    }

    /**
     * Makes the links in the holder's message text clickable before the text is linkified.
     */
    public void setupLinkViews(MessageViewHolder holder) {
        // This acts on the holder passed in, which need not be this one, and touches only the
        // preview title found through getPreviewTitle; rows without preview_title are left
        // unchanged.
        TextView title = holder.getPreviewTitle();
        if (title != null) {
            title.setLinksClickable(true);
        }
    }

    /**
     * Only stores the references; no view is filled here, so callers must set the row's views
     * after binding.
     */
    public void bind(RecyclerViewAdapter adapter, ChatClass message) {
        this.adapter = adapter;
        this.message = message;
    }

    /**
     * getOwnerArea, getOwnerAreaView and getAuthorArea all resolve view_owner_area; getAuthorArea
     * does not use view_author, which only getAuthorView reads.
     */
    public View getOwnerArea() {
        return itemView.findViewById(R.id.view_owner_area);
    }

    public View getOwnerAreaView() {
        return itemView.findViewById(R.id.view_owner_area);
    }

    public View getAuthorArea() {
        return itemView.findViewById(R.id.view_owner_area);
    }

    /**
     * The three owner-name getters all return txt_owner_name.
     */
    public TextView getOwnerName() {
        return itemView.findViewById(R.id.txt_owner_name);
    }

    public TextView getOwnerNameView() {
        return itemView.findViewById(R.id.txt_owner_name);
    }

    public TextView getAuthorNameView() {
        return itemView.findViewById(R.id.txt_owner_name);
    }

    /**
     * The five designation getters all return txt_owner_desig.
     */
    public TextView getOwnerDesignation() {
        return itemView.findViewById(R.id.txt_owner_desig);
    }

    public TextView getOwnerDesignationView() {
        return itemView.findViewById(R.id.txt_owner_desig);
    }

    public TextView getDesignation() {
        return itemView.findViewById(R.id.txt_owner_desig);
    }

    public TextView getDesignationText() {
        return itemView.findViewById(R.id.txt_owner_desig);
    }

    public TextView getDesignationView() {
        return itemView.findViewById(R.id.txt_owner_desig);
    }

    /**
     * getTimeText, getTimeView and getDatetimeView all return txt_time, which is a different view
     * from txt_date.
     */
    public TextView getTimeText() {
        return itemView.findViewById(R.id.txt_time);
    }

    public TextView getTimeView() {
        return itemView.findViewById(R.id.txt_time);
    }

    /**
     * The four forwarded getters all return txt_forwarded.
     */
    public TextView getForwardedText() {
        return itemView.findViewById(R.id.txt_forwarded);
    }

    public TextView getForwardedView() {
        return itemView.findViewById(R.id.txt_forwarded);
    }

    public TextView getForwardedLabel() {
        return itemView.findViewById(R.id.txt_forwarded);
    }

    public TextView getForwardLabel() {
        return itemView.findViewById(R.id.txt_forwarded);
    }

    /**
     * These four getters and getClickableView all return R.id.view. The LinearLayout return type
     * casts the result, so a layout where that id is some other view type throws
     * ClassCastException here.
     */
    public LinearLayout getMessageContainer() {
        return itemView.findViewById(R.id.view);
    }

    public LinearLayout getMessageLayout() {
        return itemView.findViewById(R.id.view);
    }

    public LinearLayout getContainer() {
        return itemView.findViewById(R.id.view);
    }

    public LinearLayout getBubbleLayout() {
        return itemView.findViewById(R.id.view);
    }

    /**
     * The reply getters share view_reply; the two LinearLayout-typed ones carry the same cast risk
     * as the container getters, while getReplyView returns it as a plain View.
     */
    public LinearLayout getReplyContainer() {
        return itemView.findViewById(R.id.view_reply);
    }

    public LinearLayout getReplyLayout() {
        return itemView.findViewById(R.id.view_reply);
    }

    public View getReplyView() {
        return itemView.findViewById(R.id.view_reply);
    }

    /**
     * The acknowledgement icon (img_ack) and the status icon (img_status) are separate ids.
     */
    public ImageView getAckIcon() {
        return itemView.findViewById(R.id.img_ack);
    }

    public ImageView getStatusIcon() {
        return itemView.findViewById(R.id.img_status);
    }

    public View getActionButton() {
        return itemView.findViewById(R.id.btn_action);
    }

    public View getAuthorView() {
        return itemView.findViewById(R.id.view_author);
    }

    public View getBroadcastIcon() {
        return itemView.findViewById(R.id.img_broadcast);
    }

    public View getStarIcon() {
        return itemView.findViewById(R.id.img_star);
    }

    /**
     * getDateHeader and getHeaderLayout both return view_date_header.
     */
    public View getDateHeader() {
        return itemView.findViewById(R.id.view_date_header);
    }

    public View getHeaderLayout() {
        return itemView.findViewById(R.id.view_date_header);
    }

    public TextView getDateText() {
        return itemView.findViewById(R.id.txt_date);
    }

    public TextView getDateView() {
        return itemView.findViewById(R.id.txt_date);
    }

    public TextView getDatetimeView() {
        return itemView.findViewById(R.id.txt_time);
    }

    /**
     * The tag getters map to ids whose names differ from some method names: getTagCall reads
     * tag_consult and getTagDeleted reads tag_draft.
     */
    public View getTagInfo() {
        return itemView.findViewById(R.id.tag_info);
    }

    public View getTagInfoView() {
        return itemView.findViewById(R.id.tag_info);
    }

    public View getTagCall() {
        return itemView.findViewById(R.id.tag_consult);
    }

    public View getTagConsultView() {
        return itemView.findViewById(R.id.tag_consult);
    }

    public View getTagDeleted() {
        return itemView.findViewById(R.id.tag_draft);
    }

    public View getTagDraftView() {
        return itemView.findViewById(R.id.tag_draft);
    }

    /**
     * getMessageRow and getRootLayout return the row itself, so unlike the other getters they
     * never return null.
     */
    public View getMessageRow() {
        return itemView;
    }

    public View getRootLayout() {
        return itemView;
    }

    /**
     * This returns the inner R.id.view container, not the whole row, so a click listener set on it
     * does not cover the rest of itemView.
     */
    public View getClickableView() {
        return itemView.findViewById(R.id.view);
    }

    /**
     * Two different contact buttons: this one reads txt_add_to_gims, and getOpenContactButton
     * reads txt_add_to_phone_book.
     */
    public View getAddContactButton() {
        return itemView.findViewById(R.id.txt_add_to_gims);
    }

    /**
     * audio_bubble and audio_paly are separate ids, so getAudioBubble and getAudioLayout can
     * return different views or one of them can be null.
     */
    public View getAudioBubble() {
        return itemView.findViewById(R.id.audio_bubble);
    }

    public View getAudioLayout() {
        return itemView.findViewById(R.id.audio_paly);
    }

    /**
     * getAudioSeekBar and getSeekBar both return sbProgress.
     */
    public SeekBar getAudioSeekBar() {
        return itemView.findViewById(R.id.sbProgress);
    }

    /**
     * getCaptionArea, getCaptionContainer and getCaptionLayout all return caption_layout, while
     * getCaptionText reads the text inside it.
     */
    public View getCaptionArea() {
        return itemView.findViewById(R.id.caption_layout);
    }

    public View getCaptionContainer() {
        return itemView.findViewById(R.id.caption_layout);
    }

    public View getCaptionLayout() {
        return itemView.findViewById(R.id.caption_layout);
    }

    public TextView getCaptionText() {
        return itemView.findViewById(R.id.caption_text);
    }

    /**
     * getContentView and getMessageText both return txt_actual_message.
     */
    public TextView getContentView() {
        return itemView.findViewById(R.id.txt_actual_message);
    }

    public TextView getDescriptionText() {
        return itemView.findViewById(R.id.description_text);
    }

    public View getDownloadButton() {
        return itemView.findViewById(R.id.download_button);
    }

    public View getDownloadLayout() {
        return itemView.findViewById(R.id.download_layout);
    }

    /**
     * getDownloadProgressBar, getLoadingBar and getProgressBar all return progress_file.
     */
    public ProgressBar getDownloadProgressBar() {
        return itemView.findViewById(R.id.progress_file);
    }

    public TextView getDurationText() {
        return itemView.findViewById(R.id.audioDuration);
    }

    public TextView getEmailText() {
        return itemView.findViewById(R.id.email_text);
    }

    public View getFileArea() {
        return itemView.findViewById(R.id.file_area);
    }

    /**
     * view_file_controls and file_controls_view are different ids, as are file_info_area and
     * file_info_layout below, so each pair can resolve to different views.
     */
    public View getFileControls() {
        return itemView.findViewById(R.id.view_file_controls);
    }

    public View getFileControlsView() {
        return itemView.findViewById(R.id.file_controls_view);
    }

    public ImageView getFileIcon() {
        return itemView.findViewById(R.id.file_icon);
    }

    public View getFileInfoArea() {
        return itemView.findViewById(R.id.file_info_area);
    }

    public View getFileInfoLayout() {
        return itemView.findViewById(R.id.file_info_layout);
    }

    public TextView getFileNameText() {
        return itemView.findViewById(R.id.txt_file_name);
    }

    public ImageView getGimojiImage() {
        return itemView.findViewById(R.id.gimoji_image);
    }

    public TextView getGimojiLabel() {
        return itemView.findViewById(R.id.gimoji_label);
    }

    public View getInfoLayout() {
        return itemView.findViewById(R.id.info_layout);
    }

    /**
     * Returns the link preview as a RichLinkView, so the layout's link_preview must be that type
     * or the cast fails.
     */
    public RichLinkView getLinkPreview() {
        return itemView.findViewById(R.id.link_preview);
    }

    public ProgressBar getLoadingBar() {
        return itemView.findViewById(R.id.progress_file);
    }

    public TextView getMessageText() {
        return itemView.findViewById(R.id.txt_actual_message);
    }

    public TextView getNameText() {
        return itemView.findViewById(R.id.name_text);
    }

    public View getOpenContactButton() {
        return itemView.findViewById(R.id.txt_add_to_phone_book);
    }

    public TextView getPhoneText() {
        return itemView.findViewById(R.id.phone_text);
    }

    public ImageView getPhotoView() {
        return itemView.findViewById(R.id.photo_view);
    }

    /**
     * Looks the view up again rather than returning the cached playButton field; both return the
     * same view unless the row's views have been replaced since construction.
     */
    public ImageView getPlayButton() {
        return itemView.findViewById(R.id.ivPlayPause);
    }

    public View getPlayIcon() {
        return itemView.findViewById(R.id.play_icon);
    }

    public ImageView getPreviewImage() {
        return itemView.findViewById(R.id.img_preview);
    }

    /**
     * setupLinkViews works on this title.
     */
    public TextView getPreviewTitle() {
        return itemView.findViewById(R.id.preview_title);
    }

    public ProgressBar getProgressBar() {
        return itemView.findViewById(R.id.progress_file);
    }

    public TextView getProgressText() {
        return itemView.findViewById(R.id.txt_progress);
    }

    public TextView getRemarksText() {
        return itemView.findViewById(R.id.txt_remarks);
    }

    /**
     * getRemarksText reads txt_remarks and getRemarksView reads view_remarks, which are separate
     * views.
     */
    public View getRemarksView() {
        return itemView.findViewById(R.id.view_remarks);
    }

    public TextView getReplyTitle() {
        return itemView.findViewById(R.id.reply_title);
    }

    public View getRetryView() {
        return itemView.findViewById(R.id.txt_retry);
    }

    public SeekBar getSeekBar() {
        return itemView.findViewById(R.id.sbProgress);
    }

    public View getSeekLayout() {
        return itemView.findViewById(R.id.seek_layout);
    }

    public TextView getSizeText() {
        return itemView.findViewById(R.id.txt_size);
    }

    public TextView getStatusText() {
        return itemView.findViewById(R.id.status_text);
    }

    public View getStatusView() {
        return itemView.findViewById(R.id.status_view);
    }

    /**
     * thumb_container, thumb_image and thumbnail_view are three separate ids, so a layout may
     * provide any of them.
     */
    public View getThumbContainer() {
        return itemView.findViewById(R.id.thumb_container);
    }

    public ImageView getThumbImage() {
        return itemView.findViewById(R.id.thumb_image);
    }

    public ImageView getThumbnailView() {
        return itemView.findViewById(R.id.thumbnail_view);
    }

    public View getTransferLayout() {
        return itemView.findViewById(R.id.transfer_layout);
    }
}
