package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Photo;
import in.nic.gimkerala.Gim.Components.richlinkpreview.RichLinkView;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.tagbutton.MultiSelectToggleGroup;
import in.nic.gimkerala.webrtc.CallActivitySfu;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import app.core.AuthPromptHelper;
import app.core.MessageContentParser;
import com.google.gson.Gson;
import app.core.TransitionHelper;
import app.core.SandesHomeActivity;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.PreferenceStore2;
import app.core.ChatStore;

/**
 * Chat screen logic for one-to-one, group, list and broadcast chats: message composing,
 * formatting, list upserts, recorder controls and call launch. It also listens to the fade
 * animations loaded in loadFadeAnimations.
 */
public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    /**
     * Shared by every instance because it is static. It is reset to 0 whenever upsertMessage
     * scrolls to the bottom.
     */
    public static int unreadCount = 0;

    public String contactJid;
    public GimContact contact2;
    public ImageView callIcon;
    public TextView bottomText;

    public List<ChatClass> messages;
    public View divider;
    public boolean isGroup = false;
    public Animation fadeOutAnimation;
    public String attachmentPath = null;
    public boolean isMedia = false;
    public CardView previewCard;
    public RecyclerView messageList;
    public LinearLayout attachmentContainer, callButtonContainer;
    public ImageView recordButton, micButton, avatarImage;
    public Chronometer recordTimer;
    public SeekBar audioSeekBar;
    public Animation fadeAnimation;

    public boolean isBold = false, isItalic = false, colorText = false, isExpandedMode = false;
    public String fontColor = "#000000";
    public String defaultMediaDescription = "";
    public MultiSelectToggleGroup tagGroup;
    public ChatType chatType;
    public enum ChatType {GROUP, LIST,  ONE_TO_ONE,BROADCAST}
    public boolean listMode;
    public ImageView attachmentIcon;
    public RichLinkView richLinkView;
    public View callView;
    public LinearLayout headerLayout, bottomLayout;

    public final void initRichLinkPreview() {
        richLinkView = findViewById(R.id.richLinkView);divider = findViewById(R.id.layoutRichLinkView);
        findViewById(R.id.cancel_link_preview).setOnClickListener(view -> hideLinkPreview());
    }

    /**
     * Packs the contact as a vCard 3.0 string, then Base64 encodes it with no line breaks and
     * appends ".vcf". The result becomes attachmentPath, so sendMessage treats it as a media
     * attachment. isMedia is set before building, so it stays true even if building fails.
     */
    public final void buildContactVCard(GimContact userContact) {
        try {
            isMedia = true;
            VCard selectedContactVcard = new VCard();
            selectedContactVcard.setFormattedName(userContact.getName());selectedContactVcard.addTelephoneNumber(userContact.getMobileNo(), TelephoneType.CELL);selectedContactVcard.addEmail(userContact.getEmail(), EmailType.WORK);selectedContactVcard.addPhoto(new Photo(userContact.getPhoto(), ImageType.JPEG));
            attachmentPath = Base64.encodeToString(Ezvcard.write(selectedContactVcard).version(VCardVersion.V3_0).go().getBytes(), Base64.NO_WRAP) +".vcf";
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Inserts a message or replaces the one equal to it. With isAtLast it goes at the end,
     * otherwise at position 0, which suits loading older history. The list change runs later on
     * the UI thread, so the outer locks only guard the posting and not the mutation itself.
     */
    public final synchronized void upsertMessage(final ChatClass message, final boolean isAtLast, final boolean scrollToBottom) {
        synchronized (messages) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (isAtLast) {
                        // indexOf relies on ChatClass equality. A message already present is
                        // replaced in place and only that row is refreshed, so sending the same
                        // stanza twice never adds a duplicate row.
                        int existingMessageIndex = ChatUI.getPendingMessages(ChatUI.this).indexOf(message);
                        if (existingMessageIndex == -1) {
                            ChatUI.getPendingMessages(ChatUI.this).add(ChatUI.getPendingMessages(ChatUI.this).size(), message);
                            ChatUI.getChatAdapter(ChatUI.this).notifyDataSetChanged();
                        } else {
                            ChatUI.getPendingMessages(ChatUI.this).set(existingMessageIndex, message);
                            ChatUI.getChatAdapter(ChatUI.this).catch__2(existingMessageIndex);
                        }
                    } else {
                        int existingMessageIndex = ChatUI.getPendingMessages(ChatUI.this).indexOf(message);
                        if (existingMessageIndex == -1) {
                            ChatUI.getPendingMessages(ChatUI.this).add(0, message);
                            ChatUI.getChatAdapter(ChatUI.this).class__2(0);
                        } else {
                            ChatUI.getPendingMessages(ChatUI.this).set(existingMessageIndex, message);
                            ChatUI.getChatAdapter(ChatUI.this).catch__2(existingMessageIndex);
                        }
                    }
                    // && binds tighter than ||, so scrollToBottom alone always forces the jump.
                    // Without it, the jump needs both nearness to the end and the status prefix.
                    if (ChatUI.this.isScrolledNearEnd() && ChatUI.getStatus(ChatUI.this).startsWith("cbot-nic.in") || scrollToBottom) {
                        ChatUI.this.previewCard.setVisibility(View.GONE);unreadCount = 0;
                        // Scrolls to the last adapter position. On an empty adapter this is -1.
                        messageList.rsUCqoMF9i(messageList.getAdapter().getItemCount()-1);
                    }
                }
            });
        }
    }

    public final void initRecorderViews() {
        // The timer base is set to now, so the chronometer starts from zero.
        callButtonContainer = findViewById(R.id.linearLayoutRecorder);recordTimer = findViewById(R.id.chronometerTimer);recordTimer.setBase(SystemClock.elapsedRealtime());recordButton = findViewById(R.id.imageViewRecord);micButton = findViewById(R.id.imageViewStop);avatarImage = findViewById(R.id.imageViewPlay);attachmentContainer = findViewById(R.id.linearLayoutPlay);audioSeekBar = findViewById(R.id.seekBar);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChatUI.resetElapsed(ChatUI.this);ChatUI.triggerClose(ChatUI.this);
            }
        });
        micButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatUI.triggerScroll(ChatUI.this);ChatUI.triggerBind(ChatUI.this);
            }
        });
        avatarImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the active flag. A null current chat id always takes the first branch,
                // setting it inactive.
                if (ChatUI.isActive(ChatUI.this) || ChatUI.getCurrentChatId(ChatUI.this) == null) {
                    ChatUI.setActive(ChatUI.this, false);ChatUI.triggerUpdate(ChatUI.this);
                } else {
                    ChatUI.setActive(ChatUI.this, true);ChatUI.triggerLoad(ChatUI.this);
                }
            }
        });
    }

    /**
     * Only group chats are marked read here, keyed by the lowercased JID. notifyDataChanged runs
     * in finally, so listeners are told even when opening or marking fails.
     */
    public final void saveChatSession() {
        try {
            if (isGroup) {
                ChatStore dbHelper = new ChatStore(getApplicationContext());
                try {
                    dbHelper.openDatabase();
                    dbHelper.markChatRead(contactJid.toLowerCase());
                } catch (Exception e){
                    AppLogger.log(e.getMessage(), e);
                } finally {
                    dbHelper.notifyDataChanged();
                }
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    public void loadFadeAnimations() {
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);fadeOutAnimation.setAnimationListener(this);
        fadeAnimation =AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in); fadeAnimation.setAnimationListener(this);
    }

    /**
     * Returns the inserted row id, or -1 when the trimmed text is empty and no media is pending.
     * Media may be sent with empty text.
     */
    public final long sendMessage(String message, final String toJID) {
        MessageWrapper wrapper;String wrappedMessageText, messageWithFormat;
        message = message.trim();
        if (message.trim().isEmpty() && !isMedia) {
            return -1;
        }
        messageWithFormat = message;
        // The wrapping order is fixed: bold is innermost, then italic, then underline, with font
        // colour outermost. For example, bold plus italic on "hi" gives
        // "<i><strong>hi</strong></i>".
        if (isBold) {messageWithFormat = "<strong>" + messageWithFormat + "</strong>";}
        if (isItalic) {messageWithFormat = "<i>" + messageWithFormat + "</i>";}
        if (isExpandedMode) { messageWithFormat = "<u>" + messageWithFormat  + "</u>";}
        if (colorText) {messageWithFormat = "<font color='" + fontColor + "'>" + messageWithFormat  + "</font>";}
        wrapper = new MessageWrapper();
        if (tagGroup != null) {
            String tags = "";
            // Checked toggle tags are joined with commas and the trailing comma is dropped. Tags
            // "a" and "b" give "a,b". No checked ids gives "".
            for(int id : tagGroup.getCheckedIds()) { tags = tags + tagGroup.findViewById(id).getTag().toString()  + ",";}
            if (!tags.isEmpty()) { tags = tags.substring(0, tags.length() - 1);}
            wrapper.setTags(tags);
        }
        wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        if (isMedia) {
            wrapper.setContentType(MessageWrapper.ContentType.MEDIA);
            wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            wrapper.setLocalFile(attachmentPath);
            // For media, the formatted text becomes the description and the message body becomes
            // the attachment path.
            wrapper.setMediaDescription(messageWithFormat);
            messageWithFormat = attachmentPath;
            wrapper.setMessage(messageWithFormat);
            // List chats carry author, designation, office, email and JID, with priority "N", for
            // both media and text. chatType must be set before sending, or equals throws.
            if (chatType.equals(ChatType.LIST)) {
                wrapper.setListAuthor(UserSession.getAuthorName());
                wrapper.setListAuthorDesignation(UserSession.getDesignation());
                wrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                wrapper.setListAuthorEmail(UserSession.getEmail());
                wrapper.setListAuthorJid(UserSession.getUserJid());
                wrapper.setListMessagePriority("N");
                wrapper.setListMessage(true);
            }
        } else {
            wrapper.setContentType(MessageWrapper.ContentType.TEXT);
            wrapper.setMessage(messageWithFormat);
            if (chatType.equals(ChatType.LIST)) {
                wrapper.setListAuthor(UserSession.getAuthorName());
                wrapper.setListAuthorDesignation(UserSession.getDesignation());
                wrapper.setListAuthorEmail(UserSession.getEmail());
                wrapper.setListAuthorJid(UserSession.getUserJid());
                wrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                wrapper.setListMessagePriority("N");
                wrapper.setListMessage(true);
            }
        }
        // The "B" prefix plus a random UUID gives each outgoing message a unique stanza id.
        // upsertMessage can later match on that id when a delivery update arrives.
        String stanzaId = "B" + UUID.randomUUID().toString();
        wrappedMessageText = wrapper.getWrappedMessageToSend();
        ChatClass chatMessage = new ChatClass();
        chatMessage.setBroadcastYND("D");chatMessage.setMessage(wrappedMessageText);chatMessage.setStanzaId(stanzaId);chatMessage.setIsGroup(isGroup);chatMessage.setList(listMode);chatMessage.setMeReadYN("Y");chatMessage.setSend(true);chatMessage.setAuthorUserName(UserSession.getUserJid());chatMessage.setMessageTags(wrapper.getTags());chatMessage.setChatWithUserName(toJID);
        chatMessage.setSend(true);chatMessage.setSentStatus(ChatClass.SentStatus.SENT);chatMessage.setSent_ackYN("Y");
        if (isMedia) {
            chatMessage.setFileYN("U");chatMessage.setMedia(true);chatMessage.setAttachmentPath(attachmentPath);chatMessage.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString());
            chatMessage.setMessageType(MessageType.fromFileType(MessageContentParser.getFileType(attachmentPath, true)));
            // This change happens after getWrappedMessageToSend has already built the text, so it
            // does not alter the stored message body.
            if (chatMessage.getMessageType().startsWith("GIMOJI")) {
                wrapper.setMediaDescription(defaultMediaDescription);
            }
        } else {
            chatMessage.setMedia(false);chatMessage.setMessageType("TEXT_SENT");
        }
        ChatStore dbHelper = new ChatStore(getApplication());
        chatMessage.setDatetime(new Date());chatMessage.setInsert_time(System.currentTimeMillis());
        chatMessage.setSent_ackYN("Y");
        // The message is stored first, then shown at the end with a forced scroll to the bottom.
        long row_id = dbHelper.insertMessage(chatMessage);
        upsertMessage(chatMessage, true, true);
        return row_id;
    }

    @Override public boolean onPrepareActionMode(AuthPromptHelper mode, Menu menu) { return false; }

    public final void showRecordButton() {
        TransitionHelper.beginDelayedTransition(callButtonContainer);recordButton.setVisibility(View.VISIBLE);micButton.setVisibility(View.GONE);attachmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when contactJid is null or empty. Contact details are attached only when
     * contact2 is known. This activity finishes after the call screen starts.
     */
    public final void startVideoCall(String trigger) {
        AppLogger.log("__SFU__TT: type: Video, ChatUI " + trigger, null);
        if (contactJid != null && !contactJid.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), CallActivitySfu.class);
            intent.putExtra("b_call_initiator", true);intent.putExtra("b_call_type_video", true);intent.putExtra("b_from", contactJid);
            if (contact2 != null) {
                Map<String, Object> formDataDetails = new HashMap<>();formDataDetails.put("name", contact2.getName());formDataDetails.put("designation", contact2.getDesignation());formDataDetails.put("photo", contact2.getPhoto());intent.putExtra("b_call_attributes", new Gson().toJson(formDataDetails));intent.putExtra("b_call_type_group", false);
            }
            startActivity(intent);
            finish();
        }
    }

    public final void initStagingViews() {
        callIcon = findViewById(R.id.img_staging_image);bottomText = findViewById(R.id.txt_staging_name);callView = findViewById(R.id.view_staging);attachmentIcon = findViewById(R.id.img_staging_icon);
    }

    /**
     * Same as startVideoCall except the call is audio and the attributes also include "uname".
     * Without contact2 no attributes are sent.
     */
    public final void startAudioCall(String trigger) {
        AppLogger.log("__SFU__TT: Type: Audio, ChatUI " + trigger, null);
        if (contactJid != null && !contactJid.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), CallActivitySfu.class);
            intent.putExtra("b_call_initiator", true);intent.putExtra("b_call_type_video", false);intent.putExtra("b_from", contactJid);
            Map<String, Object> formDataDetails = new HashMap<>();
            if (contact2 != null) {
                formDataDetails.put("name", contact2.getName());formDataDetails.put("designation", contact2.getDesignation());formDataDetails.put("photo", contact2.getPhoto());formDataDetails.put("uname", contact2.getUserName());
                intent.putExtra("b_call_attributes", new Gson().toJson(formDataDetails));intent.putExtra("b_call_type_group", false);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Animates the background colour from white to light blue to transparent over 700 ms, blending
     * through ARGB. With two reverse repeats it runs three passes, ending back at transparent.
     */
    public final void flashBackground(View v) {
        ObjectAnimator colorFade = ObjectAnimator.ofInt(v, "backgroundColor", Color.WHITE, Color.parseColor("#bbdefb"), Color.TRANSPARENT);
        colorFade.setDuration(700);colorFade.setEvaluator(new ArgbEvaluator());colorFade.setRepeatMode(ValueAnimator.REVERSE);colorFade.setRepeatCount(2);colorFade.start();
    }

}
