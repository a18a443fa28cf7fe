/*
 * Turns an outgoing one-to-one chat message into an end-to-end encrypted one when the recipient
 * qualifies, and otherwise returns it untouched. encryptOutgoing looks up the recipient contact
 * and, if no public key is stored, refreshes it through a contact sync; it encrypts only for
 * contacts on E2EE version v2 with a 124-character public key. When E2eeStore already holds a
 * session, it encrypts through EncryptedPayload. Otherwise it creates and stores a new
 * E2eeSession, records the sent message, inserts a local info row announcing encryption and
 * broadcasts that row within the app's package. md5Hex supplies the fixed stanza id for that info
 * row.
 */
package app.core;

import android.content.Intent;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jxmpp.jid.impl.JidCreate;

public class E2eeMessageSender {

        /**
         * Returns the original message in every skipped case and a new encrypted message
         * otherwise; on an exception it returns whatever was built so far, which may be null.
         */
        public static Message encryptOutgoing(Message message) {

        String myPriKey = PreferenceStore.getString(GIMApplication.getInstance(), "MY_PRI_KEY");
        myPriKey.trim().isEmpty();

        String message_stanza = message.getStanzaId();
        String destination = message.getTo().asBareJid().toString();

        // Messages to the two bot addresses are never encrypted and skip the contact lookup
        // entirely.
        if (destination.startsWith("cbot-chat.example@") || destination.startsWith("lbot-chat.example@")) {
                return message;
        }

        GimContact dbstorecontact = new ContactManager(GIMApplication.getInstance()).findContact(destination);
        // A contact whose E2EE version is null or empty gets the message in plain text.
        if (dbstorecontact.getE2ee_version() == null || (dbstorecontact.getE2ee_version() != null && dbstorecontact.getE2ee_version().isEmpty()))
        {
                return message;
        }

        // With no stored public key the contact is fetched again; if the sync returns an empty
        // list, get(0) throws, the error is logged and the stored contact is kept.
        if (dbstorecontact.getPubKey() == null || (dbstorecontact.getPubKey() != null && dbstorecontact.getPubKey().isEmpty())) {
                List<GimContact> contacts_new = new ContactSync(GIMApplication.getInstance()).fetchContactsForJid(destination, false);

                try {
                        dbstorecontact = contacts_new.get(0);
                } catch (Exception e)
                {
                        AppLogger.log("E2EE:- Contact Sync failed (E2EE send)", e);
                }
        }



        boolean is_legitimate_e2ee = false;
        if (dbstorecontact != null) {

                if(dbstorecontact.getE2ee_version() != null)
                {
                        // Only version v2 with a public key of exactly 124 characters qualifies;
                        // any other version or key length ends in plain sending below.
                        if (dbstorecontact.getE2ee_version().equals("v2") && dbstorecontact.getPubKey() != null && dbstorecontact.getPubKey().length() == 124){
                                is_legitimate_e2ee = true;
                        }
                }
        }



        GroupKeyExtension gkey_ext = (GroupKeyExtension) message.getExtension("urn:xmpp:ge2eehv1_r");
        GroupE2eeExtension grp_ext = (GroupE2eeExtension) message.getExtension("urn:xmpp:e2ee_gr");


        // A message carrying either group extension is returned unchanged, before any one-to-one
        // encryption is tried.
        if (gkey_ext != null || grp_ext != null) {
                return message;
        }


        if (!is_legitimate_e2ee) {

                if (!destination.startsWith("cbot-chat.example@") && !destination.startsWith("lbot-chat.example@")) {
                        AppLogger.log("Case4:Sending Plain", null);
                        return message;
                }
        }

        Message sent = null;
        try {

         PubKeyExtension pb_ext = (PubKeyExtension) message.getExtension("urn:xmpp:e2ee_gs");
         NoneExtension nn_ext = (NoneExtension) message.getExtension("urn:xmpp:e2ee_grr");

         E2eeStore e2eeStore = new E2eeStore(GIMApplication.getInstance());

         // The bare JID is split at '@' into user and domain parts, which the session store uses
         // as its key.
         String[] out_temp = destination.split("@");
         String userPart = out_temp[0];
         String domainPart = out_temp[1];
         String publicKeyExt = "";


        // The recipient key is taken first from the none-extension value, then from the
        // pubkey-extension type, and only then from the contact's stored key; a failure in that
        // last step leaves it empty.
        if (nn_ext != null)
         {
                 publicKeyExt = nn_ext.getValue();


         }

         else if (pb_ext != null)
                publicKeyExt = pb_ext.getType();


         else {


                         try {
                                 publicKeyExt = dbstorecontact.getPubKey().trim();
                         } catch (Exception x) {

                                 AppLogger.log("Pub key error: " + x.getMessage(), null);

                         }
         }

         E2eeSession session;
         EncryptedPayload payload;

                 // Looks up a session for this user and domain in send direction 'S'; a non-null
                 // result selects the existing-session path.
                 PublicKeyInfo key_id = e2eeStore.fetchOtoSessionAndBumpSeq
                         (userPart, domainPart, 'S');


                 MessageCorrectExtension tmp = (MessageCorrectExtension) message.getExtension(MessageCorrectExtension.NAMESPACE);
                 String originalStanza_id = "";
                 if (tmp != null) originalStanza_id = tmp.getIdInitialMessage();
                 if (key_id != null) {

                         // Existing session: the body is encrypted with the stored public key and
                         // the trimmed key id, and the stanza id and header are added after the
                         // if/else.
                         payload = new EncryptedPayload(message.getBody(), key_id.getPublicKey(), key_id.getKeyId().trim(), "");


                         sent = new Message(destination, payload.getEncodedPayload());


                 } else {

                         AppLogger.log("Pub key reciever: "+publicKeyExt, null);
                         // New session: built from our trimmed private key, the recipient key
                         // chosen above, sequence 0 and the plain body, then stored before the
                         // message is built.
                         session =
                                new E2eeSession
                                        (PreferenceStore.getString(GIMApplication.getInstance(), "MY_PRI_KEY").trim(),
                                                publicKeyExt, 0L, message.getBody(), AppInfo.create(GIMApplication.getInstance()),
                                                userPart, domainPart, 'S', Boolean.FALSE, Boolean.FALSE);

                         e2eeStore.insertOrReplaceSession(session);

                         // The header carries the sender and recipient ids, the session key
                         // material and our own trimmed public key.
                         E2eeHeaderExtension header = new E2eeHeaderExtension(session.getSenderId(), session.getRecipientId(), session.getKeyMaterial(),
                                 PreferenceStore.getString(GIMApplication.getInstance(), "MY_PUB_KEY").trim());

                         // Reuses the original stanza id, so the encrypted message keeps the
                         // caller's id.
                         sent = StanzaBuilder.buildMessage(message_stanza)

                                 .setBody(session.getEncryptedBody())
                                 .ofType(Message.Type.chat)
                                 .from(JidCreate.from(UserSession.getUsername()))
                                 .to(JidCreate.from(destination))
                                 .build();

                         sent.addExtension(header);

                         // At most one extension is added, in priority order: a message correction
                         // first, then the none marker, then the pubkey marker; the
                         // existing-session path below applies the same order.
                         if (tmp != null) sent.addExtension(new MessageCorrectExtension(originalStanza_id));
                         else if (nn_ext != null)
                                 sent.addExtension(new NoneExtension("n"));
                         else
                         if (pb_ext != null) sent.addExtension(new PubKeyExtension("s"));

                         E2eeStore e2eeStoreMessageStatus = new E2eeStore(GIMApplication.getInstance());

                         // Records the send as type OS, direction S and ack N, keyed by the
                         // original stanza id.
                         E2eeMessageRecord metadata = new E2eeMessageRecord();
                         metadata.setMessageType("OS");
                         metadata.setRecipientId(session.getRecipientId());
                         metadata.setSenderId(session.getSenderId());
                         metadata.setStanzaId(message_stanza);
                         metadata.setUserPart(userPart);
                         metadata.setDomainPart(domainPart);
                         metadata.setUsername(UserSession.getUsername());
                         metadata.setAckFlag("N");
                         metadata.setDirection("S");
                         metadata.setTimestamp(System.currentTimeMillis());

                         e2eeStoreMessageStatus.saveStoredMessage(metadata);


                         //write chat info





                         MessageStore2 store = new MessageStore2(GIMApplication.getInstance());
                         MessageWrapper w = new MessageWrapper();
                         w.setMessage("Messages to this chat are secured with end to end encryption");
                         w.setContentType(MessageWrapper.ContentType.INFO_SUCCESS);
                         w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                         long ts = System.currentTimeMillis();
                         ChatClass cc = new ChatClass();
                         // The id is the MD5 of the destination, so every new session with the
                         // same contact yields the same info-row id.
                         String myuuid = md5Hex(destination);
                         cc.setStanzaId(myuuid);
                         // Backdated from the current time by 1,000,000 ms, about 16.7 minutes.
                         cc.setInsert_time(ts - 1000000);
                         cc.setMessage(w.getWrappedMessageToSend());
                         cc.setAuthorUserName(UserSession.getUsername());
                         cc.setReceiver_ackYN("Y");
                         cc.setBotYN("N");
                         cc.setIsGroup(false);
                         cc.setMeReadYN("Y");
                         cc.setSent_ackYN("E");
                         cc.setChatWithUserName(destination);
                         cc.setList(false);
                         cc.setMessageType(MessageType.typeName(MessageType.Type.INFO_SUCCESS));

                         store.insertMessage(cc);

                         Intent msgIntent = new Intent("in.nic.gimkerala.gimpack.newmessage");
                         msgIntent.setPackage(GIMApplication.getInstance().getPackageName());
                         msgIntent.putExtra("b_from", destination);
                         msgIntent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", myuuid);
                         // Only receivers in this app's package that hold the named permission get
                         // the broadcast.
                         GIMApplication.getInstance().sendBroadcast(msgIntent, "in.nic.gimkerala.GIMPERMISSION");


                         return sent;
                 }

         // Reached only on the existing-session path, because the new-session branch has already
         // returned.
         sent.setStanzaId(message_stanza);

         sent.addExtension(new E2eeHeaderExtension(payload.getSenderKeyId(), key_id.getKeyIdentifier(), "", ""));

         if (tmp != null) sent.addExtension(new MessageCorrectExtension(originalStanza_id));
         else if (nn_ext == null && pb_ext != null) sent.addExtension(new PubKeyExtension("s"));
         else if (nn_ext != null) sent.addExtension(new NoneExtension("n"));



         // The payload is stored against the key identifier only after the message is fully built.
         e2eeStore.updateSessionKeys(key_id.getKeyIdentifier(), payload);
         return sent;


        } catch (Exception e) {
            // Errors are logged and not rethrown.
            AppLogger.log("E2EE:-SEND-E2EE:Exception: "+e, null);
            return sent;
         }


            }

/**
 * Hex-encodes the MD5 of the string's default-charset bytes. Signum 1 keeps the BigInteger
 * positive, and toString(16) drops leading zeros, so the loop pads back to 32 digits: a digest
 * starting with byte 0x0a gives 31 digits and gets one '0' prepended.
 */
public static String md5Hex (String message) {
        try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                BigInteger temp = new BigInteger(1, md.digest(message.getBytes()));
                String myuuid =temp.toString(16);
                while(myuuid.length()<32)
                {myuuid="0"+myuuid;}
                return myuuid;
        } catch (NoSuchAlgorithmException e) {
                // MD5 is a MessageDigest algorithm that every Java platform must provide, so this
                // path is not expected to run.
                throw new RuntimeException(e);
        }
}
        }
