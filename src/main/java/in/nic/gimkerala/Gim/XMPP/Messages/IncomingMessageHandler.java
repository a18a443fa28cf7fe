/*
 * Turns incoming XMPP message stanzas into stored chat rows and app-side signals. processStanza
 * decrypts every non-error stanza and parses the body into a MessageWrapper. It then picks the
 * conversation (the room for groupchat, the sender for chat, the local user for errors), derives
 * the message type and flags, and takes the timestamp from delay information. Finally it applies a
 * recall, a correction or a fresh insert, and a fresh insert is followed by broadcasts,
 * notifications and an optional attachment download. storeGroupMessage runs a reduced version of
 * the same parsing that rewrites an existing row by stanza ID. The public fileEncrypted field is
 * overwritten at the start of every call to either method.
 */
package in.nic.gimkerala.Gim.XMPP.Messages;

import android.content.Intent;
import android.text.Html;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppLogger;
import app.core.UserSession;
import app.core.PreferenceStore2;
import app.core.MessageStore2;
import app.core.ContactManager;
import app.core.ContactSync;
import app.core.FmtTwoExtension;
import app.core.DownloadTask;
import app.core.E2eeMessageHandler;
import app.core.FmtKeyManager;
import com.google.gson.Gson;
import app.core.MessageTypeHelper;
import app.core.NotificationHelper;
import app.core.NotificationUpdater;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;

public class IncomingMessageHandler {

    /**
     * Copied from the wrapper on each call; when true, the media type is derived from the
     * wrapper's file name instead of its message text.
     */
    public boolean fileEncrypted = false;

    /**
     * Returns everything before the first slash, trimmed, so "room@host/nick" gives "room@host"; a
     * string without a slash is returned whole.
     */
    public static String getRoomJid(String from) {
        return from.split("/")[0].trim();
    }

    /**
     * Returns the segment after the first slash, so "room@host/nick" gives "nick" and "a/b/c"
     * gives "b". With no slash the index 1 access throws ArrayIndexOutOfBoundsException, which
     * processStanza and storeGroupMessage catch and log.
     */
    public static String getNickname(String from) {
        return from.split("/")[1].trim();
    }

    /**
     * Compares only the local parts before "@", ignoring case, so "user@a" and "USER@b" match; a
     * null on either side gives false. The recall path uses it to check that a recall comes from
     * the original author.
     */
    private static boolean isSameAuthor(String a, String b) {
        return a != null && b != null
                && a.split("@")[0].equalsIgnoreCase(b.split("@")[0]);
    }

    //Update Last Sync TimeStamp for the given Contact
    public static void updateChatStatus(String jid, long timestamp, boolean isGroup) {

        // Opens its own database handle and releases it in finally, so a failed update is only
        // logged and never reaches the caller.
        ContactManager contactManager = new ContactManager(GIMApplication.getContext());
        try {
            contactManager.openDatabase();
            // Group conversations update the group's last-updated time; one-to-one conversations
            // update the contact's.
            if(isGroup)
                contactManager.setGroupLastUpdated(jid, timestamp);
            else
                contactManager.setContactLastUpdated(jid, timestamp);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            contactManager.releaseResources();
        }
    }

