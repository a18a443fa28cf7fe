/*
 * Decrypts incoming end-to-end encrypted XMPP message stanzas for one-to-one and group chats,
 * routing each stanza by the first matching extension it carries. decrypt is the entry point: it
 * drops stanzas whose id is already stored, consumes key-reset requests, reset responses and group
 * setup stanzas (returning null so nothing is shown), and decrypts chat payloads by comparing the
 * header's sequence number with the stored session's sequence. For messages that arrive ahead of
 * the session it derives and caches the skipped keys. For older messages it uses keys cached
 * earlier. Failed messages are saved to E2eeStore for later recovery, often trigger a reset
 * message to the sender, and have their body replaced with a wrapped "cannot read" notice by
 * wrapUndecryptable or sendDecryptFailureReply. The class keeps no state of its own; every method
 * builds fresh store and contact helpers from the application context.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.IncomingMessageHandler;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Body;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Holds only static methods. Every persistent effect goes through E2eeStore, MessageStore2,
 * ContactManager or the XMPP connection singleton.
 */
public class E2eeMessageHandler {

    /**
     * Handles a version-one group setup whose plaintext is JSON with an "M" field, itself a JSON
     * string holding the group id, group key, username, sender number and session key. The sender
     * JID must contain '@', otherwise indexing parts[1] throws. Any failure, including a field of
     * the wrong type, is caught at the bottom and only logged, so the session is not stored.
     */
    public static void processGroupSetup(String groupPubKeyId, String message) {
        try {
            // Removes the XMPP resource, so "user@host/res" becomes "user@host" before the split
            // at '@'.
            String sender = groupPubKeyId.contains("/")
                    ? groupPubKeyId.split("/")[0]
                    : groupPubKeyId;

            String[] parts = sender.split("@");
            String username = parts[0];
            String domain = parts[1];

            // The payload is wrapped twice: the outer object's "M" value is a string that is
            // parsed again as JSON.
            JSONObject outer = new JSONObject(message);
            String innerJson = (String) outer.get("M");

            JSONObject inner = new JSONObject(innerJson);

            E2eeGroupSession group = new E2eeGroupSession();
            group.setGroupId((String) inner.get("oj"));
            group.setGroupKey((String) inner.get("gk"));
            group.setUsername((String) inner.get("gj"));
            // The direct cast needs "sn" to have been parsed as an Integer. Any other type throws
            // ClassCastException, and the setup is dropped by the catch below.
            group.setSenderNumber((Integer) inner.get("sn"));
            group.setSessionKey((String) inner.get("gse"));
            // The new receiving session starts at sequence 1. The group branch of decrypt then
            // accepts in order only a message whose header sequence is one higher, i.e. 2.
            group.setSequence(1);
            group.setTimestamp(System.currentTimeMillis());

            E2eeStore store = new E2eeStore(GIMApplication.getContext());
            store.insertReceivingGroupSession(group);

            AppLogger.log("E2EE:- New Group Setup received: "+group.getGroupId(), null);
            // Fetches the received "DFG" records for this group and sender. decrypt saves these
            // when a group message cannot be decrypted. Handing them to decryptOldMessages with
            // the new session lets them be recovered now that a key exists.
            List<E2eeMessageRecord> storedMessages = store.fetchStoreMessages(
                    group.getGroupId(),
                    group.getGroupKey(),
                    username,
                    domain,
                    "DFG",
                    "R"
            );
            // Only null is skipped; an empty list is still passed to decryptOldMessages.
            if (storedMessages != null) {
                AppLogger.log("E2EE:- group setup received v1", null);
                GroupKeyExchange gk = new GroupKeyExchange();
                gk.decryptOldMessages(storedMessages, group);
            }

        } catch (Exception e) {
            AppLogger.log("E2EE:-Grp Setup: " + e.getMessage(), e);
        }
    }
    /**
     * Returns the same Message with a plaintext body, the Message with a wrapped "cannot read"
     * body, or null when the stanza is consumed internally and must not be shown. The branches are
     * tested in a fixed order: reset response, reset request, group setup v2, group message,
     * one-to-one header, OTP, then bare reset and setup. A stanza carrying several of these
     * extensions is handled only by the first that matches.
     */
    public static Message decrypt(Message msg, Stanza stanza)  {
        String stanzaId = msg.getStanzaId();
        Context context = GIMApplication.getContext();
        MessageStore2 chatStore = new MessageStore2(context);
        // A stanza id already present in the message store returns null at once. Decrypting it
        // again would re-run session updates and sequence advances for a message already handled.
        boolean hasStanza = chatStore.hasStanzaId(stanzaId);
        if (hasStanza) {
            return null;
        }
        String fromJidStr = msg.getFrom().toString();

        // Each extension is looked up by namespace and cast to its own class; an absent extension
        // gives null and simply skips its branch.
        GroupKeyExtension groupResetResponse = (GroupKeyExtension) msg.getExtension("urn:xmpp:ge2eehv1_r");
        E2eeHeaderExtension ehe = (E2eeHeaderExtension) msg.getExtension("urn:xmpp:ge2eehv1");
        PubKeyExtension groupSetup = (PubKeyExtension) msg.getExtension("urn:xmpp:e2ee_gs");
        GroupMessageExtension gme = (GroupMessageExtension) msg.getExtension("urn:xmpp:e2ee_g");
        GroupE2eeExtension groupResetRequest = (GroupE2eeExtension) msg.getExtension("urn:xmpp:e2ee_gr");
        NoneExtension noneExtension = (NoneExtension) msg.getExtension("urn:xmpp:e2ee_grr");
        OtpExtension otpExtension = (OtpExtension) msg.getExtension("urn:xmpp:egm:0");
        GroupSetupV2Extension grs = (GroupSetupV2Extension) msg.getExtension("urn:xmpp:gsv2");

        // The peer answered a failed decryption with its identity key. The key is checked against
        // the contact record, the sending session is reset, and the stored message the peer could
        // not read is sent again.
        if (groupResetResponse != null) {
            //Reset response: take the sender's public key and resend the original message
            Context ctx = GIMApplication.getContext();
            E2eeStore store = new E2eeStore(ctx);
            Context ctx2 = GIMApplication.getContext();
            ContactManager contactManager = new ContactManager(ctx2);
            // Without a resource, a two-element array is built so room[0] is always the bare JID,
            // whatever the input form.
            String room[] = fromJidStr.contains("/") ? fromJidStr.split("/"): new String[]{fromJidStr, "/"};
            String[] rm = room[0].split("@");
            String username = rm[0];
            String domain = rm[1];
            // Ignores responses that carry the local user's own name, such as echoes of our own
            // stanzas.
            if (username.equals(UserSession.getUsername())){
                return null;
            }
            Context ctx1 = GIMApplication.getContext();
            ContactSync  contactSync = new ContactSync(ctx1);
            List<GimContact> contacts = contactSync.fetchContactsForJid(room[0], false);
            // The reset continues only when a contact with a non-null public key is returned for
            // the bare JID. A null or empty list ends the branch with no resend.
            if (contacts == null || contacts.isEmpty() || contacts.get(0).getPubKey() == null) {
                return null;
            }
            GimContact contact = contacts.get(0);
            // The key in the response must equal the contact's stored key. Only then is it saved
            // and the 'S' (sending) session for this user deleted, so the next outgoing message
            // has to open a fresh session. A mismatch returns null and nothing is resent.
            if (contact.getPubKey().equals(groupResetResponse.getIdentityKeyA().trim())){
                contactManager.updatePublicKey(room[0], groupResetResponse.getIdentityKeyA().trim());
                store.deleteSession(username,'S');
                AppLogger.log("E2EE:- one to one reset recvd pubkey from user" +
                        groupResetResponse.getIdentityKeyA() + " from server: " +
                        contact.getPubKey(), null);

            } else {
                return null;
            }
            // getStandard is used as the stanza id of the message to resend. If the message store
            // has no message with that id, nothing is sent.
            String originalMessageStanzaId = groupResetResponse.getStandard();
            Context context2 = GIMApplication.getContext();
            MessageStore2 chatStore2 = new MessageStore2(context2);
            ChatClass originalMessageClass = chatStore2.findMessageByStanzaId(originalMessageStanzaId);
            if (originalMessageClass==null){
                return null;
            }
            MessageWrapper messageWrapper = new MessageWrapper();
            messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            messageWrapper.setContentType(MessageWrapper.ContentType.TEXT);

            String messageContent = originalMessageClass.getMessage();
            try {
                if (false){
                    throw (XmppStringprepException) null;
                }
                // The resend goes to the bare JID with the stored text of the message. The
                // correction extension names the old stanza id so the peer can treat it as a
                // replacement rather than a new message.
                msg = new Message(room[0], messageContent);

                String resendOfOriginalId = originalMessageClass.getTid();

                MessageCorrectExtension CHEx = new MessageCorrectExtension(originalMessageStanzaId);
                msg.addExtension(CHEx);

                // A fresh random stanza id keeps the resend distinct from the stanza it replaces.
                String stanzaid = "" + UUID.randomUUID();
                msg.setStanzaId(stanzaid);

                String signature = "";
                MessageWrapper messageWrapper1 = new MessageWrapper(originalMessageClass.getMessage());

                // A signature is produced only when the stored text unwraps to a message flagged
                // as having an original message and original message id. Otherwise the extension
                // carries an empty signature.
                if (messageWrapper1.isHasOriginalMessage() && messageWrapper1.isHasOriginalMessageId()) {
                    try {
                        // 1. Load private key from MY_PRI_KEY
                        String myPrivateKey = PreferenceStore.getString(GIMApplication.getContext(), "MY_PRI_KEY").trim();
                        KeyFactory kf = KeyFactory.getInstance("EC");
                        // The private key is kept in preferences as Base64 PKCS#8 EC key bytes,
                        // decoded with NO_WRAP to match how it is stored.
                        byte[] byteKey = Base64.decode(myPrivateKey.getBytes(), Base64.NO_WRAP);
                        PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(byteKey);
                        PrivateKey privateKey = kf.generatePrivate(keySpecPKCS8);
                        // 2. Create SHA256withECDSA signature instance
                        Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
                        ecdsaSign.initSign(privateKey);
                        // 3. Update with the original message's tid
                        ecdsaSign.update(originalMessageClass.getTid().getBytes());
                        // 4. Sign & Base64 encode (NO_WRAP)
                        byte[] signatureBytes = ecdsaSign.sign();
                        // Any failure in loading or signing leaves the signature empty. The catch
                        // swallows it, so the resend still goes out.
                        signature = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
                    } catch (Exception e) {

                    }
                }
                try {
                    if (false){
                        throw (XmppStringprepException) null;
                    }
                    // FmtTwoExtension pairs the resent message's tid with its signature. The
                    // delivery receipt request asks the peer to acknowledge the resend.
                    FmtTwoExtension DelivExt = new FmtTwoExtension(resendOfOriginalId, signature);
                    msg.addExtension(DelivExt);
                    DeliveryReceiptRequest.addTo(msg);

                    GIMXMPPConnection xmppConnection = GIMXMPPConnection.getInstance(GIMApplication.getContext());
                    xmppConnection.sendEncryptedMessage(msg);

                } catch (XmppStringprepException e1) {
                    AppLogger.log(e1.getMessage(), e1);
                }

            } catch (XmppStringprepException e) {
                AppLogger.log(e.getMessage(), e);
            }
            // The reset response itself is never shown as a chat message.
            return null;

        } else if (groupResetRequest != null){

            // The peer asked for a reset. Its sending session is removed before resendGroupKeys
            // runs, and the stanza is consumed.
            String room[] = fromJidStr.contains("/") ? fromJidStr.split("/"): new String[]{fromJidStr, "/"};
            String[] rm = room[0].split("@");
            String username = rm[0];
            String domain = rm[1];
            if (username.equals(UserSession.getUsername())){
                return null;
            }
            Context context2 = GIMApplication.getContext();
            E2eeStore store = new E2eeStore(context2);
            // Deleting the 'S' session for this username means later one-to-one sends to this user
            // cannot reuse the old session.
            store.deleteSession(username,'S');
            GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
            groupKeyExchange.resendGroupKeys(msg, groupResetRequest);
            return null;

        }else if (grs != null){

            // Group setup v2: the setup is processed once per stanza id and sender, and a "GS"
            // record marks it handled.
            Context ctx = GIMApplication.getContext();
            E2eeStore store = new E2eeStore(ctx);
            String senderUsername = IncomingMessageHandler.getNickname(msg.getFrom().toString());
            String stanza_id = msg.getStanzaId();

            // Setups sent by the local user, matched by user id or username against the sender's
            // nickname, are skipped.
            if (senderUsername.equals(UserSession.getUserId()) || senderUsername.equals(UserSession.getUsername())){
                return null;
            }
            String fromJid1 = msg.getFrom().toString();
            String msg1 = msg.getBody();
            String from = fromJid1.contains("/") ? fromJid1.split("/")[0] : fromJid1;

            // A setup already recorded for this stanza id and bare JID is not processed again.
            boolean hasMessage = store.hasGroupMessage(stanza_id, from);
            if (hasMessage){
                return null;
            }

            // processGroupSetupV2 also returns true for malformed payloads and after it sends a
            // reset. Those stanzas are recorded too, so a redelivery is not processed again. A
            // false result records nothing.
            boolean processed = processGroupSetupV2(from, msg1);
            if (processed){
                E2eeMessageRecord m = new E2eeMessageRecord();
                m.setUserName(senderUsername);
                m.setStanzaId(stanza_id);
                m.setChatWith(from);
                m.setMessageType("GS");
                m.setDirection("R");
                store.saveReceivedMessage(m);
            }
            return null;

        } else if (gme != null){
            // Group message: decrypts by comparing the header sequence with the receiving group
            // session's sequence for this chat, sender and group.
            long sequence = gme.getSequence();
            String groupId = gme.getGroupId();
            String domain = gme.getDomain();
            String groupDataJid = gme.getSenderJid();
            String fromJid = msg.getFrom().toString();
            String[] from = fromJid.split("/");
            String senderUsername = IncomingMessageHandler.getNickname(fromJid);

            Context ctx = GIMApplication.getContext();
            ContactManager contactManager = new ContactManager(ctx);

            String username = null;
            String domain2 = "";
            GimContact contact = contactManager.findContact(senderUsername);

            // Without a sender JID in the extension, the sender name comes from the matching
            // contact, or else the nickname's part before '@', and the sender domain stays empty.
            // With one, both name and domain are split from that JID.
            if (groupDataJid == null) {
                username = contact != null ? contact.getUserName() : senderUsername.split("@")[0];
            } else {
                username = groupDataJid.split("@")[0];
                domain2 = groupDataJid.split("@")[1];
            }

            // The same record is filled once here, and every failure path below saves it
            // unchanged. It keeps the encrypted body, so decryptOldMessages can retry it later.
            E2eeMessageRecord m = new E2eeMessageRecord();
            boolean sentByMe = username.equals(UserSession.getUsername());

            Context ctx2 = GIMApplication.getContext();
            E2eeStore store = new E2eeStore(ctx2);
            String jid = from[0];

            try {
                // This holds System.currentTimeMillis milliseconds, stored as the record
                // timestamp.
                long currentSeconds = System.currentTimeMillis();
                m.setMessageType("DFG");
                m.setGroupId(groupId);
                m.setSequence(sequence);
                m.setStanzaId(stanzaId);
                m.setMessageBody(msg.getBody());
                m.setGroupDomain(domain);
                m.setChatWith(jid);
                m.setUserName(username);
                m.setSenderDomain(domain2);
                m.setBotFlag("N");
                m.setDirection("R");
                m.setTimestamp(currentSeconds);
                m.setEncryptedFlag("false");
                E2eeGroupSession currentGroupSession = store.fetchGroupSessionWithSession(jid, groupDataJid, groupId);

                // Own messages are dropped only after the session lookup, so the lookup runs even
                // for them.
                if (sentByMe){
                    return null;
                }
                // No session yet for this sender and group. The message is saved for later
                // recovery and a notice is returned.
                if (currentGroupSession==null){
                    AppLogger.log("E2EE:- Group session doesn't exists", null);
                    Context ctx1 = GIMApplication.getContext();
                    E2eeStore e2eeStore = new E2eeStore(ctx1);
                    int noOfMsg = e2eeStore.countGroupMessages(groupId, jid, username,
                            "DFG", "R");

                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: header sequence 5 with 0 to 2 such records stored saves the record
                    // with retry count 1, sends a reset and returns G1001. Once 3 records are
                    // stored, later ones fall to the G1002 path with no reset, which limits resets
                    // while the session is missing.
                    if (sequence!=1 && noOfMsg<3){
                        m.setRetryTime(currentTimeMillis);
                        m.setRetryCount(1);
                        Context ctx3 = GIMApplication.getContext();
                        E2eeStore store2 = new E2eeStore(ctx3);
                        store2.saveReceivedMessage(m);
                        GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                        groupKeyExchange.sendResetMessage(groupId, groupDataJid, jid);
                        AppLogger.log("E2EE:- DecFailed G1001 "+m.describe(), null);

                        return wrapUndecryptable(msg, "G1001");
                    }else{
                        if (sequence==1){
                            // A message with sequence 1 is the first after a setup that has not
                            // arrived yet. It is stamped with the fixed reference time instead of
                            // now, gets retry count 0, and no reset is sent.
                            m.setRetryTime(getReferenceTimeMillis());
                            m.setRetryCount(0);
                            Context ctx23 = GIMApplication.getContext();
                            E2eeStore sto = new E2eeStore(ctx23);
                            sto.saveReceivedMessage(m);
                            AppLogger.log("E2EE:- DecFailed G1001 "+m.describe(), null);

                            return wrapUndecryptable(msg, "G1001");
                        }else{
                            m.setRetryTime(currentTimeMillis);
                            m.setRetryCount(0);
                            Context ctx23 = GIMApplication.getContext();
                            E2eeStore sto = new E2eeStore(ctx23);
                            sto.saveReceivedMessage(m);
                            AppLogger.log("E2EE:- DecFailed G1002 : " + m.describe(), null);

                            return wrapUndecryptable(msg, "G1002");
                        }

                    }

                }
                else {
                    try {
                        long ccurrentSeq = currentGroupSession.getSequence();
                        // In-order case: the session is exactly one behind. For example, session 4
                        // and header 5 decrypt with the session key, then updateGroupSessionKeys
                        // advances the session using the holder's result.
                        if((ccurrentSeq == sequence - 1) && currentGroupSession.getGroupId().equals(groupId)  ){

                            OtpSecretHolder decObj = new OtpSecretHolder(msg.getBody(),
                                    currentGroupSession.getSequence(),
                                    currentGroupSession.getSessionKey());
                            // All bodies are removed before the validity check, so each outcome
                            // sets exactly one new body: plaintext on success, a notice from
                            // wrapUndecryptable on failure.
                            for (Body b : msg.getBodies()) {
                                msg.removeExtension(b);
                            }
                            if (decObj.isValid()){

                                msg.setBody(decObj.getDecryptedValue());
                                AppLogger.log("E2EE:-Grp-Rcv: Case 1: Sign verified ", null);
                                store.updateGroupSessionKeys(groupId, decObj);
                            }else{
                                Context ctx23 = GIMApplication.getContext();
                                E2eeStore sto = new E2eeStore(ctx23);
                                sto.saveReceivedMessage(m);
                                AppLogger.log("E2EE:- decObj empty : " + m.describe(), null);

                                return wrapUndecryptable(msg, "D1111");
                            }
                        }
                        else{
                            // Older message, with a header below the session's sequence. Its key
                            // must already be in the sender-key cache for that sequence. The
                            // session itself is not advanced.
                            if (ccurrentSeq > sequence && currentGroupSession.getGroupId().equals(groupId)){
                                //backtrack
                                AppLogger.log("E2EE:- currSeq > grpSeqHeader: "+m.describe(), null);
                                MessageKeyEntry ch = store.fetchSenderKeyCache(jid, groupDataJid, sequence);
                                if (ch==null){
                                    Context ctx23 = GIMApplication.getContext();
                                    E2eeStore sto = new E2eeStore(ctx23);
                                    sto.saveReceivedMessage(m);
                                    AppLogger.log("E2EE:- currSeq > grpSeqHeader and ch == null, DecFailed: " + m.describe(), null);

                                    return wrapUndecryptable(msg, "G2002");
                                }else{
                                    OtpSecretHolder decObj = new OtpSecretHolder(msg.getBody(), ch.getSequence(), ch.getSenderKey().trim());
                                    for (Body b : msg.getBodies()) {
                                        msg.removeExtension(b);
                                    }
                                    if (decObj.isValid()){
                                        msg.setBody(decObj.getDecryptedValue());

                                        AppLogger.log("E2EE:-Grp-Rcv:Case 2: Sign verified: ", null);
                                    }else{
                                        Context ctx23 = GIMApplication.getContext();
                                        E2eeStore sto = new E2eeStore(ctx23);
                                        sto.saveReceivedMessage(m);
                                        AppLogger.log("E2EE:-Grp-Rcv:Case 2: Sign verification failed", null);

                                        return wrapUndecryptable(msg, "D1111");
                                    }

                                }
                            }
                            else {
                                // Message ahead of the session. KeyBatch derives the keys for the
                                // gap; for example, session 4 and header 7 give 7 - 4 - 1 = 2
                                // skipped keys (sequences 5 and 6). insertGroupSenderKeys stores
                                // them for when those messages arrive later, and the batch's final
                                // key decrypts this message.
                                if (ccurrentSeq < sequence && currentGroupSession.getGroupId().equals(groupId)) {
                                    AppLogger.log("E2EE:- ccurrSeq < grpSeqHeader: "+m.describe(), null);

                                    //forward: derive the skipped keys
                                    KeyBatch batch = new KeyBatch(
                                            currentGroupSession.getSessionKey().trim(),
                                            currentGroupSession.getSequence(),
                                            sequence - ccurrentSeq - 1);

                                    store.insertGroupSenderKeys(currentGroupSession, batch);
                                    OtpSecretHolder decObj = new OtpSecretHolder(msg.getBody(), batch.getSequence(), batch.getKey().trim());
                                    for (Body b : msg.getBodies()) {
                                        msg.removeExtension(b);
                                    }
                                    if (decObj.isValid()){

                                        msg.setBody(decObj.getDecryptedValue());

                                        AppLogger.log("E2EE:-Grp-Rcv: Case 3:Sign verified ", null);
                                        store.updateGroupSessionKeys(currentGroupSession.getGroupId(), decObj);
                                    }
                                    else{
                                        store.saveReceivedMessage(m);
                                        AppLogger.log("decryption failed", null);
                                        return wrapUndecryptable(msg, "D1111");
                                    }

                                }
                                else{
                                    // Reached when the header equals the session sequence, or when
                                    // the stored session's group id differs from the header's. The
                                    // message is saved, a reset is requested and G3002 is
                                    // returned.
                                    Context ctx23 = GIMApplication.getContext();
                                    E2eeStore sto = new E2eeStore(ctx23);
                                    sto.saveReceivedMessage(m);
                                    AppLogger.log("E2EE:-Grp-Rcv: Case 3:Old msg recvd,currSeq < grpSeqHeader -> DecFailed: sequence"+ m.describeCompact(), null);
                                    GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                                    groupKeyExchange.sendResetMessage(groupId, groupDataJid, jid);
                                    return wrapUndecryptable(msg, "G3002");

                                }
                            }
                        }

                    }catch (BadPaddingException e) {
                        // A wrong key usually surfaces from the cipher as BadPaddingException.
                        // That gives G4001; any other exception in the inner block gives G4002.
                        // Both save the record and request a reset.
                        Context ctx23 = GIMApplication.getContext();
                        E2eeStore sto = new E2eeStore(ctx23);
                        sto.saveReceivedMessage(m);
                        GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                        groupKeyExchange.sendResetMessage(groupId, groupDataJid, jid);
                        AppLogger.log("E2EE:- Grp-Rcv: Decryption Failed Exception: "+e.getMessage(), e);
                        return wrapUndecryptable(msg, "G4001");
                    }
                    catch (Exception e3){
                        Context ctx23 = GIMApplication.getContext();
                        E2eeStore sto = new E2eeStore(ctx23);
                        sto.saveReceivedMessage(m);
                        GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                        groupKeyExchange.sendResetMessage(groupId, groupDataJid, jid);
                        AppLogger.log("E2EE:- Grp-Rcv: Exception!:  "+e3.getMessage(),null);
                        return wrapUndecryptable(msg, "G4002");
                    }
                    // Success returns the same Message object, now holding only the decrypted
                    // body.
                    return msg;
                }

            }catch (Exception e){
                // Catches failures outside the inner try, such as the session lookup. It saves,
                // resets and returns G5001.
                Context ctx23 = GIMApplication.getContext();
                E2eeStore sto = new E2eeStore(ctx23);
                sto.saveReceivedMessage(m);
                GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
                groupKeyExchange.sendResetMessage(groupId, groupDataJid, jid);
                AppLogger.log("E2EE:- Grp-Rcv: Ext:  "+e.getMessage(),null);
                return wrapUndecryptable(msg, "G5001");

            }

        }else if (ehe !=null) {

            // One-to-one message with an encryption header. A header sequence of 1 opens a new
            // receiving session. Higher sequences continue the current session.
            GimContact contact;
            GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
            Context context3 = GIMApplication.getContext();
            E2eeStore store = new E2eeStore(context3);
            Context context2 = GIMApplication.getContext();
            ContactManager contactManager = new ContactManager(context2);
            String fromJidStr1 = "";
            try {
                long seq = ehe.getSequence();
                String domain;
                String username;
                // Strips the resource. A JID without '@' uses the whole string as the username and
                // a single space as the domain.
                if (fromJidStr.contains("/")) {
                    fromJidStr1 = fromJidStr.split("/")[0];
                } else {
                    fromJidStr1 = fromJidStr;
                }
                if (!fromJidStr1.contains("@")) {
                    username = fromJidStr1;
                    domain = " ";
                } else {
                    String[] from = fromJidStr1.split("@");
                    username = from[0];
                    domain = from[1];
                }
                String contactGroupId = ehe.getGroupId();
                contact = contactManager.findContact(fromJidStr1);
                // Looks up the current (flag 1) received ('R') session for this peer and header
                // group id. Its absence and the header sequence decide the case below.
                PublicKeyInfo lastSession = store.fetchSessionByIsCurrent(username, domain, 'R', 1, contactGroupId);

                // First message of a new session. The header's public key must match the contact's
                // known key; if it does not, the contact is looked up again and compared before
                // anything is decrypted.
                if (lastSession == null && seq == 1) {
                    IncomingSession incomingSession = null;
                    boolean pubKeyMismatch = false;
                    boolean fetchFailed = false;

                    if (contact != null && contact.getPubKey() != null
                            && ehe.getPubKey().trim().equals(contact.getPubKey().trim())) {
                        incomingSession = new IncomingSession(
                                msg.getBody(),
                                contact.getPubKey().trim(),
                                ehe.getEncryptedKey().trim(),
                                PreferenceStore.getString(GIMApplication.getContext(), "MY_PRI_KEY").trim(),
                                0,
                                ehe.getGroupId(),
                                AppInfo.getAppVersion(GIMApplication.getContext()),
                                username,
                                domain,
                                'R',
                                true
                        );
                        AppLogger.log("E2EE:- Decrypted case 1.2", null);
                    } else {
                        try {

                            Context ct = GIMApplication.getContext();
                            ContactSync cs = new ContactSync(ct);
                            // A null list makes get(0) throw NullPointerException, which sets
                            // fetchFailed (code 1011). An empty list throws a different exception,
                            // which sets neither flag and leads to code 1001.
                            contact = cs.fetchContactsForJid(fromJidStr1, false).get(0);

                            if (contact.getPubKey().trim().equals(ehe.getPubKey().trim())) {
                                incomingSession = new IncomingSession(
                                        msg.getBody(),
                                        contact.getPubKey().trim(),
                                        ehe.getEncryptedKey().trim(),
                                        PreferenceStore.getString(GIMApplication.getContext(), "MY_PRI_KEY").trim(),
                                        0,
                                        ehe.getGroupId(),
                                        AppInfo.getAppVersion(GIMApplication.getContext()),
                                        username,
                                        domain,
                                        'R',
                                        true
                                );
                                // The newly matched key is saved to the contact and the sending
                                // session for this user is deleted, so replies start a new session
                                // under the current key.
                                contact.setPubKey(ehe.getPubKey().trim());
                                contactManager.updatePublicKey(fromJidStr1, ehe.getPubKey().trim());
                                store.deleteSession(username, 'S');
                                AppLogger.log("E2EE:- Decrypted case 1.3 Public fetched", null);
                            } else {
                                pubKeyMismatch = true;
                            }

                        } catch (NullPointerException e1) {
                            AppLogger.log("E2EE: recv: Contact sync failed" + e1.getMessage(), null);
                            incomingSession = null;
                            fetchFailed = true;
                        } catch (Exception e) {
                            AppLogger.log("E2EE: recv: Exception !!!: " + e.getMessage(), null);
                            incomingSession = null;
                        }
                    }
                    // On successful decryption the session is stored and a local security notice
                    // is inserted. Payloads that are really a reset request or a group setup are
                    // then handled internally and return null instead of being shown.
                    if (incomingSession != null && incomingSession.isDecrypted()) {
                        store.insertIncomingSession(incomingSession);
                        for (Body b : msg.getBodies()) {
                            msg.removeExtension(b);
                        }
                        addSecurityNotice(fromJidStr1, UserSession.getUserId(), msg);
                        String plainText = incomingSession.getPlainText();
                        if (noneExtension != null) {
                            groupKeyExchange.handleGroupResetRequest(fromJidStr, plainText);
                            return null;
                        } else if (groupSetup != null) {
                            processGroupSetup(fromJidStr, plainText);
                            return null;
                        }
                        msg.setBody(incomingSession.getPlainText());
                        AppLogger.log(" Decrypted Case 1: " + stanzaId, null);
                        return msg;
                    } else if (noneExtension != null) {
                        AppLogger.log("E2EE:- Decryption failed Case 1.4: seq == 1 " + stanzaId, null);
                        return null;
                    } else if (groupSetup != null) {
                        AppLogger.log("E2EE:- Decryption failed Case 1.4: seq == 1 " + stanzaId, null);
                        return null;
                    } else if (pubKeyMismatch) {
                        AppLogger.log("E2EE:- Decryption failed Case 1.5 Public key mismatch " + stanzaId, null);
                        return sendDecryptFailureReply(msg, ehe, fromJidStr1, "1010");
                    } else if (fetchFailed) {
                        AppLogger.log("E2EE:- Decryption failed Case 1.6 Public key fetch failed " + stanzaId, null);
                        return sendDecryptFailureReply(msg, ehe, fromJidStr1, "1011");
                    } else {
                        AppLogger.log("E2EE:- Decryption failed Case 1.4: seq == 1 " + stanzaId, null);
                    }
                    return sendDecryptFailureReply(msg, ehe, fromJidStr1, "1001");
                } else if (lastSession != null && seq > 1) {
                    OtpSecretHolder otp;
                    long currentSeq = lastSession.getSequence();
                    if (currentSeq == seq - 1) {

                        // In order: the session's own sequence and secret key decrypt the message.
                        otp = new OtpSecretHolder(msg.getBody(), lastSession.getSequence(), lastSession.getSecretKey().trim());
                        for (Body b : msg.getBodies()) {
                            msg.removeExtension(b);
                        }

                        AppLogger.log("E2EE:- Decrypted Case 3.1: " + stanzaId, null);

                    } else if (currentSeq > seq) {
                        // Older message: uses the cached key stored for this sequence and
                        // username. No cache entry means failure 3001.
                        MessageKeyEntry cache = store.getMsgCacheKey(seq, username);
                        if (cache == null) {
                            AppLogger.log("E2EE:- Decrypted Case 3.3: Cache fetch returned null " + stanzaId, null);
                            return sendDecryptFailureReply(msg, ehe, fromJidStr1, "3001");
                        }

                        // Passes the cached sequence minus one, in the same form as the in-order
                        // case, where the sequence passed is one below the message's.
                        otp = new OtpSecretHolder(msg.getBody(), cache.getSequence() - 1, cache.getKey().trim());
                        for (Body b : msg.getBodies()) {
                            msg.removeExtension(b);
                        }

                        AppLogger.log("E2EE:- Decrypted Case 3.2: " + stanzaId, null);

                    } else if (currentSeq == seq) {
                        // A header equal to the session's current sequence is not decrypted and is
                        // answered with 3002.
                        AppLogger.log("E2EE:- Decryption failed Case 3.4: currentSeq == seqHeader " + stanzaId, null);
                        return sendDecryptFailureReply(msg, ehe, fromJidStr1, "3002");
                    } else {
                        // Ahead of the session: derives the gap keys. For example, session 3 and
                        // header 6 give 6 - 3 - 1 = 2 keys, which insertMsgCache stores before the
                        // batch's last key decrypts this message.
                        KeyBatch batch = new KeyBatch(
                                lastSession.getSecretKey().trim(),
                                lastSession.getSequence(),
                                seq - currentSeq - 1
                        );

                        store.insertMsgCache(lastSession, batch);

                        otp = new OtpSecretHolder(msg.getBody(), batch.getSequence(), batch.getKey().trim());
                        for (Body b : msg.getBodies()) {
                            msg.removeExtension(b);
                        }

                        AppLogger.log("E2EE:- Decrypted Case 3.5: " + stanzaId, null);
                    }
                    // The root key moves only for valid decryptions that are ahead of the session
                    // (the in-order and gap cases). Decryptions with cached keys leave the session
                    // unchanged.
                    if (otp.isValid() && currentSeq < seq) {
                        store.updateSessionRootKey(username, lastSession.getRecipientId(), otp);
                    }

                    String plainText = otp.getDecryptedValue();

                    if (noneExtension != null) {
                        groupKeyExchange.handleGroupResetRequest(fromJidStr, plainText);
                        return null;
                    } else if (groupSetup != null) {
                        processGroupSetup(fromJidStr, plainText);
                        return null;
                    } else {
                        // An ordinary chat message whose result is invalid or empty gets reply
                        // 3013 instead of an empty body.
                        if (!otp.isValid() || otp.getDecryptedValue().isEmpty()) {
                            return sendDecryptFailureReply(msg, ehe, fromJidStr1, "3013");
                        } else {
                            msg.setBody(otp.getDecryptedValue());
                            return msg;
                        }
                    }
                } else {
                    // Reached when there is no session and the sequence is above 1, or when a
                    // session exists but the header sequence is 1 or less.
                    AppLogger.log("E2EE:- Decryption failed Case 4: null and seq num >1" + stanzaId, null);
                    return sendDecryptFailureReply(msg, ehe, fromJidStr1, "4001");
                }
            } catch (Exception e) {
                AppLogger.log("E2EE:- Decryption failed error: " + e.getMessage(), e);
                // Any exception in this branch is answered with code 5003.
                return sendDecryptFailureReply(msg, ehe, fromJidStr1, "5003");
            }
        } else if(otpExtension != null){

            try {
                // Logs the full stanza XML, including the encrypted body, before decryption.
                AppLogger.log("E2EE:-RECEIVE-Enc-OTP\n" + msg.toXML("").toString(), null);

                String seq = otpExtension.getSequence();
                String type = otpExtension.getType();
                msg.getFrom().toString();
                String body = msg.getBody();
                MessageWrapper wrapper = new MessageWrapper(body);
                wrapper.getMessage();
                // Type "E3" carries the whole body as ciphertext. Other types carry JSON whose "M"
                // field is the ciphertext, and their result is written back into the parsed
                // MessageWrapper so its other fields are kept.
                if (type.equals("E3")) {

                    // OTP payloads are decrypted with the header's sequence and the local private
                    // key, without any stored session.
                    OtpSecretHolder otp = new OtpSecretHolder(msg.getBody(),
                            seq,
                            PreferenceStore.getString(GIMApplication.getContext(), "MY_PRI_KEY").trim());

                    for (Body b : msg.getBodies()) {
                        msg.removeExtension(b);
                    }
                    if (otp.isValid()){
                        if (otp.getDecryptedValue().isEmpty()) {
                            // Empty or invalid OTP results return null, so the stanza is dropped
                            // silently and no failure reply is sent.
                            return null;
                        } else {
                            msg.setBody(otp.getDecryptedValue());
                            return msg;
                        }

                    }
                    else{
                        return null;
                    }
                } else {

                    JSONObject outer = new JSONObject(msg.getBody());
                    body = (String) outer.get("M");
                    OtpSecretHolder otp = new OtpSecretHolder(body, seq, PreferenceStore.getString(GIMApplication.getContext(), "MY_PRI_KEY").trim());
                    for (Body b : msg.getBodies()) {
                        msg.removeExtension(b);
                    }
                    if (!otp.isValid() || otp.getDecryptedValue().isEmpty()) {
                        return null;
                    } else {
                        wrapper.setMessage(otp.getDecryptedValue());
                        msg.setBody(wrapper.getWrappedMessageToSend());
                        return msg;
                    }
                }
            }catch (JSONException e){
                // Only JSONException is caught here; any other exception from this branch
                // propagates out of decrypt.
                AppLogger.log(e.getMessage(), e);
                return null;
            }

        }else if (noneExtension != null){
            // A reset request with no encryption header passes the body to handleGroupResetRequest
            // as it is.
            GroupKeyExchange groupKeyExchange = new GroupKeyExchange();
            groupKeyExchange.handleGroupResetRequest(fromJidStr, msg.getBody());
            return null;

        }else if (groupSetup != null){
            // A group setup with no encryption header is parsed directly from the body.
            String body = msg.getBody();

            processGroupSetup(fromJidStr, body);
            return null;

        } else {
            // Stanzas with none of the known extensions are returned unchanged.
            return msg;
        }
    }

