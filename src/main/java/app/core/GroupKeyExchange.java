/*
 * Runs a group end-to-end key reset handshake over XMPP. sendResetMessage, called once per group
 * by resetGroupSessions, sends a member an empty wrapped text with a GroupE2eeExtension and logs
 * it in E2eeStore. resendGroupKeys handles an incoming message with a GroupE2eeExtension and
 * replies with a JSON record holding a derived key hash, or "NA" when it has no session for the
 * group. handleGroupResetRequest parses a record with those same fields and checks its claimed
 * owner against the sender. It then either clears unrecoverable records or stores a receiving
 * session and has decryptOldMessages replay stored messages. sendSessionResetNotice only writes a
 * local info entry and broadcasts it.
 */
package app.core;

import android.content.Intent;
import android.util.Base64;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.IncomingMessageHandler;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class GroupKeyExchange {


    /**
     * Writes a local, already-read info row telling the user they reset the session with
     * recipient, then broadcasts its stanza id; nothing goes over the network.
     */
    public static void sendSessionResetNotice(String recipient) {
        MessageStore2 messageStore = new MessageStore2(GIMApplication.getContext());
        MessageWrapper sendMessageWrapper = new MessageWrapper();
        sendMessageWrapper.setMessage("You reset the E2EE session");
        sendMessageWrapper.setContentType(MessageWrapper.ContentType.INFO_SUCCESS);
        sendMessageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        long currentTime = System.currentTimeMillis();

        ChatClass insertChat = new ChatClass();
        // A random UUID is used as the stanza id and is also put in the broadcast, so receivers
        // can look up exactly this row.
        String message_stanza_id = "" + UUID.randomUUID();

        insertChat.setStanzaId(message_stanza_id);
        // The insert time is set 1,000,000 ms (16 min 40 s) before the current time.
        insertChat.setInsert_time(currentTime-1000000);
        insertChat.setMessage(sendMessageWrapper.getWrappedMessageToSend());
        insertChat.setAuthorUserName(UserSession.getUserJid());
        insertChat.setReceiver_ackYN("Y");
        insertChat.setBotYN("N");
        insertChat.setIsGroup(false);
        insertChat.setMeReadYN("Y");
        insertChat.setSent_ackYN("E");
        insertChat.setChatWithUserName(recipient);
        insertChat.setList(false);
        insertChat.setMessageType(MessageType.typeName(MessageType.Type.INFO_SUCCESS));


        messageStore.insertMessage(insertChat);
        Intent intent = new Intent("in.nic.gimkerala.gimpack.newmessage");
        // setPackage limits delivery to this app's own package, and the permission argument also
        // requires each receiver to hold that permission.
        intent.setPackage(GIMApplication.getContext().getPackageName());
        intent.putExtra("b_from", recipient);
        intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", message_stanza_id);
        GIMApplication.getContext().sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");
    }

    /**
     * Precondition: memberJid must contain '@'. A null or bare name is logged and skipped. The
     * request is saved as a "GR" record in E2eeStore before it is handed to the connection.
     */
    public void sendResetMessage(String groupJid, String memberJid, String pubk) {
        if (memberJid == null || !memberJid.contains("@")) {
            AppLogger.log("E2EE:- Reset skipped, no member jid", null);
            return;
        }
        String userRemote[] = memberJid.split("@");

        String userRemote2 = userRemote[0];
        String serverRemote = userRemote[1];
        MessageWrapper sendMessageWrapper = new MessageWrapper();
        sendMessageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        sendMessageWrapper.setContentType(MessageWrapper.ContentType.TEXT);
        sendMessageWrapper.setMessage("");
        String message = sendMessageWrapper.getWrappedMessageToSend();

        try {
            Message outMessage = new Message(memberJid, message);

            // The extension carries the group id, the key passed in as pubk, and this device's own
            // public key read from preferences with surrounding whitespace trimmed.
            outMessage.addExtension(new GroupE2eeExtension(groupJid, pubk, PreferenceStore.getPreference(GIMApplication.getContext(), "MY_PUB_KEY").trim()));

            // The "GR" prefix matches the stored message type. The same id links the stored record
            // to the sent stanza.
            String stanza_id = "GR" + UUID.randomUUID();

            outMessage.setStanzaId(stanza_id);
            E2eeStore e2eeStore = new E2eeStore(GIMApplication.getContext());
            long updateTime = System.currentTimeMillis();

            E2eeMessageRecord sendMetaData = new E2eeMessageRecord();

            sendMetaData.setMessageType("GR");
            sendMetaData.setGroupId(groupJid);
            sendMetaData.setStanzaId(stanza_id);
            sendMetaData.setBody(outMessage.getBody());
            sendMetaData.setSenderUser(userRemote2);
            sendMetaData.setSenderDomain(serverRemote);
            // The recipient column holds the key pubk, not a JID.
            sendMetaData.setRecipient(pubk);
            sendMetaData.setStatusFlag("N");
            sendMetaData.setSendStatus("S");
            sendMetaData.setTimestamp(updateTime);
            e2eeStore.saveStoredMessage(sendMetaData);

            GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendEncryptedMessage(outMessage);
        } catch (XmppStringprepException e1) {

            // The Message constructor throws this when memberJid cannot be parsed as a JID. That
            // happens before anything is saved or sent.
            AppLogger.log(e1.getMessage(), e1);
        }

    }


    /**
     * For each stored record, derives a batch key from the session id and the record timestamp
     * minus one, and decrypts the record. Each plaintext is passed to IncomingMessageHandler as a
     * group chat stanza, and only the rows that decrypted are then deleted. A null list does
     * nothing. Any exception stops the loop, skips the delete and clears the group's unrecoverable
     * records instead.
     */
    public void decryptOldMessages(List<E2eeMessageRecord> refetchedMsgs, E2eeGroupSession receivingGPSession) {

        String groupId = receivingGPSession.getGroupJid();

        E2eeStore e2eeStore = new E2eeStore(GIMApplication.getContext());

        try {
            List<Long> ids = new ArrayList<>();
            if(refetchedMsgs != null) {
                for (int i = 0; i < refetchedMsgs.size(); i++) {
                    E2eeMessageRecord messageModel = new E2eeMessageRecord();
                    messageModel = refetchedMsgs.get(i);

                    // Example: a timestamp of 1700 gives batch id "1699", which is parsed back to
                    // the long 1699 for KeyBatch. The middle argument is always 0.
                    String batchId = String.valueOf(messageModel.getTimestamp() - 1);

                    KeyBatch  keyBatch = new KeyBatch(receivingGPSession.getSessionId() , 0,Long.parseLong(batchId) );

                    OtpSecretHolder secretHolder = new OtpSecretHolder(messageModel.getEncryptedKey(), keyBatch.getBatchKey(), keyBatch.getBatchValue().trim());
                    // A row is replayed only when the holder reports valid and the decrypted text
                    // is non-empty. Other rows stay stored.
                    if (secretHolder.isValid() && !secretHolder.getDecryptedValue().isEmpty()) {

                        MessageWrapper sendMessageWrapper = new MessageWrapper();
                        sendMessageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                        sendMessageWrapper.setContentType(MessageWrapper.ContentType.TEXT);
                        // The sender JID is the stored sender user, then "/", then the member JID.
                        // For example, "u" and "m" give "u/m".
                        String senderFull = messageModel.getSenderUser() + "/" + messageModel.getMemberJid();

                        sendMessageWrapper.setMessage(secretHolder.getDecryptedValue());

                        String message = sendMessageWrapper.getWrappedMessageToSend();

                        // The rebuilt stanza keeps the stored stanza id and uses type groupchat
                        // before it goes to storeGroupMessage.
                        Message receivedMessage = StanzaBuilder.buildMessage(messageModel.getStanzaId())
                                .setBody(secretHolder.getDecryptedValue())
                                .ofType(Message.Type.groupchat)
                                .from(JidCreate.from(senderFull)).build();


                        IncomingMessageHandler incomingMessageHandler = new IncomingMessageHandler();


                        incomingMessageHandler.storeGroupMessage(receivedMessage);

                        // ids holds only the rows that were stored, so the delete below leaves
                        // failed rows in place.
                        ids.add(messageModel.getId());
                        AppLogger.log("E2EE:- DecryptOldMes empty? : " + secretHolder.getDecryptedValue().isEmpty(), null);
                    } else {
                        AppLogger.log("E2EE:- DecryptOldMes: Sign verification failed 1234", null);
                    }

                }

                // This runs even when ids is empty, that is, when nothing decrypted.
                e2eeStore.deleteStoreMessagesById(ids);
            }
        } catch (javax.crypto.BadPaddingException e3) {
            // Both catch blocks react the same way: they clear unrecoverable records for the
            // session's group and log the error.
            e2eeStore.clearUnrecoverable(groupId );

            AppLogger.log("DecryptOldMessage: " + e3.getLocalizedMessage(), e3);


        } catch (Exception e) {
            e2eeStore.clearUnrecoverable(groupId);
            AppLogger.log("DecryptOldMessage: " + e.getLocalizedMessage(), e);


        }

    }


    /**
     * The outer JSON's "M" string holds an inner JSON with oj, gk, gj, gse and sn. The request is
     * dropped unless oj names the stanza sender. Null data does nothing. Any parse, cast or store
     * failure is logged and swallowed.
     */
    public void handleGroupResetRequest(String from, String data) {
        try {
            E2eeStore e2eeStore = new E2eeStore(GIMApplication.getContext());
            if (data != null) {
                JSONObject njo = new JSONObject(data);

                String Moo = (String) njo.get("M");

                njo = new JSONObject(Moo);
                String oj = (String) njo.get("oj");     //other party username
                String gk = (String) njo.get("gk");     //other party key data
                String gj = (String) njo.get("gj");     //group id
                String gse = (String) njo.get("gse");   //extra for group
                // org.json stores small integers as Integer, so this cast succeeds. A value too
                // large for int, or a quoted string, throws ClassCastException, which is caught
                // below.
                int sn = (int) njo.get("sn");

                // This check has to pass before anything is cleared or stored.
                if (!isSameSender(from, oj)) {
                    AppLogger.log("E2EE:- GRR sender does not match key owner", null);
                    return;
                }

                String memberJid = "";
                String groupId = "";
                String senderJid = oj;

                // "NA" is the value resendGroupKeys sends when it finds no group session. Records
                // are then cleared by gse, not by gj.
                if(gk.equals("NA")) {
                    E2eeStore e2eeStore2 = new E2eeStore(GIMApplication.getContext());

                    e2eeStore2.clearUnrecoverable(gse);
                }
                else {

                    if (oj.contains("@")) {
                        String parts[] = oj.split("@");
                        memberJid = parts[0];
                        groupId = parts[1];

                    }

                    E2eeGroupSession session = new E2eeGroupSession();
                    session.setSenderJid(senderJid);
                    session.setKeyHash(gk);
                    session.setGroupJid(gj);
                    session.setSequence(sn);
                    session.setExtra(gse);
                    session.setVersion(1);
                    session.setCreatedAt(System.currentTimeMillis());

                    // The session is inserted before the replay. decryptOldMessages receives this
                    // same object, so it uses sn and the session id from it.
                    e2eeStore.insertReceivingGroupSession(session);

                    //Decrypt old messages

                    E2eeStore e2eeStore2 = new E2eeStore(GIMApplication.getContext());
                    AppLogger.log("E2EE:- GRR received", null);

                    // Fetches the stored records for the session's group, filtered by the split
                    // parts of oj and the literal "DFG" and "R" arguments.
                    List<E2eeMessageRecord> refetchedMsgs = e2eeStore2.fetchStoreMessages(session.getGroupJid(), session.getSenderKey(), memberJid, groupId, "DFG","R");


                    decryptOldMessages(refetchedMsgs, session);

                }
            }

        } catch (Exception e) {
            AppLogger.log("E2EE:- GRR received: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Compares bare JIDs case-insensitively after dropping any "/resource". If from has no '@',
     * claimed is cut to its user part. So from "alice" matches claimed "alice@x", and
     * "alice@x/phone" matches "ALICE@x". A null on either side returns false.
     */
    private static boolean isSameSender(String from, String claimed) {
        if (from == null || claimed == null) {
            return false;
        }
        String fromBare = from.split("/")[0];
        String claimedBare = claimed.split("/")[0];
        if (!fromBare.contains("@")) {
            claimedBare = claimedBare.split("@")[0];
        }
        return fromBare.equalsIgnoreCase(claimedBare);
    }

    /**
     * Sends a reset for the first record seen for each group id not yet in groupList. That
     * record's member JID is the target, and its entry value is what goes into the map. An empty
     * list does nothing.
     */
    public void resetGroupSessions(List<E2eeMessageRecord> messages, String pubKey) {

        int messageCount = messages.size();

        Map<String, String> groupList = new HashMap<>();


        for(int i=0; i<messageCount; i++) {

            E2eeMessageRecord sendMetaData = messages.get(i);

            if(groupList.get(sendMetaData.getGroupId()) == null ) {

                String groupId = sendMetaData.getGroupId();
                String memberJid = sendMetaData.getMemberJid();
                String extra = sendMetaData.getEntryValue();

                groupList.put(groupId, extra);
                // GroupKeyExchange has no fields, so a fresh instance behaves the same as this
                // one.
                new GroupKeyExchange().sendResetMessage(groupId, memberJid, pubKey);

                E2eeStore e2eeStore = new E2eeStore(GIMApplication.getContext());
                long updateTime = System.currentTimeMillis();

                // Records the current time and the value 2 against the group right after the
                // request is handed off.
                e2eeStore.updateResendCount(groupId, updateTime, 2);


                AppLogger.log("E2EE:- Reset Message sent(2.0):", null);

            }
            else {
                AppLogger.log("E2EE:- Reset Message sent already (2.0)  :", null);

            }

        }

    }

    /**
     * The extension's label is used as the group id gj, its url as the extra gse, and its key as
     * the sender's public key. Messages from this user's own name are ignored. Replies go to the
     * sender's bare JID, and only when the sender key is exactly 124 characters long.
     */
    public void resendGroupKeys(Message message, GroupE2eeExtension ext) {

        AppLogger.log( "E2EE:-RECEIVE-GrpReset 2: " + message.toXML("").toString(), null);

        String gj = ext.getLabel();
        String gse = ext.getUrl();
        String senderPubKey = "";
        boolean nupk = false;
        boolean keyFromHeader = true;
        try {
            // If reading the key throws, senderPubKey stays "", so the contact lookup below runs.
            senderPubKey = ext.getKey();

        } catch (Exception e2) {
            AppLogger.log("E2EE:- Pub key not available in GR header" + e2.getMessage(), null);
            nupk = true;
        }

        try {

            String userFrom = message.getFrom().toString();

            // Strips the resource: "alice@x/phone" becomes "alice@x".
            if(userFrom.contains("/")) {
                String []parts = userFrom.split("/");

                userFrom = parts[0];
            }

            // A sender without '@' makes parts[1] throw. The outer catch logs it and no reply is
            // sent.
            String parts[] =  userFrom.split("@");
            String remoteUser = parts[0];
            String remoteServer = parts[1];


            if(remoteUser.equals(UserSession.getUserName())) {
                return;
            }



            // With no key in the header, the first contact from contact sync supplies the key. The
            // group member contact is used only when sync returns null. keyFromHeader becomes
            // false, so the "NA" branch later writes this key back to the contact.
            if(senderPubKey == null || senderPubKey.isEmpty()) {
                ContactManager contactDatabase = new ContactManager(GIMApplication.getContext());
                ContactSync contactSync = new ContactSync(GIMApplication.getContext());

                List<GimContact> gpa = contactSync.fetchContactsForJid(remoteUser, false);
                GimContact gpc;

                if(gpa != null) {
                    gpc = gpa.get(0);
                }
                else {
                    gpc = contactDatabase.getGroupMemberContact(remoteUser);
                }
                senderPubKey = gpc.getPubKey();
                nupk = false;
                keyFromHeader = false;

            }

            String myKey = PreferenceStore.getPreference(GIMApplication.getContext(), "BASE_KEY").trim();
            byte[] mdb;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            mdb = md.digest(gj.getBytes());
            String gjh = Base64.encodeToString(mdb, Base64.NO_WRAP);

            MessageDigest md1 = MessageDigest.getInstance("SHA-256");
            mdb = md1.digest(gse.getBytes());
            String gseh = Base64.encodeToString(mdb, Base64.NO_WRAP);
            // digest() resets md after each call, so this is a fresh SHA-256 of myKey followed by
            // both Base64 hashes.
            mdb = md.digest((myKey + gjh + gseh).getBytes());

            // keyHash is Base64(SHA-256(myKey + Base64(SHA-256(gj)) + Base64(SHA-256(gse)))). Each
            // inner Base64 of a 32-byte digest is 44 characters, so the hashed input is myKey plus
            // 88 characters. The outer Base64 result is also 44 characters.
            String keyHash = Base64.encodeToString(mdb, Base64.NO_WRAP);

            String myUsername = UserSession.getUserJid();

            E2eeStore e2eeStore = new E2eeStore(GIMApplication.getContext());

            // Whether this user has a group session for gj decides the reply: the key hash when a
            // session exists, "NA" otherwise.
            E2eeGroupSession groupSession = e2eeStore.fetchGroupSession(gj, myUsername);
            int sequence = 0;

            if(groupSession != null) {

                JSONObject gp = new JSONObject();

                gp.put("oj", myUsername);

                gp.put("gk", keyHash);

                gp.put("gj", gj);

                // The sequence number sent is always 0 in this branch.
                gp.put("sn", sequence);

                gp.put("gse", gse);



                MessageWrapper sendMessageWrapper = new MessageWrapper();
                sendMessageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                sendMessageWrapper.setContentType(MessageWrapper.ContentType.TEXT);
                sendMessageWrapper.setMessage(gp.toString());

                String finalMsg = sendMessageWrapper.getWrappedMessageToSend();

                GimContact fetchedContact = new GimContact();

                if(nupk) {
                    ContactSync contactSync = new ContactSync(GIMApplication.getContext());

                    List<GimContact> gpc = contactSync.fetchContactsForJid(userFrom, false);

                    if (gpc == null) {
                        SessionManager.refreshTokenIfExpired(true);
                        gpc = contactSync.fetchContactsForJid(userFrom, false);
                    }


                    try {
                        fetchedContact = gpc.get(0);
                        senderPubKey = fetchedContact.getPubKey();

                    }catch (Exception anrp) {
                        AppLogger.log("E2EE:- Contact sync failed: "+ anrp.getMessage(), null);
                        senderPubKey = "";
                    }

                }

                // Any other length ends the method silently, with no reply.
                if(senderPubKey.length() != 124) {
                    return;
                }


                try {

                    Message outMessage = new Message(userFrom, finalMsg);


                    String stanza_id = "GRR" + UUID.randomUUID();

                    outMessage.setStanzaId(stanza_id);
                    E2eeStore e2eeStore2 = new E2eeStore(GIMApplication.getContext());
                    long updateTime = System.currentTimeMillis();

                    E2eeMessageRecord sendMetaData = new E2eeMessageRecord();

                    sendMetaData.setMessageType("GRR");
                    sendMetaData.setGroupId(gseh);
                    sendMetaData.setStanzaId(stanza_id);
                    sendMetaData.setBody(outMessage.getBody());
                    sendMetaData.setSenderUser(remoteUser);
                    sendMetaData.setSenderDomain(remoteServer);
                    sendMetaData.setRecipient(UserSession.getUserJid());
                    sendMetaData.setPublicKey(senderPubKey);
                    sendMetaData.setStatusFlag("N");
                    sendMetaData.setSendStatus("S");
                    sendMetaData.setTimestamp(updateTime);

                    // The reply carries the sender's public key in a NoneExtension.
                    outMessage.addExtension(new NoneExtension(senderPubKey));

                    GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendEncryptedMessage(outMessage);

                } catch (XmppStringprepException e1) {
                    AppLogger.log("E2EE:- " + e1.getMessage(), e1);
                }

            }
            else {
                // The "NA" reply tells the requester to clear its records for gse, as
                // handleGroupResetRequest does.
                JSONObject gp = new JSONObject();

                gp.put("oj", myUsername);

                gp.put("gk", "NA");

                gp.put("gj", gj);

                gp.put("sn", 0);

                gp.put("gse", gse);


                MessageWrapper sendMessageWrapper = new MessageWrapper();
                sendMessageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                sendMessageWrapper.setContentType(MessageWrapper.ContentType.TEXT);
                sendMessageWrapper.setMessage(gp.toString());

                String finalMsg = sendMessageWrapper.getWrappedMessageToSend();

                ContactSync contactSync = new ContactSync(GIMApplication.getContext());

                GimContact fetchedContact = null;

                if (nupk) {
                    fetchedContact = new GimContact();

                    List<GimContact> gpc = contactSync.fetchContactsForJid(userFrom, false);

                    if(gpc==null) {
                        SessionManager.refreshTokenIfExpired(true);
                        gpc = contactSync.fetchContactsForJid(userFrom, false);
                    }


                    try {
                        fetchedContact = gpc.get(0);
                        senderPubKey = fetchedContact.getPubKey();

                    }catch (Exception anrp) {
                        AppLogger.log("E2EE:- Contact sync failed: "+ anrp.getMessage(), null);
                        senderPubKey = "";
                    }


                }


                // Same 124-character check as the other branch. Otherwise nothing is sent and no
                // contact is updated.
                if(senderPubKey.length() != 124) {
                    return;
                }




                int result2 = 0;
                ContactManager db = new ContactManager(GIMApplication.getContext());
                // The contact's stored key is replaced with the key from the contact lookup before
                // the "NA" reply goes out.
                if (!keyFromHeader) {
                    result2 = db.updatePublicKey(userFrom, senderPubKey);
                }

                // result2 stays 0 when the key came from the header.
                AppLogger.log("E2EE:- Group contact updated " + result2, null);

                try {

                    Message outMessage = new Message(userFrom, finalMsg);


                    String stanza_id = "GRR" + UUID.randomUUID();

                    outMessage.setStanzaId(stanza_id);
                    E2eeStore e2eeStore2 = new E2eeStore(GIMApplication.getContext());
                    long updateTime = System.currentTimeMillis();

                    E2eeMessageRecord sendMetaData = new E2eeMessageRecord();

                    sendMetaData.setMessageType("GRR");
                    sendMetaData.setGroupId(gseh);
                    sendMetaData.setStanzaId(stanza_id);
                    sendMetaData.setBody(outMessage.getBody());
                    sendMetaData.setSenderUser(remoteUser);
                    sendMetaData.setSenderDomain(remoteServer);
                    sendMetaData.setRecipient(UserSession.getUserJid());
                    sendMetaData.setPublicKey(senderPubKey);
                    sendMetaData.setStatusFlag("N");
                    sendMetaData.setSendStatus("S");
                    sendMetaData.setTimestamp(updateTime);

                    outMessage.addExtension(new NoneExtension(senderPubKey));

                    GIMXMPPConnection.getInstance(GIMApplication.getContext()).sendEncryptedMessage(outMessage);

                } catch (XmppStringprepException e1) {
                    AppLogger.log("E2EE:- " + e1.getMessage(), e1);
                }

            }
        }
        catch (Exception ere) {
            // Catches missing '@', a null or empty contact list, digest and JSON errors. Each is
            // logged, and no reply is sent.
            AppLogger.log("E2EE:-GRP- Resend error sending keys" + ere.getMessage(), ere);
        }


    }

}