    /**
     * Handles one incoming stanza, which must be a Message or the cast throws and is logged. Every
     * exception is caught and logged here, so callers never see a failure. Processing stops
     * without storing when decryption gives null or no body, for error stanzas other than
     * not_acceptable, and for recalls by someone other than the original author. Messages older
     * than 360 hours are stored as deleted and then processing stops.
     */
    public void processStanza(Stanza packet) {
        Message message;
        MessageWrapper messageWrapper;
        String from;
        String chatJid;
        String stanzaID;
        // alertUser starts true and is cleared only by a muted contact or the global mute
        // preference.
        boolean isGroupMessage, isSent, isFileMessage = false, isError = false, notifyUser, alertUser = true;
        String messageType, userJfrom;
        String fileName = "";
        String attachment = "";

        try {
            message = (Message)packet;
            // Error stanzas keep the received Message; every other type is replaced by the E2EE
            // decrypt result, which may be null.
            if(!((Message) packet).getType().equals(org.jivesoftware.smack.packet.Message.Type.error)){
                message = E2eeMessageHandler.decrypt(message, packet);
            }
            // A null message or missing body ends processing before anything is stored or the
            // timestamp preference is touched.
            if(message == null || message.getBody() == null)
                return;

            // get the MessageWrapper
            messageWrapper = new MessageWrapper(message.getBody());

            // decide where to deliver the message
            from = message.getFrom().toString();
            stanzaID = message.getStanzaId();

            isSent = false;
            // Must be set before type generation below, which reads it to choose between
            // getFileName() and getMessage().
            fileEncrypted = messageWrapper.isFileEncrypted();
            if(message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {

                from = message.getFrom().toString();
                // For groupchat the sender address is "room/nick", so the room becomes the
                // conversation and the nickname becomes the author.
                chatJid = getRoomJid(from);
                userJfrom = getNickname(from);
                // Nicknames without a domain get a fixed default domain, so they can be compared
                // with full JIDs such as UserSession.getUserJid().
                if(!userJfrom.contains("@"))
                    userJfrom = userJfrom + "@chat.example";

                // A trimmed, lowercased nickname equal to the local user's JID means the room
                // echoed one of our own messages, so it is treated as sent.
                if(userJfrom.trim().toLowerCase().equals(UserSession.getUserJid()))
                    isSent = true;

                isGroupMessage = true;

            } else
                if(message.getType() == Message.Type.chat) {
                    // One-to-one: the author is the sender's bare JID (resource stripped) and
                    // chatJid is the local user's own JID.
                    isGroupMessage = false;
                    if(from.contains("/"))
                        userJfrom = from.split("/")[0];
                    else
                        userJfrom = from;
                    chatJid = UserSession.getUserJid();
                } else {
                    // Any other stanza type leaves chatJid and the author empty; such a message is
                    // still stored with empty routing fields.
                    chatJid = "";
                    isGroupMessage = false;
                    userJfrom = "";
                }

            //Handling the error tag
            if(((Message) packet).getType().equals(org.jivesoftware.smack.packet.Message.Type.error)){

                // Only not_acceptable errors become a visible row; any other error condition
                // returns here with nothing stored.
                StanzaError error = packet.getError();
                if(!error.getCondition().equals(StanzaError.Condition.not_acceptable))
                    return;

                String message2 = "Your messages are not delivered.";
                // A sender address containing "@conference" selects the group wording of the
                // failure text.
                if(from.contains("@conference"))
                    message2 = "Your messages are not delivered. You are no longer a member of this group";

                messageWrapper.setMessage(message2);
                // The "ER_" prefix gives the error row an ID distinct from the failed message's
                // own stanza ID.
                stanzaID = "ER_" + packet.getStanzaId();
                messageType = MessageType.typeName(MessageType.Type.SERVER_ERROR);
                if(from.contains("/"))
                    userJfrom = from.split("/")[0];
                else
                    userJfrom = from;

                // Error rows are filed as sent one-to-one rows in the local user's conversation,
                // and isError later forces every ack flag to "Y".
                chatJid = UserSession.getUserJid();
                isError = true;
                isSent = true;
                isGroupMessage = false;
            }


            // Holds the text later passed to fmtTwo verification. For media it becomes the remote
            // attachment followed by the media description with no separator, e.g. "f1.jpg" and
            // "pic" give "f1.jpgpic".
            String message_type_to_store = messageWrapper.getMessage();
            if (messageWrapper.getContentType() == MessageWrapper.ContentType.MEDIA) {
                isFileMessage = true;
                attachment = messageWrapper.getMessage();
                fileName =  attachment  + messageWrapper.getMediaDescription();
                message_type_to_store = fileName;
            }

            //Message type generation
            if (isGroupMessage) {
                // Group type: own echoes of text are TEXT_SENT and others TEXT_RECEIVED. Media
                // always goes through getMediaType with isSent, using the file name when encrypted
                // and the message text otherwise.
                messageType =  MessageType.typeName( isSent ? (isFileMessage ? (fileEncrypted ? MessageTypeHelper.getMediaType(messageWrapper.getFileName(), isSent) : ( MessageTypeHelper.getMediaType(messageWrapper.getMessage(), isSent))) : MessageType.Type.TEXT_SENT) : (isFileMessage ? (fileEncrypted ? MessageTypeHelper.getMediaType(messageWrapper.getFileName(), isSent) : ( MessageTypeHelper.getMediaType(messageWrapper.getMessage(), isSent))) : MessageType.Type.TEXT_RECEIVED));
            } else {
                // One-to-one senders unknown to ContactManager are synced first; a failed sync is
                // logged and storage continues.
                try {
                    // make sure contact exists
                    if(userJfrom != null) {
                        ContactManager contactManager1 = new ContactManager(GIMApplication.getContext());
                        if (!contactManager1.contactExists(userJfrom))
                            new ContactSync(GIMApplication.getContext())
                                    .syncContact(userJfrom, false);
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                // One-to-one text is always TEXT_RECEIVED here, even when isSent is true for an
                // error stanza; the error block further down overrides it.
                messageType = MessageType.typeName( isFileMessage ? (fileEncrypted ? MessageTypeHelper.getMediaType(messageWrapper.getFileName(), isSent) : ( MessageTypeHelper.getMediaType(messageWrapper.getMessage(), isSent))) : MessageType.Type.TEXT_RECEIVED);
            }

            // An unreadable payload overrides whatever type was chosen above.
            if(messageWrapper.getContentType() == MessageWrapper.ContentType.CANNOT_READ){
                messageType = MessageType.typeName(MessageType.Type.ERROR_RECEIVED);
            }

            if(((Message) packet).getType().equals(org.jivesoftware.smack.packet.Message.Type.error)){
                // Re-applies the error identity because the type generation above ran after the
                // first error block and replaced SERVER_ERROR.
                stanzaID = "ER_" + packet.getStanzaId();
                messageType = MessageType.typeName(MessageType.Type.SERVER_ERROR);
                if(from.contains("/"))
                    userJfrom = from.split("/")[0];
                else
                    userJfrom = from;

                isSent = true;
                isGroupMessage = false;
            }

            // The arrival time is the default; a delay stamp replaces it so messages delivered
            // late keep their original send time.
            long timeStamp  = System.currentTimeMillis();
            try{
                // Looks first for the current delay element, then falls back to the legacy one; if
                // reading the stamp throws, the arrival time set above remains.
                if(message.getExtension("urn:xmpp:delay") != null) {
                    //Received Missing Message
                    DelayInformation offline = (DelayInformation)
                            message.getExtension("delay","urn:xmpp:delay");

                    if(offline == null) {
                        // Fall back to the legacy delay element
                        offline = (DelayInformation)
                                message.getExtension("x", "jabber:x:delay");
                    }

                    if(offline != null) {
                        timeStamp = offline.getStamp().getTime();
                    } else {
                      timeStamp  = System.currentTimeMillis();
                    }
                } else {
                    // Message just received
                    timeStamp  = System.currentTimeMillis();
                }
            } catch (Exception e) { AppLogger.log(e.getMessage(), e);
            }

            // populate the ChatObject
            final ChatClass chatObject = new ChatClass();
            // The stored body is the wrapper's re-serialized form, not the bare text.
            chatObject.setMessage(messageWrapper.getWrappedMessageToSend());
            chatObject.setStanzaId(stanzaID);
            chatObject.setIsGroup(isGroupMessage);

            // P2P Encryption
            if(message.hasExtension("urn:xmpp:fmtTwo")){
                // The thread ID is saved on every fmtTwo message; signature verification is
                // skipped only when the text carries the decrypt-failure phrase.
                FmtTwoExtension extension = (FmtTwoExtension) message.getExtension("urn:xmpp:fmtTwo");
                chatObject.setTid(extension.getTid());
                if(!message_type_to_store.contains("Unable to decrypt this message")) {
                            new FmtKeyManager().verifyFull(
                            message_type_to_store
                            ,messageWrapper.getFmt_hmac_key()
                            ,extension.getTid()
                            ,messageWrapper.getFmt_org_pub_sig()
                            ,messageWrapper.getFmt_tsig()
                            ,messageWrapper.getFmt_org_pub());
                }
            }

            if(message.getExtension("urn:xmpp:receipts") != null)
                chatObject.setSentReadReceiptYN("N");
            else
                chatObject.setSentReadReceiptYN("E"); // Dont send receipt for these messages

            // Defaults for an unread incoming text row; the blocks below change them for media,
            // own echoes, groups and errors.
            chatObject.setList(false);
            chatObject.setMeReadYN("N");
            chatObject.setFileYN("N");
            chatObject.setMessageTags(messageWrapper.getTags());
            if(isFileMessage) {
                // "D" with DOWNLOAD_NOT marks an incoming attachment still waiting to be
                // downloaded.
                chatObject.setFileYN("D");
                chatObject.setMedia(true);
                chatObject.setFileuploadStatus(ChatClass.UploadDownloadStatus.DOWNLOAD_NOT.toString());
            } else {
                chatObject.setMedia(false);
            }
            if(isSent) {
                // An own echoed attachment already exists locally, so it is marked uploaded with
                // "U", replacing the download state set just above.
                if(isFileMessage) {
                    chatObject.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString());
                    chatObject.setFileYN("U");
                }
            }

            chatObject.setAttachmentPathRemote(attachment);
            chatObject.setAuthorUserName(userJfrom);
            chatObject.setMessageType(messageType);
            chatObject.setInsert_time(timeStamp);

            // Boomerang stays "N" except for own group echoes and error rows, which set it to "Y".
            chatObject.setBoomerangYN("N");

            if (isGroupMessage) {
                chatObject.setGroupJid(chatJid);
                if (isSent) {
                    chatObject.setSent_ackYN("Y");
                    chatObject.setReceiver_ackYN("Y");
                    chatObject.setBoomerangYN("Y");
                }

                // The list flag is read from the wrapper only for group messages; one-to-one rows
                // keep the false set earlier.
                if (messageWrapper.isListMessage())
                    chatObject.setList(true);
                else
                    chatObject.setList(false);


                // Own group messages are detected by comparing local parts, so an author with a
                // different domain or case still counts as self.
                if (userJfrom.split("@")[0].toLowerCase().equalsIgnoreCase(UserSession.getUserJid().split("@")[0])) {
                    chatObject.setSend(true);
                }

            } else {
                chatObject.setSend(false);
                chatObject.setChatWithUserName(userJfrom);
            }

            // Error rows get every receipt and ack flag set to "Y", overriding the values chosen
            // from the receipts extension.
            if (isError){
                chatObject.setSentReadReceiptYN("Y");
                chatObject.setSent_ackYN("Y");
                chatObject.setReceiver_ackYN("Y");
                chatObject.setBoomerangYN("Y");
            }


            // A reply to a list message is filed under the list author's conversation instead of
            // the sender's.
            if (messageWrapper.isListReply()) {
                chatObject.setChatWithUserName(messageWrapper.getListAuthorJid());
            }

            long newID;

            //Inset into database
            // --------------- Chat --------------
            MessageStore2 chatStore = new MessageStore2(GIMApplication.getContext());
            if(messageWrapper.getContentType() != null && messageWrapper.getContentType().equals(MessageWrapper.ContentType.RECALL_MESSAGE)) {
                // The recall's own ID carries an "R_" prefix; removing it gives the target, e.g.
                // "R_abc1" gives "abc1". replace removes every occurrence, not only a leading one.
                String messageStanzaId = chatObject.getStanzaId().replace("R_", "");
                chatObject.setMessageType(messageWrapper.getContentType().name());
                chatObject.setMeReadYN("Y");
                chatObject.setSentReadReceiptYN(
                        "Y");

                ChatClass messageItems = chatStore.findMessageByStanzaId(messageStanzaId);

                // A recall whose target exists but was written by a different author is ignored
                // entirely.
                if(messageItems != null && !isSameAuthor(messageItems.getAuthorUserName(), chatObject.getAuthorUserName()))
                    return;

                // When the recall arrives before its target, an empty placeholder row with the
                // target's ID is inserted so there is a row to mark deleted.
                if(messageItems == null) {
                    ChatClass messageItem = new ChatClass();
                    messageItem.setStanzaId(messageStanzaId);
                    messageItem.setInsert_time(System.currentTimeMillis());
                    messageItem.setMessage("");
                    messageItem.setAuthorUserName(chatObject.getAuthorUserName());
                    messageItem.setAuthorVhost(chatObject.getAuthorVhost());
                    messageItem.setReceiver_ackYN("Y");
                    messageItem.setBotYN("N");
                    messageItem.setIsGroup(false);
                    messageItem.setMeReadYN("Y");
                    messageItem.setSent_ackYN("E");
                    messageItem.setList(false);
                    messageItem.setChatWithUserName(chatObject.getChatWithUserName());
                    messageItem.setChatWithVhost(chatObject.getChatWithVhost());
                    messageItem.setMessageType(MessageType.typeName(
                            MessageType.Type.TEXT_RECEIVED));
                    chatStore.insertMessage(messageItem);
                    // Continue with the placeholder for the recalled message
                    messageItems = messageItem;
                }

                // The recall row takes the target's insert time, so it sorts where the original
                // message was.
                chatObject.setInsert_time(messageItems.getInsert_time());
                List<ChatClass> h = new ArrayList<>();
                h.add(messageItems);
                chatStore.markMessagesDeleted(h);

                // A recalled attachment file is deleted only when no other row still references
                // the same path.
                if (messageItems.isMedia()) {
                    try {
                        File file = new File(messageItems.getAttachmentPath());
                        if (file.exists()) {
                            if(!chatStore.isAttachmentShared(messageItems.getStanzaId(), messageItems.getAttachmentPath())){
                                file.delete();
                                AppLogger.log("DELETED FILE " + file.getName(), null);
                            }
                        }

                    } catch (Exception ignore) { AppLogger.log(ignore.getMessage(), ignore);
                    }
                }
            }

            // A correction replaces the original row identified by the extension's initial ID and
            // only broadcasts a recovery event. No notification, download or age check runs, and a
            // recall also falls through to the branches below.
            MessageCorrectExtension extension = ((MessageCorrectExtension)
                    message.getExtension("urn:xmpp:message-correct:0"));
            if(extension != null){

                String idToReplace;

                idToReplace = extension.getIdInitialMessage();
                chatStore.updateMessage(chatObject, idToReplace, userJfrom);

                Intent intent = new Intent("in.nic.gimkerala.E2EE_MESSAGE_RECOVERED");
                intent.setPackage(GIMApplication.getContext().getPackageName());
                intent.putExtra("b_from", chatObject.getChatWithJid());
                intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", chatObject.getStanzaId());
                GIMApplication.getContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");

            } else {

                // Ignore messages older than 360 hours
                long diff =  System.currentTimeMillis() - timeStamp;
                // Age is measured against the chosen timestamp; for example, a delayed stamp 16
                // days old gives 384 hours, exceeds 360, and is stored already deleted with no
                // broadcast, preference update or notification refresh.
                long hours = MessageTypeHelper.millisToHours(diff);
                if(hours > 360){
                    chatObject.setDeleted("Y");
                    chatStore.insertMessage(chatObject);
                    return;
                }

                // Only a positive row ID leads to broadcasts, notifications and download;
                // otherwise execution skips to the timestamp preference update.
                newID = chatStore.insertMessage(chatObject);


                if (newID > 0) {

                    Intent intent;
                    ContactManager contactManager2 = new ContactManager(GIMApplication.getContext());
                    if (isGroupMessage) {

                        // Group messages refresh the room's last-updated time and the author's
                        // status time before telling listeners which room and stanza arrived.
                        updateChatStatus(chatJid, timeStamp, true);
                        contactManager2.setStatusMessageTime(userJfrom, timeStamp);

                        intent = new Intent("in.nic.gimkerala.gimpack.NEW_GROUP_MESSAGE");
                        intent.setPackage(GIMApplication.getContext().getPackageName());
                        intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", stanzaID);
                        intent.putExtra("b_from", userJfrom);
                        intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_FROM_GROUP", chatJid);

                        GIMApplication.getContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");

                    } else {

                        // One-to-one messages refresh both the contact status time and the
                        // contact's last-updated time under the sender's JID.
                        contactManager2.setStatusMessageTime(userJfrom, timeStamp);
                        updateChatStatus(userJfrom, timeStamp, false);

                        intent = new Intent("in.nic.gimkerala.gimpack.newmessage");
                        intent.setPackage(GIMApplication.getContext().getPackageName());
                        intent.putExtra("b_from", userJfrom);
                        intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", stanzaID);
                        GIMApplication.getContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");

                    }

                    // Of this lookup, only the contact's muted flag affects later steps, through
                    // alertUser; an unknown sender leaves alerts on.
                    try {
                        /****************** Send Notification ********************/
                        GimContact c = null;
                        ContactManager contactManager = new ContactManager(GIMApplication.getContext());
                        if(isGroupMessage)
                            c = contactManager.getGroupContact(chatJid);
                        else {
                            c = contactManager.getContact(userJfrom);
                        }

                        if(c != null) {
                            // Notifications are turned ON by default
                            alertUser = true;
                            if (c.isMuted())  { // Notifications for this contact are OFF
                                alertUser = false;
                            }

                            chatObject.isMedia();
                            String name = c.getName();
                        } else {
                            // Notifications are turned ON by default

                            alertUser = true;
                            chatObject.isMedia();

                            String name = userJfrom.contains("@")? userJfrom.split("@")[0] : userJfrom;

                        }

                        if(chatObject.isMedia()) {
                            chatObject.getMessageType().startsWith("GIMOJI");
                        } else {
                            Html.fromHtml(messageWrapper.getMessage()).toString();
                        }
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }

                    try {
                        intent = new Intent(GIMApplication.getContext(), ChatUI.class);
                        intent.putExtra("INVOKER", 2);

                        boolean visibleApp = GIMApplication.isAppVisible();
                        // Notify when the app is in the background or the open chat's JID doesn't
                        // contain this conversation's JID; e.g. with "bob@x" open, a message from
                        // "carol@x" notifies.
                        notifyUser = !visibleApp
                                || (!isGroupMessage
                                && !UserSession.getActiveChatJid().toLowerCase()
                                .contains(userJfrom))
                                || (isGroupMessage
                                && !UserSession.getActiveChatJid().toLowerCase()
                                .contains(chatJid));

                        // Our own echoed messages never raise a notification.
                        if(isSent)
                            notifyUser = false;

                        // The global mute preference doesn't suppress the notification; it only
                        // turns off the alert passed to showUnreadMessages.
                        boolean muteEnabled =  PreferenceStore2.getBoolean("IS_MUTE", false, GIMApplication.getContext());
                        if(muteEnabled)
                            alertUser = false;

                        if (isGroupMessage) {
                            intent.putExtra("NOTIFICATION_REDIRECT", "Y");
                            intent.putExtra("EXTRA_CONTACT_JID", chatJid);
                            intent.putExtra("IS_GROUP_MESSAGE", "Y");

                            boolean listMessage = messageWrapper.isListMessage();

                            // Group notifications are shown whenever notifyUser is true, whether
                            // or not the message is a list message.
                            if(notifyUser && !listMessage){
                                NotificationHelper.showUnreadMessages(GIMApplication.getContext(), alertUser);

                            } else if(notifyUser){
                                NotificationHelper.showUnreadMessages(GIMApplication.getContext(), alertUser);
                            }

                        } else {


                            intent.putExtra("NOTIFICATION_REDIRECT", "Y");
                            intent.putExtra("IS_GROUP_MESSAGE", "N");
                            intent.putExtra("EXTRA_CONTACT_JID", userJfrom);

                            if(notifyUser){
                                NotificationHelper.showUnreadMessages(GIMApplication.getContext(), alertUser);
                            }
                        }

                        // Handle Attachemt download
                        if(chatObject.isMedia()) {
                            // GIMOJI media is marked downloaded at once with the remote path and
                            // never fetched; listeners are notified even if the update throws.
                            if(chatObject.getMessageType().startsWith("GIMOJI")) {
                                MessageStore2 chatStore2 = new MessageStore2(GIMApplication.getContext());
                                try {
                                    chatStore2.openDatabase();
                                    chatStore2.updateDownloadStatus(chatObject.getStanzaId(), ChatClass.UploadDownloadStatus.DOWNLOAD_SUCCESS, attachment);
                                } catch (Exception ignore) { AppLogger.log(ignore.getMessage(), ignore);
                                } finally {
                                    chatStore2.notifyDataChanged();
                                }
                            } else {

                                // Check if auto download is permitted

                                boolean enableAutoDownload = PreferenceStore2.getBoolean("ATTACHMENTS_AUTO_DOWNLOAD", true, GIMApplication.getContext());

                                // With attachment auto-download off (default on), no download task
                                // is created and the row stays at DOWNLOAD_NOT.
                                if(enableAutoDownload) {
                                    // The remote attachment path fills name, remote and root path
                                    // alike, and the wrapper's E2EE fields carry the key, IV, HMAC
                                    // and hash needed to check and decrypt the file.
                                    GIMXMPPFileTransferObject f = new GIMXMPPFileTransferObject();
                                    f.setFileName(attachment);
                                    f.setStanzaId(stanzaID);
                                    f.setRemotePath(attachment);
                                    f.setRootPath(attachment);
                                    f.setRemarks(messageWrapper.getMediaDescription());
                                    if(isGroupMessage) {
                                        f.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                                        f.setGroupjid(chatJid);
                                        f.setGroupMessages(true);
                                    } else {
                                        f.setGroupMessages(false);
                                    }
                                    f.setJid(userJfrom);
                                    f.setMessageWrapper(messageWrapper.getWrappedMessageToSend());

                                    f.setFileSignature(messageWrapper.getFileSignature());
                                    f.setFileName_E2EE(messageWrapper.getFileName());
                                    f.setFileActContentType(messageWrapper.getFileActContentType());
                                    f.setFileKey(messageWrapper.getFileKey());
                                    f.setFileHMAC(messageWrapper.getFileHMAC());
                                    f.setFileHMACKey(messageWrapper.getFileHMACKey());
                                    f.setFileHash(messageWrapper.getFileHash());
                                    f.setInitialVec(messageWrapper.getInitialVec());

                                    // The transfer object travels to the task as JSON in its first
                                    // argument.
                                    Gson serializer = new Gson();
                                    String o = serializer.toJson(f);
                                    DownloadTask task = new DownloadTask(GIMApplication.getContext()
                                            , null);

                                    boolean autoDownload = PreferenceStore2.getBoolean("AUTO_DOWNLOAD_ENABLED",
                                            true, GIMApplication.getContext());
                                    // When AUTO_DOWNLOAD_ENABLED is on, the stanza is recorded as
                                    // DOWNLOADING in the shared downloadStates map before the task
                                    // runs with "N"; otherwise the task runs with "Y" and no state
                                    // is recorded.
                                    if(autoDownload) {
                                        GIMApplication.downloadStates.put(stanzaID, "DOWNLOADING");
                                        task.execute(o, "N");
                                    }
                                    else{
                                        task.execute(o, "Y");
                                    }
                                }
                            }

                        }
                        /***********************************************/
                    } catch (Exception e) {
                        // A failure in notification or download setup returns here, skipping the
                        // timestamp preference and notification refresh.
                        AppLogger.log(e.getMessage(), e);
                        return;
                    }
                }
            }


            // Keeps the newest timestamp seen, starting from 0, so an older delayed message never
            // moves it back.
            long lastMessageTimestamp = PreferenceStore2.getLong("LAST_INCOMING_MESSAGE", 0, GIMApplication.getContext());

            if(lastMessageTimestamp < timeStamp)
                PreferenceStore2.putLong("LAST_INCOMING_MESSAGE", timeStamp, GIMApplication.getContext());

            // Runs after corrections, inserts and failed inserts alike, but not after the early
            // returns above.
            NotificationUpdater notificationHelper = new NotificationUpdater(GIMApplication.getContext());
            notificationHelper.update();

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Rewrites an already stored message using the packet body as given, with no decryption,
     * recall, correction, age check, notification or download. Returns the updateMessage2 result,
     * or 0 for a null packet or any exception.
     */
    public long storeGroupMessage(Message packet) {

        MessageWrapper messageWrapper;
        String from;
        String chatJid;
        String stanzaID;
        boolean isGroupMessage, isFileMessage = false;
        String messageType, userJfrom;
        String attachment = "";

        try {
            if(packet == null)
                return 0;

            // get the MessageWrapper
            messageWrapper = new MessageWrapper(packet.getBody());

            // decide where to deliver the message
            from = packet.getFrom().toString();
            stanzaID = packet.getStanzaId();

            // Everything stored here is typed as received; unlike processStanza, there is no
            // self-echo check and no default domain is added to the nickname.
            isFileMessage = false;
            fileEncrypted = messageWrapper.isFileEncrypted();
            if(packet.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {

                isGroupMessage = true;
                from = packet.getFrom().toString();
                chatJid = getRoomJid(from);
                userJfrom = getNickname(from);

            } else
                if(packet.getType() == Message.Type.chat) {
                    isGroupMessage = false;
                    if(from.contains("/"))
                        userJfrom = from.split("/")[0];
                    else
                        userJfrom = from;
                    chatJid = UserSession.getUserJid();
                } else {
                    chatJid = "";
                    isGroupMessage = false;
                    userJfrom = "";
                    // Non-chat, non-groupchat types also clear from, leaving every routing field
                    // empty.
                    from = "";
                }

            if (messageWrapper.getContentType() == MessageWrapper.ContentType.MEDIA) {
                isFileMessage  = true;
                attachment = messageWrapper.getMessage();
            }

            //Message type generation
            if (isGroupMessage) {
                // isSent is always false here, so media types resolve to their received variants.
                messageType = MessageType.typeName(isFileMessage ? (fileEncrypted ? MessageTypeHelper.getMediaType(messageWrapper.getFileName(), false)
                        : (MessageTypeHelper.getMediaType(messageWrapper.getMessage(), false))) : MessageType.Type.TEXT_RECEIVED);
            } else {
                try {
                    // make sure contact exists
                    if(userJfrom != null) {
                        ContactManager contactManager1 = new ContactManager(GIMApplication.getContext());
                        if (!contactManager1.contactExists(userJfrom))
                            new ContactSync(GIMApplication.getContext())
                                    .syncContact(userJfrom, false);
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
                messageType =  MessageType.typeName(isFileMessage ? (fileEncrypted ? MessageTypeHelper.getMediaType(messageWrapper.getFileName(), false)
                        : (MessageTypeHelper.getMediaType(messageWrapper.getMessage(), false))) : MessageType.Type.TEXT_RECEIVED);
            }

            // An unreadable payload is typed ERROR_RECEIVED, the same as in processStanza.
            if(messageWrapper.getContentType() == MessageWrapper.ContentType.CANNOT_READ){
                messageType = MessageType.typeName(MessageType.Type.ERROR_RECEIVED);
            }

            long timeStamp  = System.currentTimeMillis();
            try{
                // Same delay handling as processStanza: current element, then legacy element, else
                // the arrival time.
                if(packet.getExtension("urn:xmpp:delay") != null) {
                    DelayInformation offline = (DelayInformation)
                            packet.getExtension("delay","urn:xmpp:delay");

                    if(offline == null) {
                        offline = (DelayInformation)
                                packet.getExtension("x", "jabber:x:delay");
                    }

                    if(offline != null) {
                        timeStamp = offline.getStamp().getTime();
                    } else {
                        timeStamp  = System.currentTimeMillis();
                    }
                }else {
                    timeStamp  = System.currentTimeMillis();
                }
            } catch (Exception e) {
                AppLogger.log("Update group message" + e.getMessage(), e);
            }

            // populate the ChatObject
            final ChatClass chatObject = new ChatClass();
            chatObject.setMessage(messageWrapper.getWrappedMessageToSend());
            chatObject.setStanzaId(stanzaID);
            chatObject.setIsGroup(isGroupMessage);

            chatObject.setList(false);
            chatObject.setMeReadYN("N");
            chatObject.setFileYN("N");
            chatObject.setMessageTags(messageWrapper.getTags());
            if(isFileMessage) {
                chatObject.setFileYN("D");
                chatObject.setMedia(true);
                chatObject.setFileuploadStatus(ChatClass.UploadDownloadStatus.DOWNLOAD_NOT.toString());
            } else {
                chatObject.setMedia(false);
            }

            chatObject.setAttachmentPathRemote(attachment);
            chatObject.setAuthorUserName(userJfrom);
            chatObject.setMessageType(messageType);
            chatObject.setInsert_time(timeStamp);

            chatObject.setBoomerangYN("N");

            // A group row gets the room JID, the list flag and the self flag, while a one-to-one
            // row is filed under the sender.
            if (isGroupMessage) {
                chatObject.setGroupJid(chatJid);

                if (messageWrapper.isListMessage())
                    chatObject.setList(true);
                else
                    chatObject.setList(false);


                if (userJfrom.split("@")[0].toLowerCase().equalsIgnoreCase(UserSession.getUserJid().split("@")[0])) {
                    chatObject.setSend(true);
                }

            } else {
                chatObject.setSend(false);
                chatObject.setChatWithUserName(userJfrom);
            }

            if (messageWrapper.isListReply()) {
                chatObject.setChatWithUserName(messageWrapper.getListAuthorJid());
            }

            long newID;

            //Inset into database
            // --------------- Chat --------------
            MessageStore2 chatStore = new MessageStore2(GIMApplication.getContext());
            // Looks up the existing row by the packet's stanza ID and group flag instead of
            // inserting a new one.
            newID = chatStore.updateMessage2(chatObject, packet.getStanzaId(), chatObject.getGroup());

            Intent intent = new Intent("in.nic.gimkerala.E2EE_MESSAGE_RECOVERED");
            intent.setPackage(GIMApplication.getContext().getPackageName());
            // Unlike the correction path in processStanza, which sends the row's chat JID, this
            // broadcast identifies the conversation by chatJid.
            intent.putExtra("b_from", chatJid);
            intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", packet.getStanzaId());
            GIMApplication.getContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");

            return newID;
        } catch (Exception e) {
            AppLogger.log("Update group message" + e.getMessage(), e);
        }
        // Reached only after an exception, so 0 also signals failure.
        return 0;
    }

}
