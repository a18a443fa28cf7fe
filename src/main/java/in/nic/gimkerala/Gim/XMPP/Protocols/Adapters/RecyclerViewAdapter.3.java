package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.util.List;
import java.util.Map;
import app.core.OwnerMessageViewHolder;
import app.core.OtherReceivedHolder;
import app.core.OtherSentHolder;
import app.core.AudioCaptionHolder;
import app.core.ImageCaptionHolder;
import app.core.RecallReceivedHolder;
import app.core.RecallSentHolder;
import app.core.LinkTextMessageHolder;
import app.core.LinkPreviewMessageHolder;
import app.core.ReplyMessageHolder;
import app.core.SentContactMessageHolder;
import app.core.ContactMessageHolder;
import app.core.VideoMessageHolder;
import app.core.SentVideoMessageHolder;
import app.core.LifecycleListener;
import app.core.MessageViewHolder;
import app.core.LoadingViewHolder;
import app.core.ErrorReceivedHolder;
import app.core.GimojiReceivedHolder;
import app.core.GimojiSentHolder;
import app.core.ChatViewHolder;
import app.core.ContactDatabase;
import app.core.ImageMessageHolder;
import app.core.InfoCallHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat list adapter: maps each ChatClass to a view type by its stored type string and keeps the
 * shared audio playback state for the list.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    public Context context;
    public List<ChatClass> messages;
    public MediaPlayer mediaPlayer;
    public OtherSentHolder lastSentAudioHolder;
    public OtherReceivedHolder audioHolder;
    public LifecycleListener lifecycleListener;
    /**
     * Index of the row whose audio is playing; releasePlayer sets it to -1 for "none".
     */
    public int playingIndex;
    public boolean isAudioPlaying;
    /**
     * Keyed by the part of a JID before '@'. Must be set before resolveName or resolveDesignation
     * is called.
     */
    public Map<String, GimContact> contactCache = null;
    public ContactDatabase contactResolver = null;

    /**
     * The same flag backs both isSelectionMode and setSelectionMode.
     */
    public boolean isLoading = false;

    public boolean isSelectionMode() {
        return isLoading;
    }

    /**
     * Fires the listener for every holder that leaves the window, whatever its type.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull MessageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (lifecycleListener != null) {
            lifecycleListener.onDetached();
        }
    }

    /**
     * Expects a live mediaPlayer. The last sent audio row is reset first so its play icon and seek
     * bar are back to idle before the player is released.
     */
    public final void releasePlayer(){

        if (lastSentAudioHolder != null) {
            resetPlaybackHolder(lastSentAudioHolder);
        }

        // After release the old instance cannot be reused, so the field is cleared and the next
        // playback must create a new player.
        mediaPlayer.release();
        mediaPlayer = null;
        playingIndex = -1;
    }

    /**
     * Each call creates a new player; the caller releases any earlier one first. When the clip
     * ends, updateProgress is told about this adapter so the row can go back to idle.
     */
    public final void playAudioFile(File audioFile) {
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(audioFile));
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                updateProgress(RecyclerViewAdapter.this);
            }
        });
        mediaPlayer.start();
    }

    // Puts an audio holder back to its idle state: seek bar disabled and reset, play icon shown
    public void resetPlaybackHolder(MessageViewHolder holder) {
        // Besides this holder, the play icon of the last row on the other side is reset too, so
        // only one row at a time shows playback controls.
        ImageView playButton;
        if (holder instanceof OtherReceivedHolder) {
            OtherReceivedHolder receiver = (OtherReceivedHolder) holder;
            receiver.getAudioSeekBar().setEnabled(false);
            receiver.getAudioSeekBar().setProgress(0);
            if (lastSentAudioHolder != null) {
                lastSentAudioHolder.playButton.setImageResource(R.drawable.ic_play_button);
            }
            playButton = receiver.playButton;
        } else {
            // Holders that are not audio rows are left untouched.
            if (!(holder instanceof OtherSentHolder)) {
                return;
            }
            OtherSentHolder sender = (OtherSentHolder) holder;
            sender.getAudioSeekBar().setEnabled(false);
            sender.getAudioSeekBar().setProgress(0);
            if (audioHolder != null) {
                audioHolder.playButton.setImageResource(R.drawable.ic_play_button);
            }
            playButton = sender.playButton;
        }
        playButton.setImageResource(R.drawable.ic_play_button);
    }

    /**
     * Strips everything up to the last '/', then looks up the bare file name in
     * ChatUI.cachedJsonArray. Example: "/x/y/report.pdf" becomes "report.pdf"; an entry
     * {"file":"report.pdf","label":"Q1"} gives "report.pdf-Q1". Returns null when no entry
     * matches.
     */
    public String buildFileLabel(String str){
        String file = str.replaceAll(".*/", "");
        for (int i = 0; i < ChatUI.cachedJsonArray.length(); i++) {
            try {
                JSONObject obj = ChatUI.cachedJsonArray.getJSONObject(i);
                // Entries that lack "file" or "label" throw JSONException and are skipped, so the
                // search goes on to the next entry.
                if (file.equals(obj.getString("file"))) {
                    return file + "-" + obj.getString("label");
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    public interface ActionListener {
        void onAction();
    }

    /**
     * The int values are the RecyclerView view type ids returned by getItemViewType and matched in
     * onCreateViewHolder. They must stay unique. 0 is also what getItemViewType returns for a null
     * message.
     */
    public enum MessageType {
        DEFAULT(0),
        OTHER_SENT(1),
        OTHER_RECEIVED(2),
        IMAGE_SENT(3),
        IMAGE_RECEIVED(4),
        AUDIO_SENT(5),
        AUDIO_RECEIVED(6),
        VIDEO_SENT(7),
        VIDEO_RECEIVED(8),
        PDF_SENT(9),
        PDF_RECEIVED(10),
        OFFICE_WORD_SENT(11),
        OFFICE_WORD_RECEIVED(12),
        OFFICE_EXCEL_SENT(13),
        OFFICE_EXCEL_RECEIVED(14),
        OFFICE_PPT_SENT(15),
        OFFICE_PPT_RECEIVED(16),
        OFFICE_SENT(17),
        OFFICE_RECEIVED(18),
        TEXT_SENT(19),
        TEXT_RECEIVED(20),
        LINK_SENT(21),
        LINK_RECEIVED(22),
        GIMOJI_SENT(23),
        GIMOJI_RECEIVED(24),
        GIF_SENT(25),
        GIF_RECEIVED(26),
        STICKER_SENT(27),
        STICKER_RECEIVED(28),
        GROUP_ACTIVITY(29),
        VCF_SENT(30),
        VCF_RECEIVED(31),
        ERROR_RECEIVED(32),
        INFO_WARNING(33),
        INFO_SUCCESS(34),
        INFO_GROUP_ACTIVITY(35),
        SERVER_ERROR(36),
        INFO_CALL_ACTIVITY(37),
        RECALL_MESSAGE_SENT(38),
        RECALL_MESSAGE_RECEIVED(39);

        private final int type;
        MessageType(int type) {
            this.type = type;
        }
        public int getType() {
            return type;
        }
    }

    // The first message type name contained in the stored type string decides the view type
    @Override
    public int getItemViewType(int position) {
        ChatClass chat = messages.get(position);
        if (chat != null) {
            // A null entry in the list skips every check and falls through to 0, the DEFAULT id.
            if(messages.get(position).getMessageType().contains(MessageType.IMAGE_SENT.toString())) {
                return MessageType.IMAGE_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.IMAGE_RECEIVED.toString())) {
                return MessageType.IMAGE_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.AUDIO_SENT.toString())) {
                return MessageType.AUDIO_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.AUDIO_RECEIVED.toString())) {
                return MessageType.AUDIO_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VIDEO_SENT.toString())) {
                return MessageType.VIDEO_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VIDEO_RECEIVED.toString())) {
                return MessageType.VIDEO_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.PDF_SENT.toString())) {
                return MessageType.PDF_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.PDF_RECEIVED.toString())) {
                return MessageType.PDF_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_WORD_SENT.toString())) {
                return MessageType.OFFICE_WORD_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_WORD_RECEIVED.toString())) {
                return MessageType.OFFICE_WORD_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_EXCEL_SENT.toString())) {
                return MessageType.OFFICE_EXCEL_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_EXCEL_RECEIVED.toString())) {
                return MessageType.OFFICE_EXCEL_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_PPT_SENT.toString())) {
                return MessageType.OFFICE_PPT_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_PPT_RECEIVED.toString())) {
                return MessageType.OFFICE_PPT_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_SENT.toString())) {
                return MessageType.OFFICE_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.OFFICE_RECEIVED.toString())) {
                return MessageType.OFFICE_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.TEXT_SENT.toString())) {
                return MessageType.TEXT_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.TEXT_RECEIVED.toString())) {
                return MessageType.TEXT_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.LINK_SENT.toString())) {
                return MessageType.LINK_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.LINK_RECEIVED.toString())) {
                return MessageType.LINK_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIF_SENT.toString())) {
                return MessageType.GIF_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIF_RECEIVED.toString())) {
                return MessageType.GIF_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.STICKER_SENT.toString())) {
                return MessageType.STICKER_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.STICKER_RECEIVED.toString())) {
                return MessageType.STICKER_RECEIVED.getType();
            }else if(messages.get(position).getMessageType().contains(MessageType.OTHER_SENT.toString())) {
                return MessageType.OTHER_SENT.getType();
            }else if(messages.get(position).getMessageType().contains(MessageType.OTHER_RECEIVED.toString())) {
                return MessageType.OTHER_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIMOJI_SENT.toString())){
                return MessageType.GIMOJI_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.GIMOJI_RECEIVED.toString())){
                return MessageType.GIMOJI_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VCF_SENT.toString())){
                return MessageType.VCF_SENT.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.VCF_RECEIVED.toString())){
                return MessageType.VCF_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.ERROR_RECEIVED.toString())){
                return MessageType.ERROR_RECEIVED.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.INFO_WARNING.toString())){
                return MessageType.INFO_WARNING.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.INFO_SUCCESS.toString())){
                return MessageType.INFO_SUCCESS.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.INFO_GROUP_ACTIVITY.toString())){
                return MessageType.INFO_GROUP_ACTIVITY.getType();
            }else if (messages.get(position).getMessageType().contains(MessageType.SERVER_ERROR.toString())){
                return MessageType.SERVER_ERROR.getType();
            }else if(messages.get(position).getMessageType().contains(MessageType.INFO_CALL_ACTIVITY.toString())) {
                return MessageType.INFO_CALL_ACTIVITY.getType();
            }else if(messages.get(position).getMessageType().contains("ECALL_MESSAGE")){
                if(messages.get(position).isSent()){
                    return MessageType.RECALL_MESSAGE_SENT.getType();
                }else {
                    return MessageType.RECALL_MESSAGE_RECEIVED.getType();
                }
            }else {
                // Strings that match none of the names get DEFAULT. INFO_WARNING and
                // GROUP_ACTIVITY have no branch in onCreateViewHolder, so like DEFAULT they get
                // the loading layout.
                return MessageType.DEFAULT.getType();
            }
        }
        return 0;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null for a null list or an index outside 0..size-1, so callers can pass unchecked
     * positions.
     */
    public ChatClass getMessage(int position) {
        ChatClass hMessage = null;
        if (messages != null && position >= 0 && position < messages.size()) {
            hMessage = messages.get(position);
        } //..end-if
        return hMessage;
    } //..end-method

    public void setSelectionMode(boolean loading) {
        isLoading = loading;
    }

    public void clearPlayingFlag() {
        isAudioPlaying = false;
    }

    /**
     * Looks the contact up once per user part and caches the result. Example: "alice@host" is
     * cached under "alice". A null lookup result is cached too, so unknown users are not looked up
     * again. A null jid is treated as "" and cached under "".
     */
    public String resolveName(String jid){

        jid = (jid == null) ? "" : jid;
        String user = jid.split("@")[0];
        // Check if already present in map, if not add from  database with map
        if (!contactCache.containsKey(user)) {
            // The full JID goes to the database, while the cache key is only the part before '@'.
            // JIDs on different hosts with the same user part therefore share one entry.
            contactCache.put(user, contactResolver.getGroupMemberContact(jid));
        } //..end-if
        GimContact fContact = contactCache.get(user);
        // With no contact found, the bare user part is shown as the name.
        return fContact != null ? fContact.getName() : user;
    }

    /**
     * Same cache as resolveName, so a name lookup also serves the designation lookup, and the
     * other way round. Returns "" when no contact is known.
     */
    public String resolveDesignation(String jid){

        jid = (jid == null) ? "" : jid;
        String user = jid.split("@")[0];
        // Check if already present in map, if not add from  database with map
        if (!contactCache.containsKey(user)) {
            contactCache.put(user, contactResolver.getGroupMemberContact(jid));
        } //..end-if
        GimContact fContact = contactCache.get(user);
        return fContact != null ? fContact.getDesignation() : "";
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MessageViewHolder viewHolder;
        if(viewType == MessageType.TEXT_SENT.getType()) {
            viewHolder = new ReplyMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_text_sent, parent, false)
            );
        }else if(viewType == MessageType.TEXT_RECEIVED.getType()) {
            viewHolder = new LinkPreviewMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_text_received, parent, false)
            );
        }else if(viewType == MessageType.IMAGE_RECEIVED.getType()) {
            viewHolder = new ChatViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_image_received, parent, false)
            );
        }else if(viewType == MessageType.IMAGE_SENT.getType()) {
            viewHolder = new ImageMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_image_sent, parent, false)
            );
        }else if(viewType == MessageType.PDF_RECEIVED.getType()) {
            viewHolder = new AudioCaptionHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_pdf_received, parent, false)
            );
        }else if(viewType == MessageType.PDF_SENT.getType()) {
            viewHolder = new ImageCaptionHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_pdf_sent, parent, false)
            );
        }else if(viewType == MessageType.AUDIO_RECEIVED.getType()) {
            // Audio rows use the generic "other" layout with OtherReceivedHolder, the holder class
            // that resetPlaybackHolder resets.
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.AUDIO_SENT.getType()) {
            viewHolder = new OtherSentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.VIDEO_RECEIVED.getType()) {
            viewHolder = new VideoMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_video_received, parent, false)
            );
        }else if(viewType == MessageType.VIDEO_SENT.getType()) {
            viewHolder = new SentVideoMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_video_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_WORD_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_WORD_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_EXCEL_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_EXCEL_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_PPT_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_PPT_SENT.getType()) {
            viewHolder = new OtherSentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OFFICE_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.OTHER_RECEIVED.getType()) {
            viewHolder = new OtherReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_received, parent, false)
            );
        }else if(viewType == MessageType.OTHER_SENT.getType()) {
            viewHolder = new OtherSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_other_sent, parent, false)
            );
        }else if(viewType == MessageType.GIMOJI_RECEIVED.getType()) {
            viewHolder = new GimojiReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_gmoji_received, parent, false)
            );
        }else if(viewType == MessageType.GIMOJI_SENT.getType()) {
            viewHolder = new GimojiSentHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_gmoji_sent, parent, false)
            );
        }else if(viewType == MessageType.VCF_SENT.getType()) {
            viewHolder = new ContactMessageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_vcf_send, parent, false)
            );
        }else if(viewType == MessageType.VCF_RECEIVED.getType()) {
            viewHolder = new SentContactMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_vcf_received, parent, false)
            );
        }else if(viewType == MessageType.ERROR_RECEIVED.getType()) {
            viewHolder = new ErrorReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_error_received, parent, false)
            );
        }else if(viewType == MessageType.INFO_SUCCESS.getType()) {
            viewHolder = new OwnerMessageViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_info_success, parent, false)
            );
        }else if(viewType == MessageType.INFO_GROUP_ACTIVITY.getType()) {
            viewHolder = new OwnerMessageViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_info_group_activity, parent, false)
            );
        }else if(viewType == MessageType.SERVER_ERROR.getType()) {
            viewHolder = new LinkTextMessageHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_server_error, parent, false)
            );
        }else if(viewType == MessageType.INFO_CALL_ACTIVITY.getType()) {
            viewHolder = new InfoCallHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_info_call_activity, parent, false)
            );
        }else if(viewType == MessageType.RECALL_MESSAGE_SENT.getType()) {
            viewHolder = new RecallSentHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_delete_sent, parent, false)
            );
        }else if(viewType == MessageType.RECALL_MESSAGE_RECEIVED.getType()) {
            viewHolder = new RecallReceivedHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_holder_delete_received, parent, false)
            );
        }else {
            viewHolder = new LoadingViewHolder(
                    LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gim_new, parent, false)
            );
        } //..end-if
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before messages is set.
        return messages != null ? messages.size() : 0;
    }


}
