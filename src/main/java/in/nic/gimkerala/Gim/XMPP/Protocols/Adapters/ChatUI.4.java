package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.URLMetaData;
import in.nic.gimkerala.tagbutton.MultiSelectToggleGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import app.core.AuthPromptHelper;
import org.jxmpp.stringprep.XmppStringprepException;
import app.core.UploadTask;
import app.core.MessageTypeHelper;
import app.core.CryptoUtils;
import com.google.gson.Gson;
import org.jxmpp.jid.impl.JidCreate;
import app.core.FileInfoBuilder;
import app.core.SandesHomeActivity;
import app.core.PreferenceStore;
import app.core.UserSession;
import app.core.FmtKeyManager;
import app.core.AppLogger;
import app.core.ThumbnailEncoder;
import app.core.FmtTwoExtension;
import app.core.PreferenceStore2;
import app.core.MessageStore2;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Chat screen that composes outgoing messages from the current compose state (format toggles,
 * tags, reply selection, attachment) and hands them to storage and the XMPP connection.
 */
public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    public View downloadLayout;
    public RecyclerView messageList;
    public RecyclerViewAdapter chatAdapter;
    public Handler handler;
    public List<ChatClass> selectedMessages;
    public LinearLayout editLayout;
    public LinearLayout bottomLayout2;
    public boolean isSending = false;
    public boolean hasPendingMedia = false;
    public boolean isGroup = false;
    public String attachmentPath = null;
    public URLMetaData linkMetaData = null;
    public boolean isMedia = false;
    public MultiSelectToggleGroup tagGroup;
    public boolean isBold = false, isItalic = false, colorText = false;
    public boolean isExpandedMode = false;
    public String fontColor = "#000000";
    public String defaultMediaDescription = "";
    public boolean listMode;

    public enum ChatType {
        GROUP, LIST, ONE_TO_ONE, BROADCAST
    }

    public ChatType chatType;

    /**
     * Builds, stores and sends one message. Empty text is dropped unless an attachment is pending.
     * uid is the peer, group or list JID; broadcastRefId is stored only when chatType is
     * BROADCAST.
     */
    public final void sendMessage(String message, String uid, long broadcastRefId) {
        String textMessage = message.trim();
        // Sends when there is text or media; whitespace-only text with no media does nothing, not
        // even hideLinkPreview.
        if (!(textMessage.trim().isEmpty() && !isMedia)) {
            // Formatting wraps from the inside out, so with bold, italic and colour all on the
            // result is font > i > strong > text.
            if (isBold) {
                textMessage = "<strong>" + textMessage + "</strong>";
            }
            if (isItalic) {
                textMessage = "<i>" + textMessage + "</i>";
            }
            // Expanded mode adds underline tags around whatever formatting is already applied.
            if (isExpandedMode) {
                textMessage = "<u>" + textMessage + "</u>";
            }
            if (colorText) {
                textMessage = "<font color='" + fontColor + "'>" + textMessage + "</font>";
            }
            String type;
            String wrappedMessageToSend = "";
            MessageWrapper messageWrapper = new MessageWrapper();
            if (tagGroup != null) {
                String messageTags = "";
                // Joins the checked tag view tags with commas, e.g. tags "a" and "b" give "a,b"
                // after the trailing comma is cut.
                for (int id : tagGroup.getCheckedIds()) {
                    View tagView = tagGroup.findViewById(id);
                    String tag = tagView.getTag().toString();
                    messageTags += tag + ",";
                }
                if (!messageTags.isEmpty()) {
                    messageTags = messageTags.substring(0, (messageTags.length() - 1));
                }
                // With no checked tags the wrapper keeps no tags at all rather than an empty
                // string.
                if (!messageTags.isEmpty()) {
                    messageWrapper.setTags(messageTags);
                }
            }

            if (linkMetaData != null) {
                String linkM = new Gson().toJson(linkMetaData);
                // Link preview metadata travels as single-line Base64 JSON so it can sit inside
                // the wrapped message text.
                messageWrapper.setLinkMetadata(Base64.encodeToString(linkM.getBytes(), Base64.NO_WRAP));
            }

            messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            if (isMedia) {
                String mediaAttachment;
                messageWrapper.setContentType(MessageWrapper.ContentType.MEDIA);
                messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                messageWrapper.setLocalFile(attachmentPath);
                // For media the typed text becomes the caption and the message body becomes the
                // local file path.
                messageWrapper.setMediaDescription(textMessage);
                mediaAttachment = attachmentPath;

                /*
                 * Fill thumbnails for preview to show in screen.
                 */
                type = MessageType.fromFileType(MessageTypeHelper.getFileType(attachmentPath, true));
                // Thumbnails are best effort; any failure is logged and the message still goes out
                // without thumbnail or file info.
                if (type.startsWith("IMAGE_SENT")) {

                    try {
                        Bitmap ThumbImage =
                                ThumbnailUtils.extractThumbnail(BitmapFactory
                                                .decodeFile(attachmentPath), 32, 32);
                        messageWrapper.setThumbNail(ThumbnailEncoder.encodeThumbnail(ThumbImage));
                        messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(attachmentPath).length()));
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                } else if (type.startsWith("VIDEO_SENT")) {
                    try {
                        Bitmap ThumbVideo =
                                ThumbnailUtils.createVideoThumbnail(attachmentPath,
                                        MediaStore.Images.Thumbnails.MINI_KIND);
                        // Video frames are cut down to 40x40, images to 32x32, to keep the
                        // embedded thumbnail small.
                        ThumbVideo = ThumbnailUtils.extractThumbnail(ThumbVideo, 40, 40);
                        messageWrapper.setThumbNail(ThumbnailEncoder.encodeThumbnail(ThumbVideo));
                        messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(attachmentPath).length()));
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                } else if (type.startsWith("PDF_SENT")) {

                    try {
                        messageWrapper.setThumbNail(ThumbnailEncoder.pdfThumbnail(new File(attachmentPath)));
                        messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(attachmentPath).length()));
                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                }
                messageWrapper.setMessage(mediaAttachment);
                // List messages carry the sender's identity and office inside the wrapper, both
                // for media and for text.
                if (chatType.equals(ChatType.LIST)) {
                    messageWrapper.setListAuthor(UserSession.getName());
                    messageWrapper.setListAuthorDesignation(UserSession.getDesignation());
                    messageWrapper.setListAuthorEmail(UserSession.getEmail());
                    messageWrapper.setListAuthorJid(UserSession.getJid());
                    messageWrapper.setListMessagePriority("N");
                    messageWrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                    messageWrapper.setListMessage(true);
                }
            } else {
                messageWrapper.setContentType(MessageWrapper.ContentType.TEXT);
                messageWrapper.setMessage(textMessage);
                if (chatType.equals(ChatType.LIST)) {
                    messageWrapper.setListAuthor(UserSession.getName());
                    messageWrapper.setListAuthorDesignation(UserSession.getDesignation());
                    messageWrapper.setListAuthorEmail(UserSession.getEmail());
                    messageWrapper.setListAuthorJid(UserSession.getJid());
                    messageWrapper.setListMessagePriority("N");
                    messageWrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                    messageWrapper.setListMessage(true);
                }
            }

            /*
             * Check is there any message to reply
             */
            String listAuthorJID = "";
            // A reply is built only when exactly one message is selected; any other selection
            // count sends a plain message.
            if (isSending || hasPendingMedia) {
                if (selectedMessages.size() == 1) {
                    MessageWrapper m = new MessageWrapper(selectedMessages.get(0).getMessage());
                    messageWrapper.setResponseType(MessageWrapper.WrapperType.REPLY);
                    messageWrapper.setOriginalMessage(m.getMessage());
                    if (selectedMessages.get(0).getMessageType().startsWith("IMAGE")) {
                        messageWrapper.setOriginalMessageMetaData(ThumbnailEncoder.encodeImage(
                                new ThumbnailEncoder(getApplicationContext()).loadScaled(selectedMessages.get(0).getAttachmentPath(), 50, 50)));
                    } else if (selectedMessages.get(0).getMessageType().startsWith("GIMOJI")) {
                        messageWrapper.setOriginalMessageMetaData(messageWrapper.getOriginalMessage());
                        messageWrapper.setOriginalMessage(m.getMessage());
                    }

                    // Media replies quote a short label instead of the raw body: a contact name
                    // for VCF, otherwise the part after the last slash.
                    if (selectedMessages.get(0).isMedia() && !selectedMessages.get(0).getMessageType().startsWith("GIMOJI")) {
                        if (selectedMessages.get(0).getMessageType().startsWith("VCF_")) {
                            try {
                                // The quoted VCF body is Base64 of the card with a ".vcf" suffix;
                                // flag 2 is NO_WRAP. Any parse failure falls back to a plain
                                // "Contact" label.
                                byte[] vcfBytes = Base64.decode(messageWrapper.getOriginalMessage().replaceAll(".vcf", ""), 2);
                                VCard vCard = Ezvcard.parse(new String(vcfBytes)).first();
                                if (vCard != null) {
                                    messageWrapper.setOriginalMessage("Contact - " + vCard.getFormattedName().getValue());
                                }
                            } catch (Exception e) {
                                messageWrapper.setOriginalMessage("Contact  ");
                            }
                        } else {
                            try {
                                messageWrapper.setOriginalMessage(m.getMessage().substring(m.getMessage().lastIndexOf('/') + 1));
                            } catch (Exception e) {
                                messageWrapper.setOriginalMessage(m.getMessage());
                            }
                        }
                    }

                    String jid = selectedMessages.get(0).getAuthorJid().split("@")[0];
                    // Messages authored by the list bot quote the real list author from the
                    // wrapper, and the reply target becomes that author's JID.
                    if (jid.contains("lbot-nic.in")) {
                        messageWrapper.setOriginalMessageAuthor(m.getListAuthor() + " ," + m.getListAuthorDesignation());
                        listAuthorJID = m.getListAuthorJid();
                    } else {
                        listAuthorJID = selectedMessages.get(0).getAuthorJid();
                        messageWrapper.setOriginalMessageAuthor(selectedMessages.get(0).getAuthorJid());
                        messageWrapper.setAuthorName(chatAdapter.resolveName(selectedMessages.get(0).getAuthorJid()));
                        messageWrapper.setAuthorDesignamtion(chatAdapter.resolveDesignation(selectedMessages.get(0).getAuthorJid()));
                    }
                    messageWrapper.setOriginalMessageTime(selectedMessages.get(0).getDatetime().getTime());
                    messageWrapper.setOriginalMessageId(selectedMessages.get(0).getStanzaId());
                    messageWrapper.setOriginalMessageContentType(m.getContentType());
                } else {
                    listAuthorJID = "";
                }

                downloadLayout.setVisibility(View.GONE);
            }

            /*
             * Prepare Chat Object to insert in data base..
             */
            ChatClass chatClass = new ChatClass();

            // Only text messages get the signing fields and a tid; media messages leave tid unset.
            if (!isMedia) {
                FmtKeyManager fmtKeyManager = new FmtKeyManager(messageWrapper.getMessage() + messageWrapper.getMediaDescription());
                messageWrapper.setFmt_hmac_key(fmtKeyManager.getKey());
                messageWrapper.setFmt_tsig(fmtKeyManager.getSignature());
                messageWrapper.setFmt_org_pub(PreferenceStore.getValue(GIMApplication.getAppContext(), "ORG_PUB_KEY"));
                messageWrapper.setFmt_org_pub_sig(PreferenceStore.getValue(GIMApplication.getAppContext(), "ORG_PUB_KEY_SIG"));
                messageWrapper.setFmt_depth("0");
                String tid = fmtKeyManager.getHmac();
                chatClass.setTid(tid);
            }


            String stanzaPrefix = listMode ? "L" : "P";
            // Stanza id prefix marks the chat kind: G for group, L for list, P otherwise, followed
            // by a random UUID.
            String stanzaID = (isGroup ? "G" : stanzaPrefix) + UUID.randomUUID();
            wrappedMessageToSend = messageWrapper.getWrappedMessageToSend();
            Message xmppMessage;
            try {
                if (listMode) {
                    // In list mode the message is addressed to the default bot, and the real
                    // recipient uid is packed into the list wrapper.
                    xmppMessage = new Message(PreferenceStore2.getString("GIM_DEFAULT_BOT", CryptoUtils.decode(String.format(link.linkTo('T'))), getApplicationContext()), messageWrapper.getWrappedListMessageToSend(wrappedMessageToSend, uid));
                } else {
                    xmppMessage = new Message(uid, wrappedMessageToSend);
                }
            } catch (XmppStringprepException e) {
                xmppMessage = null;
                AppLogger.error(e.getMessage(), e);
            }
            // If the message cannot be built, nothing is stored or sent.
            if (xmppMessage == null) return;

            if (chatType == ChatType.BROADCAST) {
                chatClass.setBroadcastYND("Y");
                chatClass.setBroadcastRefId(broadcastRefId);
            } else {
                chatClass.setBroadcastYND("N");
            }
            // List messages go through the bot and do not request delivery receipts.
            if (!listMode) {
                String delReceiptId = DeliveryReceiptRequest.addTo(xmppMessage);
                chatClass.setDeliveryReceiptId(delReceiptId);
            }

            xmppMessage.setStanzaId(stanzaID);
            chatClass.setMessage(wrappedMessageToSend);

            chatClass.setStanzaId(stanzaID);
            chatClass.setIsGroup(isGroup);
            chatClass.setList(listMode);
            chatClass.setMeReadYN("Y");
            chatClass.setSend(true);
            chatClass.setAuthorUserName(UserSession.getJid());
            chatClass.setMessageTags(messageWrapper.getTags());
            // Stored as sent with ack state "E" and marked read by us.
            chatClass.setSent_ackYN("E");
            if (isMedia) {
                chatClass.setFileYN("U");
                chatClass.setMedia(true);
                chatClass.setAttachmentPath(attachmentPath);
                chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString());
                String fileType = MessageType.fromFileType(MessageTypeHelper.getFileType(attachmentPath, true));
                chatClass.setMessageType(fileType);
                if (chatClass.getMessageType().startsWith("GIMOJI")) {
                    messageWrapper.setMediaDescription(defaultMediaDescription);
                }
            } else {
                chatClass.setMedia(false);
                chatClass.setMessageType("TEXT_SENT");
            }

            chatClass.setInsert_time(System.currentTimeMillis());
            if (isGroup || listMode) {
                chatClass.setGroupJid(uid);
            }
            chatClass.setChatWithUserName(uid);

            // A private reply is stored as a one-to-one chat with the original author
            if ((isGroup || listMode) && hasPendingMedia) {
                chatClass.setChatWithUserName(listAuthorJID);
                chatClass.setIsGroup(false);
                chatClass.setList(false);

            }

            if (!isMedia) {
                // The FMT extension carries the tid, which exists only for text messages.
                xmppMessage.addExtension(new FmtTwoExtension(chatClass.getTid(), ""));
            }

            MessageStore2 messageStore2 = new MessageStore2(getApplication());
            // The row is inserted before sending, so the chat shows the message even when sending
            // fails or is deferred.
            long rowId = messageStore2.insertChat(chatClass);
            boolean isFanOut = false;
            String listMsgId = "";
            MessageWrapper listReplyWrapper = null;
            // Replying in a group to a list-bot message also sends a separate list reply straight
            // to the list author, stored under its own "LR_" stanza id.
            if (isGroup && isSending && !hasPendingMedia && selectedMessages.size() > 0 && selectedMessages.get(0).getAuthorJid() != null && selectedMessages.get(0).getAuthorJid().split("@")[0].contains("lbot-nic.in")) {
                isFanOut = true;

                listMsgId = "LR_" + UUID.randomUUID();
                try {
                    ChatClass fanChat = (ChatClass) chatClass.clone();
                    MessageWrapper orgMessage = new MessageWrapper(selectedMessages.get(0).getMessage());
                    listReplyWrapper = (MessageWrapper) messageWrapper.clone();
                    listReplyWrapper.setListAuthorJid(uid);
                    listReplyWrapper.setListAuthor(UserSession.getName());
                    listReplyWrapper.setListAuthorDesignation(UserSession.getDesignation());
                    listReplyWrapper.setListOffice(PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext()));
                    listReplyWrapper.setListReply(true);
                    fanChat.setMessage(listReplyWrapper.getWrappedMessageToSend());
                    fanChat.setStanzaId(listMsgId);
                    fanChat.setIsGroup(false);
                    fanChat.setList(false);
                    fanChat.setChatWithUserName(orgMessage.getListAuthorJid());

                    // The fan-out copy is stored only when the quoted message names a list author.
                    if (orgMessage.getListAuthorJid() != null && !orgMessage.getListAuthorJid().isEmpty()) {
                        messageStore2.insertChat(fanChat);
                    }
                } catch (CloneNotSupportedException e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }

            // A failed insert gives rowId 0 or less, and then nothing is sent.
            if (rowId > 0) {
                chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOADING.toString());
                chatClass.setId(rowId);
                // Without network the row is only marked failed; no send is attempted.
                if (!MessageTypeHelper.isNetworkAvailable(getApplicationContext())) {
                    SKToast.showAt(getApplicationContext(), "Please check internet connectivity", SKToast.POSITION.BOTTOM);
                    chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
                    // UI refresh is posted 200 ms later; private replies and broadcasts skip it.
                    if (!hasPendingMedia && chatType != ChatType.BROADCAST) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.updateChatClass(ChatUI.this, chatClass, true, true);
                            }
                        }, 200);
                    }
                } else {
                    if (!hasPendingMedia && chatType != ChatType.BROADCAST) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChatUI.updateChatClass(ChatUI.this, chatClass, true, true);
                            }
                        }, 200);
                    }

                    // Text, GIMOJIs and contact cards go as plain stanzas; every other attachment
                    // goes through the upload task.
                    if (!isMedia || chatClass.getMessageType().startsWith("GIMOJI") || attachmentPath.endsWith("vcf")) {
                        if (isGroup && !listMode) {
                            // A private reply from a group goes encrypted to the quoted author
                            // only, and is dropped when no author JID is known.
                            if (hasPendingMedia) {
                                if (listAuthorJID != null && !listAuthorJID.isEmpty()) {
                                    try {
                                        xmppMessage.setTo(JidCreate.from(listAuthorJID));
                                        xmppMessage.setFrom(JidCreate.from(UserSession.getJid()));
                                    } catch (XmppStringprepException e) {
                                        AppLogger.error("Exception!: " + e.getLocalizedMessage(), e);
                                    }
                                    GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(xmppMessage);
                                }
                            } else {
                                GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(uid, xmppMessage);
                                if (isFanOut) {
                                    if (listReplyWrapper != null) {
                                        try {
                                            // The fan-out reply goes to listAuthorJID, the quoted
                                            // message author, using the same LR_ id as the stored
                                            // copy.
                                            Message replyMessage = new Message(listAuthorJID, listReplyWrapper.getWrappedMessageToSend());
                                            replyMessage.setStanzaId(listMsgId);
                                            replyMessage.setTo(JidCreate.from(listAuthorJID));
                                            replyMessage.setFrom(JidCreate.from(UserSession.getJid()));
                                            GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(replyMessage);
                                        } catch (Exception e) {
                                            AppLogger.error(e.getMessage(), e);
                                        }
                                    } else {
                                        try {
                                            SKToast.show(getApplicationContext(), "Unable to send message");
                                        } catch (Exception e) {
                                            AppLogger.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        } else {
                            GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(xmppMessage);
                        }
                    } else {
                        GIMXMPPFileTransferObject gimxmppFileTransferObject = new GIMXMPPFileTransferObject();
                        gimxmppFileTransferObject.setFileName(attachmentPath);
                        gimxmppFileTransferObject.setStanzaId(stanzaID);
                        gimxmppFileTransferObject.setGroupMessages(isGroup || listMode);
                        gimxmppFileTransferObject.setRemotePath(attachmentPath);
                        gimxmppFileTransferObject.setRootPath(attachmentPath);
                        gimxmppFileTransferObject.setRemarks(textMessage);
                        if (isGroup || listMode) {
                            gimxmppFileTransferObject.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                            gimxmppFileTransferObject.setGroupjid(uid);
                            gimxmppFileTransferObject.setGroupMessages(true);
                        } else {
                            gimxmppFileTransferObject.setGroupMessages(false);
                        }
                        gimxmppFileTransferObject.setJid(uid);
                        gimxmppFileTransferObject.setListMessages(listMode);
                        gimxmppFileTransferObject.setMessageWrapper(chatClass.getMessage());

                        String transferSerializer = new Gson().toJson(gimxmppFileTransferObject);
                        // The upload starts 200 ms later on the handler and is tracked in
                        // transferStatus by stanza id.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GIMApplication.transferStatus.put(stanzaID, "UPLOADING");
                                new UploadTask(GIMXMPPConnection.getInstance(getApplicationContext()).getConnection(), ChatUI.this, ChatUI.getChatAdapter(ChatUI.this), messageList, null).execute(transferSerializer);
                            }
                        }, 200);
                    }
                }
            }
            // Preview is cleared after any message that passes the empty check, including when no
            // row was stored.
            hideLinkPreview();
        }
    }


    /**
     * Loads the bundled gimojis.json asset as UTF-8 text, or returns null when it cannot be opened
     * or read.
     */
    public final String readGimojisJson() {
        String json = null;
        try {
            InputStream inputStream = getApplicationContext().getAssets().open("gimojis.json");
            // available() is used as the full asset size, and one read() is expected to fill the
            // whole buffer.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            return json;
        }
        return json;
    }


}