    /**
     * Handles a group setup v2 payload: an outer JSON "M" string holding the group JID "oj",
     * session key "gse", sender number "sn", issuer key "ik", and an entry for each recipient
     * keyed by username. It returns true when the caller should record the stanza as handled,
     * including parse failure or a failed key decryption after a reset is sent. It returns false
     * when this user's entry is missing, its sequence is not 1, the group key is empty, or a later
     * step throws.
     */
    public static boolean processGroupSetupV2(String groupPubKeyId, String message) {
        E2eeStore store;
        JSONObject inner;
        String groupid;
        String strSessionKey;
        int sn = 0;
        String username;
        String domain;
        String iss;
        try {
            store = new E2eeStore(GIMApplication.getContext());
            JSONObject outer = new JSONObject(message);
            String innerJson = (String) outer.get("M");
            inner = new JSONObject(innerJson);

            groupid = inner.getString("oj");
            strSessionKey = inner.getString("gse");

            // The cast unboxes the parsed number and needs an Integer. Any other type throws and
            // ends in the parse-failure return.
            sn = (int) inner.get("sn");

            // username and domain here come from the group JID, not the sender. They key the
            // incoming session and the lookup of stored messages.
            username = groupid.split("@")[0];
            domain = groupid.split("@")[1];
            iss = inner.getString("ik");
        } catch (Exception e) {
            AppLogger.log("E2EE:-Grp Setup v2 exception: " + e.getMessage(), e);
            // A malformed payload returns true, so the caller records the stanza and a redelivery
            // is not parsed again.
            return true;
        }
        try {
            String myJid = UserSession.getUsername();

            IncomingSession incomingSession = null;

            // the keys meant for this user are stored under the user's own name
            String myKeySet = inner.getString(myJid);
            JSONObject myInner = new JSONObject(myKeySet);
            String ek = myInner.getString("ek");
            String se = myInner.getString("se");
            long sq = (int) myInner.get("sq");
            String gk = myInner.getString("gk");
            // Only an entry whose sequence is 1 starts a session; any other value is logged and
            // returns false.
            if (sq == 1) {

                try {
                    // The encrypted group key "gk" is decrypted using the issuer key "ik", the
                    // entry's "ek" and the local private key. "se" goes in the position where
                    // decrypt's header branch passes the group id.
                    incomingSession = new IncomingSession(
                            gk.trim(),
                            iss.trim(),
                            ek.trim(),
                            PreferenceStore.getString(GIMApplication.getContext(), "MY_PRI_KEY").trim(),
                            0,
                            se,
                            AppInfo.getAppVersion(GIMApplication.getContext()),
                            username,
                            domain,
                            'R',
                            false
                    );

                } catch (Exception e) {
                    AppLogger.log("", null);
                }

                // If the group key cannot be decrypted, a reset is sent for the group. true is
                // still returned so the stanza counts as handled.
                if (incomingSession == null || incomingSession.getPlainText() == null || incomingSession.getPlainText().isEmpty()) {
                    GroupKeyExchange gk1 = new GroupKeyExchange();
                    gk1.sendResetMessage(groupid, groupid, groupPubKeyId);
                    return true;
                }

                String groupKey = incomingSession.getPlainText();
                store.insertIncomingSession(incomingSession);

                ContactManager cm = new ContactManager(GIMApplication.getContext());
                // The issuer key is saved to the contact named by the group's local part only when
                // it equals the first contact key returned for the group JID.
                if (isServerPubKey(groupid, iss.trim())) {
                    cm.updatePublicKey(username, iss.trim());
                }

                if (!groupKey.isEmpty()) {

                    E2eeGroupSession group = new E2eeGroupSession();
                    group.setGroupId(groupid);
                    group.setGroupKey(groupKey);
                    // The session's username is the sender JID passed in by decrypt, while version
                    // one takes it from the payload's "gj" field.
                    group.setUsername(groupPubKeyId);
                    group.setSenderNumber(sn);
                    group.setSessionKey(strSessionKey);
                    group.setSequence(1);
                    group.setTimestamp(System.currentTimeMillis());

                    E2eeStore store1 = new E2eeStore(GIMApplication.getContext());
                    store1.insertReceivingGroupSession(group);

                    AppLogger.log("E2EE:- New Group Setup stored: username: " + group.getUsername() + "session " + group.getGroupId(), null);
                    // As in version one, received "DFG" records that failed before this session
                    // existed are retried with the new session.
                    List<E2eeMessageRecord> storedMessages = store1.fetchStoreMessages(
                            group.getGroupId(),
                            group.getGroupKey(),
                            username,
                            domain,
                            "DFG",
                            "R"
                    );
                    if (storedMessages != null) {
                        AppLogger.log("E2EE:- trying to recover messages", null);
                        GroupKeyExchange gk1 = new GroupKeyExchange();
                        gk1.decryptOldMessages(storedMessages, group);
                    }
                    return true;
                } else {
                    AppLogger.log("E2EE:- Group Key empty", null);

                }

            } else {
                AppLogger.log("E2EE:- Incorrect sequence for Group setup", null);

            }
        } catch (Exception e) {
        }
        return false;

    }
    /**
     * Returns true only when the contact list for the JID is non-empty and its first key, trimmed,
     * equals pubKey. A null list, a null key or a failed lookup throws and returns false.
     */
    private static boolean isServerPubKey(String jid, String pubKey) {
        try {
            List<GimContact> contacts = new ContactSync(GIMApplication.getContext()).fetchContactsForJid(jid, false);
            return !contacts.isEmpty() && pubKey.equals(contacts.get(0).getPubKey().trim());
        } catch (Exception e) {
            AppLogger.log("E2EE:- Public key lookup failed: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Changes the message in place: every body is removed and replaced with a wrapped CANNOT_READ
     * text that ends with the error code, for example "Unable to decrypt this message. G1001". The
     * same object is returned.
     */
    public static Message wrapUndecryptable(Message msg, String error) {
        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        wrapper.setContentType(MessageWrapper.ContentType.CANNOT_READ);
        wrapper.setMessage("Unable to decrypt this message. " + error);
        String strMessageToSend = wrapper.getWrappedMessageToSend();

        for (Body b : msg.getBodies()) {
            msg.removeExtension(b);
        }
        msg.setBody(strMessageToSend);
        return msg;
    }
    /**
     * Shows a failure notice locally and sends the peer a reply carrying our public key and the
     * failed stanza id, so it can reset and resend, as the reset-response branch of decrypt does
     * on the other side. fromJid must contain '@', or from[1] throws, and ehe must be non-null.
     */
    public static Message sendDecryptFailureReply(Message msgRcvd, E2eeHeaderExtension ehe, String fromJid, String error) {
        String[] from = fromJid.split("@");
        String jid = from[0];
        String domain = from[1];
        PubKeyExtension groupSetup = (PubKeyExtension) msgRcvd.getExtension("urn:xmpp:e2ee_gs");
        NoneExtension noneExtension = (NoneExtension) msgRcvd.getExtension("urn:xmpp:e2ee_grr");
        Context ctx = GIMApplication.getContext();
        E2eeStore store = new E2eeStore(ctx);
        Context ctx2 = GIMApplication.getContext();
        ContactManager contactManager = new ContactManager(ctx2);

        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        wrapper.setContentType(MessageWrapper.ContentType.CANNOT_READ);

        // Code 1011, a failed contact fetch, is shown as "Waiting for this message." instead of a
        // decryption failure.
        if (error.equals("1011")){
            wrapper.setMessage("Waiting for this message.");
        } else{
            wrapper.setMessage("Unable to decrypt this message. " + error);
        }
        String strMessageToSend = wrapper.getWrappedMessageToSend();

        for (Body b : msgRcvd.getBodies()) {
            msgRcvd.removeExtension(b);
        }
        msgRcvd.setBody(strMessageToSend);
        // The reply's body is a wrapped empty TEXT message. All reset data travels in the
        // GroupKeyExtension.
        MessageWrapper wrapper1 = new MessageWrapper();
        wrapper1.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        wrapper1.setContentType(MessageWrapper.ContentType.TEXT);
        String kk = "";
        wrapper1.setMessage(kk);
        String msg = wrapper1.getWrappedMessageToSend();
        try {
            if (false){
                throw (XmppStringprepException) null;
            }
            Message rply = new Message(fromJid, msg);
            // The received stanza id is placed in the extension so the peer can identify which
            // message to resend.
            String stanzaid = msgRcvd.getStanzaId();

            E2eeMessageRecord m = new E2eeMessageRecord();
            m.setMessageText(kk);

            GroupKeyExtension grpResp = new GroupKeyExtension(
                    ehe.getSequence(),
                    ehe.getGroupId(),
                    PreferenceStore.getString(GIMApplication.getContext(), "MY_PUB_KEY").trim(),
                    "",
                    stanzaid,
                    "v2"
            );

            rply.addExtension(grpResp);
            // The reply gets its own random id prefixed "OR". The outgoing record stores both that
            // id and, as the reference, the failed stanza's id.
            stanzaid = "OR" + UUID.randomUUID();
            rply.setStanzaId(stanzaid);
            E2eeStore s = new E2eeStore(GIMApplication.getContext());
            long currentSeconds = System.currentTimeMillis();
            m.setMessageType("OR");
            m.setGroupId(ehe.getGroupId());
            m.setStanzaId(stanzaid);
            m.setMessageBody(rply.getBody());
            m.setChatWith(jid);
            m.setUserName(UserSession.getUserId());
            m.setChatWithDomain(domain);
            m.setBotFlag("N");
            // Saved as an outgoing ('S') record of type "OR" through the same store call used for
            // received records.
            m.setDirection("S");
            m.setTimestamp(currentSeconds);
            m.setSequence(ehe.getSequence());
            m.setRefStanzaId(msgRcvd.getStanzaId());
            s.saveReceivedMessage(m);

            GIMXMPPConnection xmppConnection = GIMXMPPConnection.getInstance(GIMApplication.getContext());
            xmppConnection.sendEncryptedMessage(rply);

        }  catch (XmppStringprepException e1) {
            AppLogger.log(e1.getMessage(), e1);
        }
        // For reset-request or group-setup stanzas null is returned, so no notice appears.
        // Ordinary messages return the notice.
        if (groupSetup == null && noneExtension == null){
            return msgRcvd;
        }
        return null;
    }

    /**
     * Inserts a local INFO_SUCCESS notice about encryption into the one-to-one chat and broadcasts
     * a new-message intent so the chat view picks it up. It is called when a new receiving session
     * is established.
     */
    public static void addSecurityNotice(String chatWithUserName, String authorUserName, Message msg) {
        MessageStore2 chatStore = new MessageStore2(GIMApplication.getContext());

        MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage("Messages to this chat are secured with end to end encryption");
        wrapper.setContentType(MessageWrapper.ContentType.INFO_SUCCESS);
        wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);

        ChatClass cc = new ChatClass();

        // The stanza id is the MD5 of the chat partner's JID, so every notice for the same partner
        // has the same id.
        String stanza = md5Hex(chatWithUserName);

        cc.setStanzaId(stanza);
        long now = System.currentTimeMillis();
        try {
            // For delayed (offline) stanzas the notice is timed from the delay stamp, checking the
            // current namespace first and then the older jabber:x:delay one. Otherwise it uses
            // now.
            if (msg.getExtension("urn:xmpp:delay") != null) {
                DelayInformation di = (DelayInformation) msg.getExtension("delay", "urn:xmpp:delay");
                if (di == null) {
                    di = (DelayInformation) msg.getExtension("x", "jabber:x:delay");
                }
                if (di != null) {
                    now = di.getStamp().getTime();
                } else {
                    now = System.currentTimeMillis();
                }
            } else {
                now = System.currentTimeMillis();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // Places the notice 1,000,000 ms (about 16.7 minutes) before the triggering message's
        // time.
        cc.setInsert_time(now - (1000000));
        cc.setMessage(wrapper.getWrappedMessageToSend());
        cc.setAuthorUserName(authorUserName);
        // Acknowledgement and read flags are preset because this notice is local and never sent or
        // delivered.
        cc.setReceiver_ackYN("Y");
        cc.setBotYN("N");
        cc.setIsGroup(false);
        cc.setMeReadYN("Y");
        cc.setSent_ackYN("E");
        cc.setList(false);
        cc.setChatWithUserName(chatWithUserName);
        cc.setMessageType(MessageType.typeName(MessageType.Type.INFO_SUCCESS));
        chatStore.insertMessage(cc);

        // The broadcast is limited to this app's package and requires the app's permission to
        // receive.
        Intent iin = new Intent("in.nic.gimkerala.gimpack.newmessage");
        iin.setPackage(GIMApplication.getContext().getPackageName());
        iin.putExtra("b_from", authorUserName);
        iin.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", stanza);
        GIMApplication.getContext().sendBroadcast(iin, "in.nic.gimkerala.GIMPERMISSION");
    }

    /**
     * Usage: md5Hex("foo") // e.g. "acbd18db4cc2f85cedef654fccc4a4d8"
     */
    public static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // input.getBytes uses the platform default charset, so the hash of non-ASCII input
            // depends on that charset.
            byte[] digest = md.digest(input.getBytes());
            // BigInteger(1, ...) -> positive signum; toString(16) -> HEX (lowercase)
            String hex = new BigInteger(1, digest).toString(16);
            // pad to 32 hex chars (MD5 -> 128 bits -> 32 hex digits)
            while (hex.length() < 32) {
                // For example, a digest whose first byte is 0x05 gives only 31 hex digits after
                // BigInteger drops the leading zero, so one "0" is added.
                hex = "0" + hex;
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a standard MessageDigest algorithm, so this path is not expected; it is
            // rethrown unchecked to keep the signature simple.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fixed past timestamp used as the retry time for group messages with sequence 1
     * that arrive before their session. The literal is parsed in the device's default time zone,
     * so the result varies with that zone. If parsing fails, a fixed constant is returned instead.
     */
    public static long getReferenceTimeMillis() {

        SimpleDateFormat formatter = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");

        try {
            // Set a past date
            Date date = formatter.parse("22-03-2011 11:18:32");

            long timeMilliseconds = date.getTime();
            AppLogger.log("Given Time in milliseconds : " + timeMilliseconds, null);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Converting through Calendar gives the same millisecond value as date.getTime(); both
            // are logged.
            long timeMillis = calendar.getTimeInMillis();

            AppLogger.log("Given Time in milliseconds : " + timeMillis, null);
            return timeMillis;

        } catch (Exception e) {
            AppLogger.log("Past Time fails : " + e.getMessage(), null);
            return 999999999;

        }
    }

}
