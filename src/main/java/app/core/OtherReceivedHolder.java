/*
 * Binds a received file message into a recycled chat row and picks the layout by whether the
 * attachment exists on disk. bind first clears what an earlier message may have left behind: the
 * player, view visibilities and click listeners. For a missing file it then shows a generic
 * document icon. For a present file it picks an icon by extension and opens the file on tap; audio
 * files instead get an ExoPlayer prepared in the embedded player view. Finally the download status
 * string decides whether progress or retry controls show, and retry sends a JSON file transfer
 * object to a DownloadTask.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapter;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import com.google.gson.Gson;
import com.google.android.exoplayer2.ExoPlayer;

public  class OtherReceivedHolder extends MessageViewHolder {
    /**
     * View references are looked up once in the constructor and reused for every message this
     * holder is rebound to; the getters hand them to MessageViewHolder and to bind.
     */
    public View audioContainer;
    public TextView audioDuration;
    public PlayerView audioPlayerView;
    public ImageView playPauseIcon;
    public SeekBar progressSeekBar;
    public LinearLayout fileNameLayout,audioPlayerBase,bubbleLayout;
    public TextView forwardedText, timeText,remarksText,fileNameText,ownerDesignation,progressText;
    public TextView ownerName;
   public View ownerArea,remarksView,retryView,fileControls;
    public ImageView previewImage;
    public ProgressBar fileProgress;

    /**
     * Taken from the adapter on each bind; the ExoPlayer builder and buildMediaSource read it, so
     * both work only after bind has set it.
     */
    public Context context;

    public View getRemarksView() {
        return remarksView;
    }

    @Override
    public TextView getOwnerDesignation() {
        return ownerDesignation;
    }

    public View getRetryView() {
        return retryView;
    }

    @Override
    public LinearLayout getBubbleLayout() {
        return bubbleLayout;
    }

    public TextView getFileNameText() {
        return fileNameText;
    }

    @Override
    public View getOwnerArea() {
        return ownerArea;
    }

    public View getFileControls() {
        return fileControls;
    }

    public LinearLayout getFileNameLayout() {
        return fileNameLayout;
    }

    public TextView getAudioDuration() {
        return audioDuration;
    }

    /**
     * Resolves the row's views once. The play/pause icon, duration and seek bar are searched
     * inside the audio_paly container rather than the whole row, so the layout must nest them
     * there. The owner picture, time layout, exo buttons and time bar are only looked up into
     * locals.
     */
    public OtherReceivedHolder(View itemView) {
        super(itemView);
        ownerArea = itemView.findViewById(R.id.view_owner_area);
        audioContainer = itemView.findViewById(R.id.audio_paly);
        playPauseIcon = audioContainer.findViewById(R.id.ivPlayPause);
        audioDuration = audioContainer.findViewById(R.id.audioDuration);
        progressSeekBar = audioContainer.findViewById(R.id.sbProgress);
        ownerName = itemView.findViewById(R.id.txt_owner_name);
        ownerDesignation = itemView.findViewById(R.id.txt_owner_desig);
        ImageView ownerPic = itemView.findViewById(R.id.img_chat_owner_pic);
        LinearLayout timeLayout = itemView.findViewById(R.id.view_time);
        timeText = itemView.findViewById(R.id.txt_time);
        audioPlayerView = itemView.findViewById(R.id.audio_view);
        fileNameLayout = itemView.findViewById(R.id.filename_id);
        audioPlayerBase= itemView.findViewById(R.id.audio_player_base);
        ImageButton exoPlay = audioPlayerView.findViewById(R.id.exo_play);
        ImageButton exoPause = audioPlayerView.findViewById(R.id.exo_pause);
        DefaultTimeBar progressSeekBar = audioPlayerView.findViewById(R.id.exo_progress);

        forwardedText = itemView.findViewById(R.id.txt_forwarded);
        previewImage = itemView.findViewById(R.id.img_preview);
        bubbleLayout=itemView.findViewById(R.id.view);
        remarksView=itemView.findViewById(R.id.view_remarks);
        ImageView remarksImage=itemView.findViewById(R.id.img_remarks_thumbnail);
        remarksText=itemView.findViewById(R.id.txt_remarks);
        fileControls=itemView.findViewById(R.id.view_file_controls);
        fileProgress=itemView.findViewById(R.id.progress_file);
        retryView=itemView.findViewById(R.id.txt_retry);
        progressText=itemView.findViewById(R.id.txt_progress);
        fileNameText=itemView.findViewById(R.id.txt_file_name);
    }




    public TextView getRemarksText() {
        return remarksText;
    }

    public LinearLayout getAudioPlayerBase() {
        return audioPlayerBase;
    }

    public ImageView getPlayPauseIcon() {
        return playPauseIcon;
    }

    public SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }

    public View getAudioContainer() {
        return audioContainer;
    }

    @Override
    public TextView getForwardedText() {
        return forwardedText;
    }

    @Override
    public void bind(RecyclerViewAdapter adapter, ChatClass message) {
        super.bind(adapter, message);
        context=adapter.getContext();
        // Built from the raw message body. Only the retry handler below reads it, for the remote
        // path, media description and the file key, HMAC, hash and IV fields.
        MessageWrapper wrapper=new MessageWrapper(message.getMessage());
          getBubbleLayout().setBackgroundResource(R.drawable.roundedcorners_left_new);
        // A recycled holder may still hold the player made for an earlier audio message; releasing
        // and detaching it first frees that player's resources and keeps the old track off this
        // row.
        if (getAudioPlayerView().getPlayer() != null) {
            getAudioPlayerView().getPlayer().release();
            getAudioPlayerView().setPlayer(null);
        }
        // The audio branch below hides these three views, so every bind makes them visible again
        // before that branch decides for the current message.
        getPreviewImage().setVisibility(View.VISIBLE);
        getFileNameText().setVisibility(View.VISIBLE);
        getFileNameLayout().setVisibility(View.VISIBLE);
        // A null attachment path becomes an empty string, which names no existing file, so such a
        // message always takes the missing-file branch.
        final String filenamestr = (message.getAttachmentPath() == null) ? "" : message.getAttachmentPath();
        // The name is the text after the last '/', e.g. "/sdcard/GIM/Report.PDF" gives
        // "Report.PDF". A path with no '/' gives -1 + 1 = 0, so the whole string is kept.
        final String tempfilename = (filenamestr != null) ? filenamestr.substring(filenamestr.lastIndexOf('/') + 1) : "";
        // stays true while the attachment is not available locally
        boolean flag=true;
        File f1 = new File(filenamestr);

        // Missing or zero-length files count as not yet downloaded. They get the generic icon and
        // no tap action, which also clears any listener left from an earlier bind, and the name
        // gains a "Downloading..." suffix when the status matches DOWNLOADING.
        if (!f1.exists() || f1.length() < 1) {
            getPreviewImage().setImageResource(R.drawable.gim_documents);
            getFileNameText().setText(f1.getName());
            getClickableView().setOnClickListener(null);
            if(message.getFiledownloadStatusString()!=null&&message.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString()))
            {
                getFileNameText().setText(f1.getName()+" Downloading...");
            }

        } else {

            Uri URI = Uri.fromFile(new File(filenamestr));
            // Extensions are compared on the name lower-cased with Locale.ENGLISH, so "Report.PDF"
            // matches ".pdf". The first matching branch wins, and an unmatched extension gets the
            // generic document icon.
            if(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".doc") ||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".docx")){
                getPreviewImage().setImageResource(R.drawable.gim_words);
            }else if(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".pdf")){
                getPreviewImage().setImageResource(R.drawable.gim_pdfs);
            }else if(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".xls")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")){
                getPreviewImage().setImageResource(R.drawable.gim_excels);
            }else if(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".ppt")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".pptx")){
                getPreviewImage().setImageResource(R.drawable.gim_powerpoints);
            }else if(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mkv")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".avi")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mov")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mp4")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".m4v")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mpeg")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mpg")){
                getPreviewImage().setImageResource(R.drawable.gim_videos);

            }else if(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mp3")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".3gp")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".wav")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".m4a")||tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".aac")){
                // Audio files are shown as an inline player instead of an icon row: the preview,
                // name and name layout are hidden, and the player base gets the received-audio
                // background.
                getPreviewImage().setImageResource(R.drawable.ic_music_note);
                getPreviewImage().setVisibility(View.GONE);
                getFileNameText().setVisibility(View.GONE);
                getFileNameLayout().setVisibility(View.GONE);
                getAudioPlayerBase().setBackgroundResource(R.drawable.roundedcorners_audio_received);
                File audioFile = null;
                         if (message.getAttachmentPath() != null) {
                           audioFile = new File(String.valueOf(message.getAttachmentPath()));
                         }
                if (audioFile.exists()) {
                    // A new player is built for this bind and attached to the view. It is prepared
                    // with play-when-ready false after seeking to window 0, position 0, so the
                    // track loads at its start and plays only when the user presses play.
                    ExoPlayer exoPlayer =  new ExoPlayer.Builder(context).build();
                    getAudioPlayerView().setPlayer(exoPlayer);
                    MediaSource audioSource = buildMediaSource(Uri.fromFile(audioFile));
                    exoPlayer.setPlayWhenReady(false);
                    exoPlayer.seekTo(0,0);
                    exoPlayer.prepare(audioSource, false, false);
                }
            }
            else{
                getPreviewImage().setImageResource(R.drawable.gim_documents);
            }
            // The bare file name is shown, and is also set for audio, where the text view is
            // hidden.
            getFileNameText().setText(tempfilename);
            getClickableView().setLongClickable(true);
            // A tap opens the file unless the adapter is in selection mode, in which case the tap
            // is left to selection handling. Existence is checked again at tap time because the
            // file can be removed after binding.
            getClickableView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.isSelectionMode() == true) {
                        return;
                    }
                    File  f1 = new File(filenamestr);
                    if (f1.exists()) {
                      // On Android N and later, StrictMode's disableDeathOnFileUriExposure is
                      // invoked through reflection before opening. If it cannot be found or
                      // called, the error is only logged and the open goes ahead.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            try {
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            } catch (Exception e) {
                                AppLogger.error(e.getMessage(),e);
                            }
                        // Audio plays in the inline player, so only non-audio files go to
                        // FileOpener; this extension list matches the one used for the audio
                        // branch above.
                        if (!(tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".mp3") || tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".3gp") || tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".wav") || tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".m4a") || tempfilename.toLowerCase(Locale.ENGLISH).endsWith(".aac"))) {
                            FileOpener.open(f1);
                        }
                    } else {
                        // Shown when the file existed at bind time but is gone by the time of the
                        // tap.
                        Toast.makeText(GIMApplication.getAppContext(), "The file does not exist! ", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if (!message.getMessageType().equals(MessageType.typeName(MessageType.Type.OTHER_RECEIVED))
                    && !message.getMessageType().equals(MessageType.typeName(MessageType.Type.OFFICE_RECEIVED))
                    && !message.getMessageType().equals(MessageType.typeName(MessageType.Type.AUDIO_RECEIVED))
                    && !message.getMessageType().equals(MessageType.typeName(MessageType.Type.VIDEO_RECEIVED))) {
                message.getMessageType().equals(MessageType.typeName(MessageType.Type.PDF_RECEIVED));
            }
            // Marks the attachment as present. flag stays true only when the missing-file branch
            // ran, and that lets the retry controls appear below for a non-null status that is
            // none of the failure values.
            flag=false;
        }
        // File controls start hidden on every bind and are shown only for a non-null status; with
        // a null status they stay hidden even when the file is missing.
        getFileControls().setVisibility(View.GONE);
        if(message.getFiledownloadStatusString()!=null) {
            // DOWNLOADING is checked first, so an active download shows the controls with retry
            // and progress text hidden even when the file is missing; the progress bar's
            // visibility is left as it was.
            if (message.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOADING.toString())) {
                getFileControls().setVisibility(View.VISIBLE);
                getRetryView().setVisibility(View.GONE);
                getProgressText().setVisibility(View.GONE);
            } else if (message.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_FAILED.toString())|| message.getFiledownloadStatusString().equals(ChatClass.UploadDownloadStatus.DOWNLOAD_NOT.toString()) || message.getFiledownloadStatusString().equals("N") || flag) {
                getFileControls().setVisibility(View.VISIBLE);
                getRetryView().setVisibility(View.VISIBLE);
                getProgressText().setVisibility(View.GONE);
                getFileProgress().setVisibility(View.GONE);
                getRetryView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Taps during selection mode are ignored, so selecting rows never
                            // starts a download.
                            if (adapter.isSelectionMode() == true) {
                                return;
                            }
                            // The retry view hides itself and the progress views appear before the
                            // task starts, so this view cannot start a second download until a
                            // later bind shows it again.
                            v.setVisibility(View.GONE);
                            getFileProgress().setVisibility(View.VISIBLE);
                            getProgressText().setVisibility(View.VISIBLE);
                            // The file name comes from the raw message body and the remote path
                            // from the wrapper; the stanza id and description are also copied, and
                            // the root path is left null.
                            GIMXMPPFileTransferObject fileTransferObject = new GIMXMPPFileTransferObject();
                            fileTransferObject.setFileName(message.getMessage());
                            fileTransferObject.setStanzaId(message.getStanzaId());
                            fileTransferObject.setRemotePath(wrapper.getMessage());
                            fileTransferObject.setRootPath(null);
                            fileTransferObject.setRemarks(wrapper.getMediaDescription());
                            // Group messages set the group chat type, the group JID and the group
                            // flag, while one-to-one messages only clear the group flag. The chat
                            // JID is set in both cases, and the list flag is set only for list
                            // messages, otherwise keeping its default.
                            if (message.isGroup()) {
                                fileTransferObject.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                fileTransferObject.setGroupjid(message.getGroup());
                                fileTransferObject.setGroupMessages(true);
                            } else
                                fileTransferObject.setGroupMessages(false);
                            fileTransferObject.setJid(message.getChatWithJid());
                            if (message.isList())
                                fileTransferObject.setListMessages(true);
                            // The wrapper's wrapped message and its file signature, encrypted file
                            // name, content type, key, HMAC, HMAC key, hash and IV are copied, so
                            // the download task receives them with the request.
                            fileTransferObject.setMessageWrapper(wrapper.getWrappedMessageToSend());
                            fileTransferObject.setFileSignature(wrapper.getFileSignature());
                            fileTransferObject.setFileName_E2EE(wrapper.getFileName());
                            fileTransferObject.setFileActContentType(wrapper.getFileActContentType());
                            fileTransferObject.setFileKey(wrapper.getFileKey());
                            fileTransferObject.setFileHMAC(wrapper.getFileHMAC());
                            fileTransferObject.setFileHMACKey(wrapper.getFileHMACKey());
                            fileTransferObject.setFileHash(wrapper.getFileHash());
                            fileTransferObject.setInitialVec(wrapper.getInitialVec());

                            // The object travels to DownloadTask as a Gson JSON string together
                            // with the flag "N", and the task gets this row's progress bar. Any
                            // exception while building or starting the task is only logged.
                            Gson fileTransferSerializer = new Gson();
                            String serializedFileTransferObject = fileTransferSerializer.toJson(fileTransferObject);
                            DownloadTask downloadTask = new DownloadTask(GIMApplication.getAppContext(), getFileProgress());
                            downloadTask.execute(new String[]{serializedFileTransferObject, "N"});
                        }
                        catch (Exception e)
                        {AppLogger.error(e.getMessage(),e);}

                    }
                });
            }
        }
    }

    /**
     * Wraps the URI in a progressive media source over a DefaultDataSourceFactory, which also
     * reads file URIs, using "exoplayer-app" as the user agent. It reads the context field, so it
     * must run after bind has set it.
     */
    public final MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory defaultDataSourceFactory=new DefaultDataSourceFactory(context,"exoplayer-app");

        return new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    @Override
    public TextView getOwnerName() {
        return ownerName;
    }

    public TextView getProgressText() {
        return progressText;
    }

    public PlayerView getAudioPlayerView() {
        return audioPlayerView;
    }

    public ProgressBar getFileProgress() {
        return fileProgress;
    }

    public ImageView getPreviewImage() {
        return previewImage;
    }

    @Override
    public TextView getTimeText() {
        return timeText;
    }

}
