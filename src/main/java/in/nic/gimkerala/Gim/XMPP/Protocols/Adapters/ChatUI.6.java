package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import in.nic.gimkerala.Activities.SelectContactShare;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Constants.Define;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.util.List;

import app.core.AppLogger;
import app.core.AuthPromptHelper;
import app.core.UserSession;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ContactLoader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.LazyHeaders;
import app.core.LayoutTransitions;
import app.core.MessageStore2;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SandesHomeActivity;

import com.bumptech.glide.Glide;

import org.jivesoftware.smack.packet.Message;

public class ChatUI extends SandesHomeActivity implements
        AuthPromptHelper.AuthCallback, Animation.AnimationListener {


    public enum ChatType {
        GROUP,
        LIST,
        ONE_TO_ONE,
        BROADCAST
    }

    public ImageView recordButton, micButton;

    public ImageView contactPhoto, avatarImage;

    public LinearLayout contentLayout, attachmentContainer, callButtonContainer, closeShareLayout, avatarContainer;

    public Handler handler;

    public String contactJid;

    public Chronometer recordTimer;

    public RecyclerViewAdapter chatAdapter;


    public ChatType chatType;

    public GimContact contact;

    public SeekBar audioSeekBar;

    public List<ChatClass> messages, selectedMessages;

    public com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;

    public TextView contactMobileText, contactEmailText, contactNameText, pinText;

    public Boolean isMuted2 = false;

    public boolean isMuted = false, listMode, actionModeActive = false, hasPendingMedia = false, isGroup = false;

    public String audioFilePath = null;

    public MediaRecorder mediaRecorder;

    public MediaPlayer mediaPlayer;

    public int playbackPosition = 0;

    public boolean isActive = false;

    public View contactInfoPanel, downloadLayout;

    public String attachmentPath = null;

    public boolean isMedia = false;

    public int selectedCount = 0;


    /**
     * The first loop unselects each selected message and redraws its row; messages no longer in
     * the list are skipped, since indexOf gives -1 for them.
     */
    public final void clearSelection() {
        for (int i = 0; i < selectedMessages.size(); i++) {
            int position = messages.indexOf(selectedMessages.get(i));
            if (position >= 0) {
                messages.get(position).setSelected(false);
                chatAdapter.notifyItemChanged(position);
                selectedCount--;
                if (selectedCount <= 0) {
                    selectedCount = 0;
                }
            }

        }

        // The count is zeroed regardless of how many rows were found, so a stale selection can
        // never leave it above zero.
        selectedCount = 0;
        selectedMessages.clear();
        avatarContainer.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        actionModeActive = false;
        downloadLayout.setVisibility(View.GONE);
        isMuted2 = false;
        invalidateOptionsMenu();
        adjustMessageListMargin();

    }

    /**
     * A new player is created on every call; exceptions from setup are only logged, so the calls
     * after the try still run on that player.
     */
    public final void playAudio() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        avatarImage.setImageResource(R.drawable.ic_pause);
        audioSeekBar.setProgress(playbackPosition);
        // Playback resumes from playbackPosition, which the seek bar updates when the user drags
        // it, so a paused clip continues where it stopped.
        mediaPlayer.seekTo(playbackPosition);
        audioSeekBar.setMax(mediaPlayer.getDuration());
        updatePlaybackProgress();
        recordTimer.start();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                avatarImage.setImageResource(R.drawable.ic_play);
                // On completion the play icon returns and the timer stops, but the player itself
                // is not released here.
                isActive = false;
                recordTimer.stop();
            }
        });

        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; progress set by code arrives with fromUser
                // false and is ignored here.
                if (mediaPlayer != null && fromUser) {
                    mediaPlayer.seekTo(progress);
                    // The timer base is moved back by the current position so the chronometer
                    // shows elapsed playback time after a seek, e.g. a seek to 5000 ms shows 0:05.
                    recordTimer.setBase(SystemClock.elapsedRealtime() - mediaPlayer.getCurrentPosition());
                    playbackPosition = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public final void resetRecordingView() {
        LayoutTransitions.beginDelayedTransition(callButtonContainer);
        micButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        attachmentContainer.setVisibility(View.GONE);
    }

    public final void showClearChatDialog() {

        View checkboxView = View.inflate(this, R.layout.checkbox, null);
        CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.checkbox);
        checkBox.setText("Delete media in this chat");
        checkBox.setChecked(true);
        Button deleteButton = (Button) checkboxView.findViewById(R.id.delete_for_everyone);
        deleteButton.setVisibility(View.GONE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set title and message for alert dialog
        alertDialogBuilder.setTitle("Clear Conversation");
        alertDialogBuilder
                .setMessage(getString(R.string.confirm_clear_chat));
        alertDialogBuilder.setView(checkboxView);

        // set positive button
        getString(android.R.string.ok);
        alertDialogBuilder.setPositiveButton("CLEAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ChatUI.clearChat(ChatUI.this, checkBox.isChecked());
                dialogInterface.dismiss();
            }
        }
        );
        // set negative button
        getString(android.R.string.cancel);
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling also stops playback or recording and clears the message list held by
                // the screen.
                ChatUI.stopPlaybackOrRecording(ChatUI.this);
                ChatUI.getMessages(ChatUI.this).clear();
                dialogInterface.dismiss();

            }
        }
        );
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }


    public final void startRecording() {
        // Any earlier attachment is cleared until stopRecording sets the finished recording as the
        // new one.
        isMedia = false;
        attachmentPath = null;

        // Start the audio recording
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.UNPROCESSED);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        // The folder is created before the output path is set, because the recorder cannot create
        // missing directories.
        File AUDIO = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Media/GimsAudio");
        if (!AUDIO.exists()) {
            AUDIO.mkdirs();
        }

        // The file name is the current time in milliseconds, giving one new .aac file per
        // recording in the GimsAudio folder.
        audioFilePath = GIMApplication.getInstance().getExternalFilesDir("GIMS") + "/Media/GimsAudio/" + System.currentTimeMillis() + ".aac";
        mediaRecorder.setOutputFile(audioFilePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(705600);
        mediaRecorder.setAudioSamplingRate(44100);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }

        // Any playback is released and its position reset so the new recording starts from zero on
        // the timer and seek bar.
        playbackPosition = 0;
        audioSeekBar.setProgress(0);
        releasePlayer();
        recordTimer.setBase(SystemClock.elapsedRealtime());
        recordTimer.start();

    }



    public final long sendRecallMessage(ChatClass chatClass, String to) {
        try {
            final MessageWrapper wrapper = new MessageWrapper();
            wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            wrapper.setContentType(MessageWrapper.ContentType.RECALL_MESSAGE);
            wrapper.setMessage(" ");
            // The recall stanza id is the original id with an "R_" prefix, which ties the recall
            // to the message it withdraws.
            String stanzaId = "R_" + chatClass.getStanzaId();
            final String message = wrapper.getWrappedMessageToSend();
            Message stanzaMessage = new Message(to, message);
            stanzaMessage.setStanzaId(stanzaId);

            final ChatClass chatClassToAdd = new ChatClass();

            chatClassToAdd.setBroadcastYND("N");
            chatClassToAdd.setInsert_time(chatClass.getInsert_time());
            chatClassToAdd.setMessage(message);
            chatClassToAdd.setStanzaId(stanzaId);
            chatClassToAdd.setIsGroup(isGroup);
            chatClassToAdd.setList(listMode);
            chatClassToAdd.setMeReadYN("Y");
            chatClassToAdd.setSend(true);
            chatClassToAdd.setAuthorUserName(UserSession.getUsername());
            chatClassToAdd.setSent_ackYN("E");
            chatClassToAdd.setMedia(false);
            chatClassToAdd.setMessageType("RECALL_MESSAGE");
            // Group and list chats address the group, so the recipient is also stored as the group
            // JID and sent through sendGroupMessage.
            if (isGroup || listMode) {
                chatClassToAdd.setGroupJid(to);
            }
            chatClassToAdd.setChatWithUserName(to);
            MessageStore2 messageStore = new MessageStore2(getApplication());
            final long id = messageStore.insertMessage(chatClassToAdd);
            // The stanza is sent only after the recall row is stored with a positive id; otherwise
            // nothing goes out.
            if (id > 0) {
                chatClassToAdd.setId(id);
                if (!hasPendingMedia) {
                    if (chatType != ChatType.BROADCAST) {
                        // The list is updated after a 200 ms delay and not at all for broadcasts
                        // or while media is pending.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.updateChatClass(ChatUI.this, chatClassToAdd, true, true);
                            }
                        }, 200);
                    }
                }
                if (isGroup || listMode) {
                    GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(to, stanzaMessage);
                } else {
                    GIMXMPPConnection.getInstance(getApplicationContext()).sendMessage(stanzaMessage);
                }

            }
            // The recalled message is replaced locally even when the insert failed; any exception
            // makes the method return -1.
            replaceRecalledMessage(stanzaId);
            return id;
        } catch (Exception exception) {
            return -1;
        }
    }

    public final void showContactInfo() {
        contactInfoPanel.setVisibility(View.VISIBLE);

        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        // The photo URL is loaded with the current access token as a Bearer header, so the image
        // request is authenticated.
        builder.addHeader("Authorization", "Bearer " + UserSession.getAccessToken());

        GlideUrl glideUrl = new GlideUrl(contact.getPhoto(),
                builder.build());


        Glide.with(getApplicationContext())
                .load(glideUrl)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(80)))
                .into(contactPhoto);
        // Missing name, mobile or email hides its field instead of showing an empty one.
        if (contact.getName() != null) {
            contactNameText.setText(contact.getName());
        } else {
            contactNameText.setVisibility(View.GONE);
        }
        if (contact.getMobileNo() != null) {
            contactMobileText.setText(contact.getMobileNo());
        } else {
            contactMobileText.setVisibility(View.GONE);
        }
        if (contact.getEmail() != null) {
            contactEmailText.setText(contact.getEmail());
        } else {
            contactEmailText.setVisibility(View.GONE);
        }
        closeShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactInfoPanel.setVisibility(View.GONE);
                ChatUI.onContactInfoClosed(ChatUI.this);
            }
        });

    }

    public final void releasePlayer() {
        try {
            mediaPlayer.release();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        mediaPlayer = null;
        avatarImage.setImageResource(R.drawable.ic_play);
        recordTimer.stop();

    }

    public void deleteSelectedMessages(boolean deleteMedia) {
        MessageStore2 messageStore = new MessageStore2(getApplicationContext());
        try {
            messageStore.open();
            // Rows are deleted from the store before any file is touched; a failure on one file is
            // logged and the loop goes on to the next message.
            messageStore.deleteMessages(selectedMessages);
            File mediaFile;
            for (ChatClass chatClass : selectedMessages) {
                if (chatClass.isMedia() && deleteMedia) {
                    try {
                        mediaFile = new File(chatClass.getAttachmentPath());
                        if (mediaFile.exists()) {
                            // A file is deleted only when the store reports no other message using
                            // the same attachment path.
                            if (!messageStore.isAttachmentShared(chatClass.getStanzaId(), chatClass.getAttachmentPath())) {
                                mediaFile.delete();
                                AppLogger.log("DELETED FILE " + mediaFile.getName(), null);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }
                }
                int clearPos = messages.indexOf(chatClass);
                // Rows are removed one at a time, so each position is looked up again after the
                // earlier removals have shifted the list.
                messages.remove(clearPos);
                chatAdapter.notifyItemRemoved(clearPos);


            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            // The store is closed in finally so it is released even when deletion fails partway.
            messageStore.close();
        }


    }

    public final void stopRecording() {
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        mediaRecorder = null;
        recordTimer.stop();
        recordTimer.setBase(SystemClock.elapsedRealtime());
        Toast.makeText(this, "Recording saved successfully.", Toast.LENGTH_SHORT).show();
        // The recording becomes the pending attachment only after the recorder is stopped; errors
        // from stop are logged and the path is still used.
        isMedia = true;
        attachmentPath = audioFilePath;
    }

    public final void launchShare(Define.SHARETYPE shareType) {

        // Any message selection is cleared and the previous attachment dropped before a new share
        // starts.
        clearSelection();
        attachmentPath = null;
        if (shareType.equals(Define.SHARETYPE.CAM)) {

            // Camera captures need camera permission in addition to storage permission; without
            // either the share stops after showing the denial.
            if (!super.hasCameraPermission()) {

                super.showCameraPermissionDenied();
                return;
            }

        }

        if (!super.hasStoragePermission()) {
            super.showStoragePermissionDenied();
            return;
        }

        try {
            if (bottomSheet != null) {
                bottomSheet.hide();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        if (shareType == Define.SHARETYPE.CAM) {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "Files");
            file.mkdirs();
            // The camera writes its photo to a fixed temp.jpg in the Files folder, so each capture
            // overwrites the last.
            file = new File(file, "temp.jpg");
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, 0);
        } else if (shareType == Define.SHARETYPE.DOC) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String[] mimeTypes = Define.SUPPORTED_MIME_TYPES;
                intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
                // With no supported MIME types, no picker is opened.
                if (mimeTypes.length <= 0) {
                    return;
                }
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            } else {
                String[] mimeTypes = Define.SUPPORTED_MIME_TYPES;
                StringBuilder mimeTypesStr = new StringBuilder();
                for (String mimeType : mimeTypes) {
                    mimeTypesStr.append(mimeType).append("|");
                }
                // Older versions get the types joined with "|", with the trailing separator
                // removed, e.g. "a|b|" becomes "a|b".
                intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
            }
            startActivityForResult(intent, 123);

        } else if (shareType == Define.SHARETYPE.IMAGE) {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/* video/* audio/*").addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, 123);
        } else if (shareType == Define.SHARETYPE.CONTACT) {
            Intent shareIntent = new Intent(getApplicationContext(), SelectContactShare.class);
            shareIntent.putExtra("EXTRA_CONTACT_JID", contactJid);
            startActivityForResult(shareIntent, 6600);

        }

    }

    public final void toggleMute(boolean hasHistoryToDelete) {
        // The request is sent with the opposite of the current state, and the local flag is
        // flipped after it.
        ContactLoader.sendChatMessage(getApplicationContext(), contactJid, !isMuted, hasHistoryToDelete);
        isMuted = !isMuted;
    }

    public final boolean hasMediaSelected() {
        for (ChatClass chatClass : selectedMessages) {
            if (chatClass.isMedia()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The menu is refreshed and the pin label set after the flag is computed.
     */
    public final void updateSelectionActions() {
        // the flag is set only when exactly one non-text message is selected
        if (selectedMessages.size() == 1) {
            for (ChatClass selectedChat : selectedMessages) {
                String messageType = selectedChat.getMessageType();
                if (messageType.equalsIgnoreCase("TEXT_RECEIVED")
                        || messageType.equalsIgnoreCase("TEXT_SENT")) {
                    isMuted2 = false;
                    break;
                }
                isMuted2 = true;
            }
        } else {
            isMuted2 = false;
        }

        invalidateOptionsMenu();
        for (ChatClass chatClass1 : selectedMessages) {
            int postion = messages.indexOf(chatClass1);
            if (postion > -1) {
                ChatClass chatClass2 = messages.get(postion);
                // A star value that is null or "N" shows "Pin", anything else "Unpin"; with
                // several selected, the last one found decides the label.
                if (chatClass2.getStarYN() != null && !chatClass2.getStarYN().equals("N")) {
                    pinText.setText("Unpin");
                } else {
                    pinText.setText("Pin");
                }
            }
        }

    }
}
