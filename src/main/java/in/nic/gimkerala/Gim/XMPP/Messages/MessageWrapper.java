/*
 * Holds one chat message's payload in mutable fields and converts it to and from a compact JSON
 * object keyed by short codes: "M" for the body, "T" for the response type, "C" for the content
 * type, "O", "I", "A" and "t" for a quoted original, "L…" keys for list data, "S", "SG" and "_…"
 * keys for file data, and "T…" keys for format data. Parsing runs through setObject, which both
 * the string and the ChatClass constructors call. setObject fills the fields and raises the has*
 * flags that record which keys were present. The two getWrappedMessageToSend overloads read the
 * same fields back out, and they write the quoted-original keys only for FORWARD and REPLY.
 * getForwardMessage rewrites the instance's own fields into a forward before serialising it, so it
 * changes state as a side effect.
 */
package in.nic.gimkerala.Gim.XMPP.Messages;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.AppLogger;
import app.core.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a primitive, an enum or a String, so the whole state can be copied with clone.
 */
public class MessageWrapper implements Cloneable {
    /**
     * getMediaDescription and getFileInfo return this in place of null, so callers of those two
     * getters never get null.
     */
    private static String EMPTY = "";
    /**
     * Both are copied from the chat record in the ChatClass constructor. In getForwardMessage, any
     * group message can qualify as a forward, while a one-to-one message qualifies only when
     * isSent is false.
     */
    public boolean isSent, isGroup;
    private String message;
    private String mediaDescription;
    /**
     * listMessagePriority starts as "N" and the other list fields as empty strings. So a list
     * message serialised without these being parsed or set still writes "LP" as "N" and the other
     * list keys with empty values. messageId holds the chat record's stanza id and becomes the
     * quoted id in getForwardMessage.
     */
    private String originalMessage,
            wrappedMessage, messageId, originalMessageId, listMessagePriority = "N",
            listAuthor = "", listAuthorEmail = "",
            listAuthorDesignation = "", listAuthorJid = "",
            listOffice = "", linkMetadata = "";
    /**
     * This stays null until setObject or setResponseType assigns it. Both serialisers write "T"
     * only when it is non-null, and they use it to decide whether the quoted-original keys are
     * written.
     */
    private WrapperType responseType;
    /**
     * contentType comes from "C" and decides whether setObject treats the message as a file.
     * originalMessageContentType is the quoted message's type, carried under lowercase "c".
     */
    private ContentType contentType, originalMessageContentType;
    private String originalMessageAuthor;
    private String messageAuthor;
    private String originalMessageMetaData;
    /**
     * The value is in milliseconds since the epoch. Both serialisers treat 0 as absent and then
     * leave out the "t" key.
     */
    private long originalMessageTime;
    /**
     * Each presence flag starts false. setObject raises the flag for each key it finds. The
     * serialisers raise hasOriginalMessageContentType and hasOriginalMessageMetaData when they
     * write "c" or "m". getForwardMessage sets or clears the quoted-original flags as it rewrites
     * the message.
     */
    private boolean hasMessage = false,
            hasResponseType = false, hasContentType = false,
            hasOriginalMessage = false, hasOriginalMessageAuthor = false,
            hasOriginalMessageId = false, hasOriginalMessageContentType = false,
            hasOriginalMessageTime = false,
            hasFile = false,
            hasOriginalMessageMetaData = false;
    // hasResponseType means responseType is not null.
    private boolean isFile;
    /**
     * Each of these file and encryption strings defaults to empty. setObject copies each one from
     * its own key, and both serialisers write it back only when it is non-null and non-empty, so
     * an empty value round-trips as an absent key.
     */
    private String tags = "", salt = "",
            fileSignature = "", fileName = "", fileActContentType = "",
            fileKey = "", fileHMACKey = "", fileHMAC = "",
            fileHash = "", initialVec = "";
    /**
     * This gates the list-author block in setObject and in both serialisers.
     */
    private boolean isListMessage = false;
    /**
     * A list reply carries author, designation, jid and office, but no priority or email.
     */
    private boolean isListReply = false;
    /**
     * setObject raises this when "_FE" holds a non-empty key. An empty "_FE" leaves it as it was.
     */
    private boolean isFileEncrypted = false;
    /**
     * thumbNail, fileInfo, authorName and authorDesignation default to null and are written out
     * only when non-null and non-empty.
     */
    private String thumbNail;
    /**
     * The serialisers write this as "f" whenever it is non-null, even when empty. getLocalFile
     * turns null into an empty string.
     */
    private String localFile;
    private String fileInfo;
    private String authorName, authorDesignation;
    //Format related variables
    private String fmt_hmac_key = "",
            fmt_tsig = "", fmt_org_pub = "",
            fmt_depth = "",
            fmt_org_pub_sig = "";
    /**
     * setObject sets this true only when all five format keys "THK", "TSG", "TPK", "TKSG" and
     * "TDP" are present. The individual format setters below do not change it.
     */
    private boolean fmt_active = false;

    /**
     * Every field stays at its default and responseType is null, so a message built this way gets
     * no "T" key until a type is set.
     */
    public MessageWrapper() {
    }

    /**
     * If the text is not valid JSON, setObject logs the error and the instance keeps its defaults.
     */
    public MessageWrapper(String originalMessage) {
        setObject(originalMessage);
    }

    /**
     * Parses the stored body first, then overwrites author, id and attachment path from the chat
     * record. Because localFile is assigned after setObject, whatever getAttachmentPath returns
     * replaces any "f" value from the JSON.
     */
    public MessageWrapper(ChatClass chatClass) {
        setObject(chatClass.getMessage());
        messageAuthor = chatClass.getAuthorJid();
        messageId = chatClass.getStanzaId();
        localFile = chatClass.getAttachmentPath();
        isSent = chatClass.isSent();
        isGroup = chatClass.isGroup();
        // The flag is raised before the date is read. If reading the date throws, the flag stays
        // true and originalMessageTime keeps the value setObject gave it, which is 0 when the JSON
        // had no "t".
        hasOriginalMessageTime = true;
        try {
            originalMessageTime = chatClass.getDatetime().getTime();
        } catch (Exception e) {
        }
    }

    /**
     * Maps a one-letter type code to WrapperType, and any unrecognised code falls back to
     * ORIGINAL; for example "X" gives ORIGINAL. The argument must be non-null, since equals is
     * called on it.
     */
    public static WrapperType getType(String type) {
        if (type.equals("O")) {
            return WrapperType.ORIGINAL;
        }
        if (type.equals("F")) {
            return WrapperType.FORWARD;
        }
        if (type.equals("R")) {
            return WrapperType.REPLY;
        }
        if (type.equals("A")) {
            return WrapperType.REPLY_ALL;
        }
        if (type.equals("C")) {
            return WrapperType.CC;
        }
        return WrapperType.ORIGINAL;
    }

    /**
     * Inverse of getType: for each of the five constants, getType(getTypeStringValue(t)) returns
     * t. A null argument maps to "O".
     */
    public static String getTypeStringValue(WrapperType type) {
        if (type == WrapperType.ORIGINAL) {
            return "O";
        }
        if (type == WrapperType.FORWARD) {
            return "F";
        }
        if (type == WrapperType.REPLY) {
            return "R";
        }
        if (type == WrapperType.REPLY_ALL) {
            return "A";
        }
        if (type == WrapperType.CC) {
            return "C";
        }
        return "O";
    }

    /**
     * Maps a one-letter content code to ContentType, and unknown codes such as "Z" become
     * INFO_SUCCESS. These letters are a separate code space from getType, so "C" here means
     * INFO_CALL_ACTIVITY while in getType it means CC. The argument must be non-null.
     */
    public static ContentType getContentType(String content) {
        if (content.equals("M")) {
            return ContentType.MEDIA;
        }
        if (content.equals("T")) {
            return ContentType.TEXT;
        }
        if (content.equals("W")) {
            return ContentType.INFO_WARNING;
        }
        if (content.equals("S")) {
            return ContentType.INFO_SUCCESS;
        }
        if (content.equals("N")) {
            return ContentType.CANNOT_READ;
        }
        if (content.equals("G")) {
            return ContentType.INFO_GROUP_ACTIVITY;
        }
        if (content.equals("E")) {
            return ContentType.SERVER_ERROR;
        }
        if (content.equals("C")) {
            return ContentType.INFO_CALL_ACTIVITY;
        }
        if (content.equals("R")) {
            return ContentType.RECALL_MESSAGE;
        }
        return ContentType.INFO_SUCCESS;
    }

    /**
     * Inverse of getContentType for all nine constants. A null argument falls back to "S", which
     * getContentType reads back as INFO_SUCCESS.
     */
    public static String getContentTypeStringValue(ContentType contentType) {
        if (contentType == ContentType.MEDIA) {
            return "M";
        }
        if (contentType == ContentType.TEXT) {
            return "T";
        }
        if (contentType == ContentType.INFO_SUCCESS) {
            return "S";
        }
        if (contentType == ContentType.INFO_WARNING) {
            return "W";
        }
        if (contentType == ContentType.CANNOT_READ) {
            return "N";
        }
        if (contentType == ContentType.INFO_GROUP_ACTIVITY) {
            return "G";
        }
        if (contentType == ContentType.SERVER_ERROR) {
            return "E";
        }
        if (contentType == ContentType.INFO_CALL_ACTIVITY) {
            return "C";
        }
        if (contentType == ContentType.RECALL_MESSAGE) {
            return "R";
        }

        return "S";
    }

    /**
     * Each key is read only if present, and an absent key leaves its field at the current value.
     * Any exception, such as a non-numeric "t" passed to getLong, ends parsing at that key. Keys
     * read before it stay set and later keys are skipped.
     */
    private void setObject(String object) {
        try {
            JSONObject jsonObject = new JSONObject(object);
            if (jsonObject.has("M")) {
                hasMessage = true;
                message = jsonObject.getString("M");
            }

            // A missing "T" is treated as "O", and getType never returns null. So once this line
            // runs, responseType is non-null and hasResponseType is true.
            if (jsonObject.has("T")) {
                responseType = getType(jsonObject.getString("T"));
            } else {
                responseType = getType("O");
            }
            hasResponseType = true;
            if (jsonObject.has("A")) {
                originalMessageAuthor = jsonObject.getString("A");
                hasOriginalMessageAuthor = true;
            }
            if (jsonObject.has("I")) {
                originalMessageId = jsonObject.getString("I");
                hasOriginalMessageId = true;
            }
            if (jsonObject.has("O")) {
                originalMessage = jsonObject.getString("O");
                hasOriginalMessage = true;
            }
            // Lowercase keys belong to the quoted original: "t" is its time, "c" its content type
            // and "m" its metadata. Keys are case-sensitive, so these are distinct from uppercase
            // "T" and "C".
            if (jsonObject.has("t")) {
                originalMessageTime = jsonObject.getLong("t");
                hasOriginalMessageTime = true;
            }
            // Only a MEDIA content type raises hasFile, and "CD" is read only in that case. For
            // example, {"C":"T","CD":"x"} leaves mediaDescription null.
            if (jsonObject.has("C")) {
                contentType = getContentType(jsonObject.getString("C"));
                if (contentType == ContentType.MEDIA) {
                    hasFile = true;
                    if (jsonObject.has("CD")) {
                        mediaDescription = jsonObject.getString("CD");
                    }
                }
            }
            if (jsonObject.has("c")) {
                originalMessageContentType = getContentType(jsonObject.getString("c"));
                hasOriginalMessageContentType = true;
            }
            if (jsonObject.has("m")) {
                originalMessageMetaData = jsonObject.getString("m");
                hasOriginalMessageMetaData = true;
            }
            if (jsonObject.has("f")) {
                localFile = jsonObject.getString("f");
                hasOriginalMessageMetaData = true;
            }

            if (jsonObject.has("f")) {
                localFile = jsonObject.getString("f");
                hasOriginalMessageMetaData = true;
            }
            // Only the exact value "Y" counts; any other value, or a missing key, gives false.
            if (jsonObject.has("L")) {
                isListMessage = jsonObject.getString("L").equals("Y");
            } else {
                isListMessage = false;
            }
            if (jsonObject.has("LR")) {
                isListReply = jsonObject.getString("LR").equals("Y");
            } else {
                isListReply = false;
            }
            // For a list message, a missing "LJ" is derived from the email: "@" becomes "-" and a
            // fixed domain is appended after a new "@". So "user@host" becomes "user-host@"
            // followed by that domain. With no "LE" either, the email is still empty and the jid
            // is just "@" plus the domain.
            if (isListMessage) {
                if (jsonObject.has("LA")) {
                    listAuthor = jsonObject.getString("LA");
                }
                if (jsonObject.has("LP")) {
                    listMessagePriority = jsonObject.getString("LP");
                }
                if (jsonObject.has("LE")) {
                    listAuthorEmail = jsonObject.getString("LE");
                }
                if (jsonObject.has("LD")) {
                    listAuthorDesignation = jsonObject.getString("LD");
                }
                if (jsonObject.has("LJ")) {
                    listAuthorJid = jsonObject.getString("LJ");
                } else {
                    listAuthorJid = listAuthorEmail.replace("@", "-") + "@messaging.example";
                }
                if (jsonObject.has("LO")) {
                    listOffice = jsonObject.getString("LO");
                }
            }
            // A list reply reads only author, designation, jid and office. It has no jid fallback,
            // so a missing "LJ" leaves listAuthorJid as it was.
            if (isListReply) {
                if (jsonObject.has("LA")) {
                    listAuthor = jsonObject.getString("LA");
                }
                if (jsonObject.has("LD")) {
                    listAuthorDesignation = jsonObject.getString("LD");
                }
                if (jsonObject.has("LJ")) {
                    listAuthorJid = jsonObject.getString("LJ");
                }
                if (jsonObject.has("LO")) {
                    listOffice = jsonObject.getString("LO");
                }
            }
            if (jsonObject.has("TG")) {
                tags = jsonObject.getString("TG");
            }
            if (jsonObject.has("LM")) {
                linkMetadata = jsonObject.getString("LM");
            }
            if (jsonObject.has("TN")) {
                thumbNail = jsonObject.getString("TN");
            }
            if (jsonObject.has("FI")) {
                fileInfo = jsonObject.getString("FI");
            }
            if (jsonObject.has("AN")) {
                authorName = jsonObject.getString("AN");
            }
            if (jsonObject.has("AD")) {
                authorDesignation = jsonObject.getString("AD");
            }
            if (jsonObject.has("S")) {
                salt = jsonObject.getString("S");
            }
            if (jsonObject.has("SG")) {
                fileSignature = jsonObject.getString("SG");
            }
            if (jsonObject.has("_FN")) {
                fileName = jsonObject.getString("_FN");
            }
            if (jsonObject.has("_CT")) {
                fileActContentType = jsonObject.getString("_CT");
            }
            // Only a non-empty key marks the file as encrypted.
            if (jsonObject.has("_FE")) {
                fileKey = jsonObject.getString("_FE");
                if (!fileKey.isEmpty()) {
                    setFileEncrypted(true);
                }
            }
            if (jsonObject.has("_FHK")) {
                fileHMACKey = jsonObject.getString("_FHK");
            }
            if (jsonObject.has("_FH")) {
                fileHMAC = jsonObject.getString("_FH");
            }
            if (jsonObject.has("_FC")) {
                fileHash = jsonObject.getString("_FC");
            }
            if (jsonObject.has("_IV")) {
                setInitialVec(jsonObject.getString("_IV"));
            }

//FORMAT RELATED CODE
            Boolean hmac_key_found = false, tsig_found = false,
                    org_pub_found = false, org_pub_sig_found = false,
                    depth_found = false;
            // Each format value is stored as soon as its key is seen, and the five found flags
            // only decide fmt_active below. So a payload with some but not all of the keys still
            // fills those fields, and fmt_active stays false.
            if (jsonObject.has("THK")) {
                hmac_key_found = true;
                setFmt_hmac_key(jsonObject.getString("THK"));
            }
            if (jsonObject.has("TSG")) {
                tsig_found = true;
                setFmt_tsig(jsonObject.getString("TSG"));
            }
            if (jsonObject.has("TPK")) {
                org_pub_found = true;
                setFmt_org_pub(jsonObject.getString("TPK"));
            }
            if (jsonObject.has("TKSG")) {
                org_pub_sig_found = true;
                setFmt_org_pub_sig(jsonObject.getString("TKSG"));
            }
            if (jsonObject.has("TDP")) {
                depth_found = true;
                setFmt_depth(jsonObject.getString("TDP"));
            }
            if (hmac_key_found && tsig_found && org_pub_found && org_pub_sig_found && depth_found) {
                //set format active only if all the steps for setting format is executed.
                setFmt_active(true);
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so the constructors do not throw on a bad payload.
            // Callers cannot tell a partial parse from a full one.
            AppLogger.log(e.getMessage(), e);
        }
    }

    public String getLinkMetadata() {
        return linkMetadata;
    }

    public void setLinkMetadata(String linkMetadata) {
        this.linkMetadata = linkMetadata;
    }

    public boolean hasContentType() {
        return hasContentType;
    }

    public void setHasContentType(boolean hasContentType) {
        this.hasContentType = hasContentType;
    }

    public boolean isHasFile() {
        return hasFile;
    }

    public void setHasFile(boolean hasFile) {
        this.hasFile = hasFile;
    }

    /**
     * An unset description comes back as an empty string.
     */
    public String getMediaDescription() {
        if (mediaDescription == null) {
            return EMPTY;
        } else {
            return mediaDescription;
        }
    }

    public void setMediaDescription(String mediaDescription) {
        this.mediaDescription = mediaDescription;
    }

    public String getInitialVec() {
        return initialVec;
    }

    public void setInitialVec(String initialVec) {
        this.initialVec = initialVec;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public boolean isHasOriginalMessageMetaData() {
        return hasOriginalMessageMetaData;
    }

    public void setHasOriginalMessageMetaData(boolean hasOriginalMessageMetaData) {
        this.hasOriginalMessageMetaData = hasOriginalMessageMetaData;
    }

    public String getOriginalMessageMetaData() {
        return originalMessageMetaData;
    }

    public void setOriginalMessageMetaData(String originalMessageMetaData) {
        this.originalMessageMetaData = originalMessageMetaData;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public String getFileHMACKey() {
        return fileHMACKey;
    }

    public void setFileHMACKey(String fileHMACKey) {
        this.fileHMACKey = fileHMACKey;
    }

    public String getFileHMAC() {
        return fileHMAC;
    }

    public void setFileHMAC(String fileHMAC) {
        this.fileHMAC = fileHMAC;
    }

    public boolean isFileEncrypted() {
        return isFileEncrypted;
    }

    public void setFileEncrypted(boolean fileEncrypted) {
        isFileEncrypted = fileEncrypted;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileActContentType() {
        return fileActContentType;
    }

    public void setFileActContentType(String fileActContentType) {
        this.fileActContentType = fileActContentType;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getFileSignature() {
        return fileSignature;
    }

    public void setFileSignature(String fileSignature) {
        this.fileSignature = fileSignature;
    }


    public boolean isHasOriginalMessageId() {
        return hasOriginalMessageId;
    }

    public void setHasOriginalMessageId(boolean hasOriginalMessageId) {
        this.hasOriginalMessageId = hasOriginalMessageId;
    }

    public boolean isHasResponseType() {
        return hasResponseType;
    }

    public void setHasResponseType(boolean hasResponseType) {
        this.hasResponseType = hasResponseType;
    }

    public long getOriginalMessageTime() {
        return originalMessageTime;
    }

    public void setOriginalMessageTime(long originalMessageTime) {
        this.originalMessageTime = originalMessageTime;
    }

    /**
     * Returns "You" when the lowercased author contains the local part of the session JID, which
     * is the text before its first "@". For a session JID "user1@host", the author
     * "user1@host/res" gives "You", while "user2@host" is returned unchanged. The stored author
     * and the session JID must both be non-null.
     */
    public String getOriginalMessageAuthor() {

        if (originalMessageAuthor.toLowerCase(Locale.ENGLISH).contains(UserSession.getJid().toLowerCase(Locale.ENGLISH).split("@")[0].toLowerCase())) {
            return "You";
        } else {
            return originalMessageAuthor;
        }
    }

    public void setOriginalMessageAuthor(String originalMessageAuthor) {
        this.originalMessageAuthor = originalMessageAuthor;
    }

    public boolean isHasMessage() {
        return hasMessage;
    }

    public void setHasMessage(boolean hasMessage) {
        this.hasMessage = hasMessage;
    }

    public boolean isHasOriginalMessage() {
        return hasOriginalMessage;
    }

    public void setHasOriginalMessage(boolean hasOriginalMessage) {
        this.hasOriginalMessage = hasOriginalMessage;
    }

    public boolean isHasOriginalMessageAuthor() {
        return hasOriginalMessageAuthor;
    }

    public void setHasOriginalMessageAuthor(boolean hasOriginalMessageAuthor) {
        this.hasOriginalMessageAuthor = hasOriginalMessageAuthor;
    }

    public boolean isHasOriginalMessageContentType() {
        return hasOriginalMessageContentType;
    }

    public void setHasOriginalMessageContentType(boolean hasOriginalMessageContentType) {
        this.hasOriginalMessageContentType = hasOriginalMessageContentType;
    }

    public boolean isHasOriginalMessageTime() {
        return hasOriginalMessageTime;
    }

    public void setHasOriginalMessageTime(boolean hasOriginalMessageTime) {
        this.hasOriginalMessageTime = hasOriginalMessageTime;
    }

    public ContentType getOriginalMessageContentType() {
        return originalMessageContentType;
    }

    public void setOriginalMessageContentType(ContentType originalMessageContentType) {
        this.originalMessageContentType = originalMessageContentType;
    }

    public WrapperType getResponseType() {
        return responseType;
    }

    public void setResponseType(WrapperType responseType) {
        this.responseType = responseType;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public void setOriginalMessage(String originalMessage) {
        this.originalMessage = originalMessage;
    }

    public String getWrappedMessage() {
        return wrappedMessage;
    }

    public void setWrappedMessage(String wrappedMessage) {
        this.wrappedMessage = wrappedMessage;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getOriginalMessageId() {
        return originalMessageId;
    }

    public void setOriginalMessageId(String originalMessageId) {
        this.originalMessageId = originalMessageId;
    }

    public String getMessageAuthor() {
        return messageAuthor;
    }

    public void setMessageAuthor(String messageAuthor) {
        this.messageAuthor = messageAuthor;
    }

    public String getThumbNail() {
        return thumbNail;
    }

    public void setThumbNail(String thumbNail) {
        this.thumbNail = thumbNail;
    }

    /**
     * Joins the file info and the media description, each only when non-null and non-empty, with a
     * newline before the description. Fileinfo "2 MB" and description "photo" give "2 MB\nphoto".
     * With only the description set the result is "\nphoto", and with both unset it is an empty
     * string.
     */
    public String getFileInfo() {
        if (mediaDescription == null && fileInfo == null) {
            return EMPTY;
        } else {
            String str = EMPTY;
            if (fileInfo != null && !fileInfo.isEmpty()) {
                str = str + fileInfo;
            }
            if (mediaDescription != null && !mediaDescription.isEmpty()) {
                str = str + "\n" + mediaDescription;
            }
            return str;
        }
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public String getAuthorDesignation() {
        return authorDesignation;
    }

    public void setAuthorDesignation(String authorDesignation) {
        this.authorDesignation = authorDesignation;
    }

    /**
     * The serialisers read the field directly, so they still omit "f" while it is null even though
     * this getter returns an empty string.
     */
    public String getLocalFile() {
        if (localFile == null)
            return "";
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    /**
     * Clears the attachment path so the next serialisation leaves out the "f" key.
     */
    public void resetLocalVariables() {
        localFile = null;
    }

    /**
     * Builds the JSON text for sending. List keys are written whenever their flag is set, even
     * with empty values. "M", "C", "CD" and "f" are written when non-null, and the other optional
     * strings only when non-empty. A JSONException is logged, and the keys added before it are
     * still returned.
     */
    public String getWrappedMessageToSend() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (isListMessage) {
                jsonObject.put("L", "Y");
            }
            if (isListReply) {
                jsonObject.put("LR", "Y");
            }
            // When both flags are set, the reply block below writes four of the same keys again
            // with the same values, so the result is unchanged.
            if (isListMessage) {
                jsonObject.put("LA", listAuthor);
                jsonObject.put("LP", listMessagePriority);
                jsonObject.put("LE", listAuthorEmail);
                jsonObject.put("LD", listAuthorDesignation);
                jsonObject.put("LJ", listAuthorJid);
                jsonObject.put("LO", listOffice);
            }
            if (isListReply) {
                jsonObject.put("LA", listAuthor);
                jsonObject.put("LD", listAuthorDesignation);
                jsonObject.put("LJ", listAuthorJid);
                jsonObject.put("LO", listOffice);
            }
            if (message != null) {
                jsonObject.put("M", message);
            }
            if (contentType != null) {
                jsonObject.put("C", getContentTypeStringValue(contentType));
            }
            if (mediaDescription != null) {
                jsonObject.put("CD", mediaDescription);
            }
            if (localFile != null) {
                jsonObject.put("f", localFile);
            }
            if (tags != null && !tags.isEmpty()) {
                jsonObject.put("TG", tags);
            }
            if (linkMetadata != null && !linkMetadata.isEmpty()) {
                jsonObject.put("LM", linkMetadata);
            }
            if (thumbNail != null && !thumbNail.isEmpty()) {
                jsonObject.put("TN", thumbNail);
            }
            if (fileInfo != null && !fileInfo.isEmpty()) {
                jsonObject.put("FI", fileInfo);
            }
            if (authorName != null && !authorName.isEmpty()) {
                jsonObject.put("AN", authorName);
            }
            if (authorDesignation != null && !authorDesignation.isEmpty()) {
                jsonObject.put("AD", authorDesignation);
            }
            if (responseType != null) {
                jsonObject.put("T", getTypeStringValue(responseType));
            }
            if (salt != null && !salt.isEmpty()) {
                jsonObject.put("S", salt);
            }
            if (fileSignature != null && !fileSignature.isEmpty()) {
                jsonObject.put("SG", fileSignature);
            }
            if (fileName != null && !fileName.isEmpty()) {
                jsonObject.put("_FN", fileName);
            }
            if (fileActContentType != null && !fileActContentType.isEmpty()) {
                jsonObject.put("_CT", fileActContentType);
            }
            if (fileKey != null && !fileKey.isEmpty()) {
                jsonObject.put("_FE", fileKey);
            }
            if (fileHMACKey != null && !fileHMACKey.isEmpty()) {
                jsonObject.put("_FHK", fileHMACKey);
            }
            if (fileHMAC != null && !fileHMAC.isEmpty()) {
                jsonObject.put("_FH", fileHMAC);
            }
            if (fileHash != null && !fileHash.isEmpty()) {
                jsonObject.put("_FC", fileHash);
            }
            if (getInitialVec() != null && !getInitialVec().isEmpty()) {
                jsonObject.put("_IV", getInitialVec());
            }

            if (fmt_hmac_key != null && !fmt_hmac_key.isEmpty()) {
                jsonObject.put("THK", getFmt_hmac_key());
            }
            if (fmt_tsig != null && !fmt_tsig.isEmpty()) {
                jsonObject.put("TSG", getFmt_tsig());
            }
            if (fmt_org_pub != null && !fmt_org_pub.isEmpty()) {
                jsonObject.put("TPK", getFmt_org_pub());
            }
            if (fmt_org_pub_sig != null && !fmt_org_pub_sig.isEmpty()) {
                jsonObject.put("TKSG", getFmt_org_pub_sig());
            }
            if (fmt_depth != null && !fmt_depth.isEmpty()) {
                jsonObject.put("TDP", getFmt_depth());
            }

            // ORIGINAL, REPLY_ALL and CC messages carry no quoted original, so only FORWARD and
            // REPLY reach these keys, and both branches write the same ones. The flag updates
            // record that "c" and "m" have now been written.
            if (responseType == WrapperType.FORWARD) {
                if (0 != originalMessageTime) {
                    jsonObject.put("t", originalMessageTime);
                }
                if (originalMessage != null) {
                    jsonObject.put("O", originalMessage);
                }
                if (originalMessageId != null) {
                    jsonObject.put("I", originalMessageId);
                }

                if (originalMessageAuthor != null) {
                    jsonObject.put("A", originalMessageAuthor);
                }
                if (originalMessageContentType != null) {
                    jsonObject.put("c", getContentTypeStringValue(originalMessageContentType));
                    hasOriginalMessageContentType = true;
                }
                if (originalMessageMetaData != null) {
                    jsonObject.put("m", originalMessageMetaData);
                    hasOriginalMessageMetaData = true;
                }
            } else if (responseType == WrapperType.REPLY) {
                if (0 != originalMessageTime) {
                    jsonObject.put("t", originalMessageTime);
                }
                if (originalMessage != null) {
                    jsonObject.put("O", originalMessage);
                }
                if (originalMessageId != null) {
                    jsonObject.put("I", originalMessageId);
                }
                if (originalMessageAuthor != null) {
                    jsonObject.put("A", originalMessageAuthor);
                }
                if (originalMessageContentType != null) {
                    jsonObject.put("c", getContentTypeStringValue(originalMessageContentType));
                    hasOriginalMessageContentType = true;
                }
                if (originalMessageMetaData != null) {
                    jsonObject.put("m", originalMessageMetaData);
                    hasOriginalMessageMetaData = true;
                }
            }
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
        return jsonObject.toString();
    }

    /**
     * Changing the flag affects only parsing-independent serialisation; the list fields keep
     * whatever values they hold.
     */
    public void setListMessage(boolean listMessage) {
        isListMessage = listMessage;
    }

    public boolean isListMessage() {
        return isListMessage;
    }

    public void setListReply(boolean listreply) {
        isListReply = listreply;
    }

    public boolean isListReply() {
        return isListReply;
    }

    public String getListOffice() {
        return listOffice;
    }

    public void setListOffice(String listOffice) {
        this.listOffice = listOffice;
    }

    public String getListAuthor() {
        return listAuthor;
    }

    public void setListAuthor(String listAuthor) {
        this.listAuthor = listAuthor;
    }

    public String getListAuthorEmail() {
        return listAuthorEmail;
    }

    public void setListAuthorEmail(String listAuthorEmail) {
        this.listAuthorEmail = listAuthorEmail;
    }

    public String getListAuthorDesignation() {
        return listAuthorDesignation;
    }

    public void setListAuthorDesignation(String listAuthorDesignation) {
        this.listAuthorDesignation = listAuthorDesignation;
    }

    public String getListAuthorJid() {
        return listAuthorJid;
    }

    public void setListAuthorJid(String listAuthorJid) {
        this.listAuthorJid = listAuthorJid;
    }

    public String getListMessagePriority() {
        return listMessagePriority;
    }

    public void setListMessagePriority(String listMessagePriority) {
        this.listMessagePriority = listMessagePriority;
    }

    public String getFmt_hmac_key() {
        return fmt_hmac_key;
    }

    public void setFmt_hmac_key(String fmt_hmac_key) {
        this.fmt_hmac_key = fmt_hmac_key;
    }

    public String getFmt_tsig() {
        return fmt_tsig;
    }

    public void setFmt_tsig(String fmt_tsig) {
        this.fmt_tsig = fmt_tsig;
    }

    public String getFmt_org_pub() {
        return fmt_org_pub;
    }

    public void setFmt_org_pub(String fmt_org_pub) {
        this.fmt_org_pub = fmt_org_pub;
    }

    public String getFmt_depth() {
        return fmt_depth;
    }

    public void setFmt_depth(String fmt_depth) {
        this.fmt_depth = fmt_depth;
    }

    public boolean isFmt_active() {
        return fmt_active;
    }

    /**
     * The flag is stored as given and is not checked against the five format fields.
     */
    public void setFmt_active(boolean fmt_active) {
        this.fmt_active = fmt_active;
    }

    public String getFmt_org_pub_sig() {
        return fmt_org_pub_sig;
    }

    public void setFmt_org_pub_sig(String fmt_org_pub_sig) {
        this.fmt_org_pub_sig = fmt_org_pub_sig;
    }

    /**
     * Object.clone copies every field. Since all fields are primitives, enums or Strings, the copy
     * can be rewritten, for example by getForwardMessage, without changing the source instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Each constant has exactly one letter in getContentTypeStringValue, and getContentType maps
     * that letter back to it.
     */
    public enum ContentType {
        TEXT, MEDIA, INFO_WARNING, INFO_SUCCESS, CANNOT_READ,
        INFO_GROUP_ACTIVITY, SERVER_ERROR, INFO_CALL_ACTIVITY, RECALL_MESSAGE
    }

    /**
     * Only FORWARD and REPLY make the serialisers write the quoted-original keys.
     * getForwardMessage turns qualifying ORIGINAL and REPLY messages into FORWARD.
     */
    public enum WrapperType {
        ORIGINAL, FORWARD, REPLY, REPLY_ALL, CC
    }

    /**
     * Independent of the instance fields: wraps the given body and item list under "MESSAGE" and
     * "LIST" and returns the JSON text. A null argument leaves its key out, because JSONObject.put
     * removes the mapping for a null value.
     */
    public String getWrappedListMessageToSend(String message, String listItems) {
        JSONObject object = new JSONObject();
        try {
            object.put("LIST", listItems);
            object.put("MESSAGE", message);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return object.toString();
    }

    /**
     * Builds the same kind of payload as the string overload but returns the JSONObject itself.
     * For a list message it writes only "L", "LA", "LP", "LE" and "LD", and it never writes "LR".
     * As in the other overload, only FORWARD and REPLY add "t", "O", "I", "A", "c" and "m".
     */
    public JSONObject getWrappedMessageToSend(boolean reply) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (isListMessage) {
                jsonObject.put("L", "Y");
            }
            if (isListMessage) {
                jsonObject.put("LA", listAuthor);
                jsonObject.put("LP", listMessagePriority);
                jsonObject.put("LE", listAuthorEmail);
                jsonObject.put("LD", listAuthorDesignation);
            }
            if (message != null) {
                jsonObject.put("M", message);
            }
            if (contentType != null) {
                jsonObject.put("C", getContentTypeStringValue(contentType));
            }
            if (mediaDescription != null) {
                jsonObject.put("CD", mediaDescription);
            }

            if (responseType != null) {
                jsonObject.put("T", getTypeStringValue(responseType));
            }
            // For a MEDIA message whose body ends in "webp", the body itself is sent as "f"
            // instead of the local path. For example, body "a.webp" with local path "p" sends "f"
            // as "a.webp". This check needs a non-null message whenever localFile is set on a
            // MEDIA message.
            if (localFile != null) {
                String listenFile = localFile;
                if (this.contentType == ContentType.MEDIA) {
                    if (this.message.endsWith("webp")) {
                        listenFile = this.message;
                    }
                }
                jsonObject.put("f", listenFile);
            }
            if (tags != null && !tags.isEmpty()) {
                jsonObject.put("TG", tags);
            }
            if (linkMetadata != null && !linkMetadata.isEmpty()) {
                jsonObject.put("LM", linkMetadata);
            }

            if (thumbNail != null && !thumbNail.isEmpty()) {
                jsonObject.put("TN", thumbNail);
            }
            if (fileInfo != null && !fileInfo.isEmpty()) {
                jsonObject.put("FI", fileInfo);
            }
            if (authorName != null && !authorName.isEmpty()) {
                jsonObject.put("AN", authorName);
            }
            if (authorDesignation != null && !authorDesignation.isEmpty()) {
                jsonObject.put("AD", authorDesignation);
            }
            if (salt != null && !salt.isEmpty()) {
                jsonObject.put("S", salt);
            }
            if (fileSignature != null && !fileSignature.isEmpty()) {
                jsonObject.put("SG", fileSignature);
            }
            if (fileName != null && !fileName.isEmpty()) {
                jsonObject.put("_FN", fileName);
            }
            if (fileActContentType != null && !fileActContentType.isEmpty()) {
                jsonObject.put("_CT", fileActContentType);
            }
            if (fileKey != null && !fileKey.isEmpty()) {
                jsonObject.put("_FE", fileKey);
            }
            if (fileHMACKey != null && !fileHMACKey.isEmpty()) {
                jsonObject.put("_FHK", fileHMACKey);
            }
            if (fileHMAC != null && !fileHMAC.isEmpty()) {
                jsonObject.put("_FH", fileHMAC);
            }
            if (fileHash != null && !fileHash.isEmpty()) {
                jsonObject.put("_FC", fileHash);
            }
            if (getInitialVec() != null && !getInitialVec().isEmpty()) {
                jsonObject.put("_IV", getInitialVec());
            }
            if (fmt_hmac_key != null && !fmt_hmac_key.isEmpty()) {
                jsonObject.put("THK", getFmt_hmac_key());
            }
            if (fmt_tsig != null && !fmt_tsig.isEmpty()) {
                jsonObject.put("TSG", getFmt_tsig());
            }
            if (fmt_org_pub != null && !fmt_org_pub.isEmpty()) {
                jsonObject.put("TPK", getFmt_org_pub());
            }
            if (fmt_org_pub_sig != null && !fmt_org_pub_sig.isEmpty()) {
                jsonObject.put("TKSG", getFmt_org_pub_sig());
            }
            if (fmt_depth != null && !fmt_depth.isEmpty()) {
                jsonObject.put("TDP", getFmt_depth());
            }

            if (responseType == WrapperType.FORWARD) {
                if (0 != originalMessageTime) {
                    jsonObject.put("t", originalMessageTime);
                }
                if (originalMessage != null) {
                    jsonObject.put("O", originalMessage);
                }
                if (originalMessageId != null) {
                    jsonObject.put("I", originalMessageId);
                }

                if (originalMessageAuthor != null) {
                    jsonObject.put("A", originalMessageAuthor);
                }
                if (originalMessageContentType != null) {
                    jsonObject.put("c", getContentTypeStringValue(originalMessageContentType));
                    hasOriginalMessageContentType = true;
                }
                if (originalMessageMetaData != null) {
                    jsonObject.put("m", originalMessageMetaData);
                    hasOriginalMessageMetaData = true;
                }
            } else if (responseType == WrapperType.REPLY) {
                if (0 != originalMessageTime) {
                    jsonObject.put("t", originalMessageTime);
                }
                if (originalMessage != null) {
                    jsonObject.put("O", originalMessage);
                }
                if (originalMessageId != null) {
                    jsonObject.put("I", originalMessageId);
                }
                if (originalMessageAuthor != null) {
                    jsonObject.put("A", originalMessageAuthor);
                }
                if (originalMessageContentType != null) {
                    jsonObject.put("c", getContentTypeStringValue(originalMessageContentType));
                    hasOriginalMessageContentType = true;
                }
                if (originalMessageMetaData != null) {
                    jsonObject.put("m", originalMessageMetaData);
                    hasOriginalMessageMetaData = true;
                }
            }
        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
        }
        return jsonObject;
    }

    /**
     * Formats originalMessageTime for display, creating a new formatter on each call in the
     * default locale and time zone. Today's and yesterday's times show "Today" or "Yesterday" plus
     * a 12-hour time, and the Yesterday form has two spaces after the word. Any other day shows
     * month, day and year, then a 12-hour time with seconds.
     */
    public String getOriginalMessageTimeAsString() {
        Date originalDate = new Date(originalMessageTime);
        if (DateUtils.isToday(originalMessageTime)) {
            return "Today " + new SimpleDateFormat("h:mm a").format(originalDate);
        } else if (ChatClass.isYesterday(originalDate)) {
            return "Yesterday  " + new SimpleDateFormat("h:mm a").format(originalDate);
        } else {
            return new SimpleDateFormat("MMM dd,yyyy h:mm:ss a").format(originalDate);
        }
    }

    /**
     * Rewrites the instance, then returns the payload for forwarding it. An ORIGINAL or REPLY
     * message qualifies when its lowercased author does not contain the session JID and it is a
     * group message or a received one. A qualifying message becomes a FORWARD quoting itself, with
     * the message's author and id as the original author and id and an emptied quoted text.
     * FORWARD, REPLY_ALL, CC and unset types are serialised unchanged. Non-qualifying messages
     * fall through to the reset at the end.
     */
    public JSONObject getForwardMessage() {
        if (getResponseType() == WrapperType.ORIGINAL) {

            if (!getMessageAuthor().toLowerCase(Locale.ENGLISH).contains(UserSession.getJid())) {
                // For example, a group message from "user2@host" with id "abc" becomes a FORWARD
                // with "A" as "user2@host", "I" as "abc" and "O" empty. It keeps "t" when the
                // message time is non-zero.
                if (isGroup) {
                    setOriginalMessageAuthor(getMessageAuthor());
                    setHasOriginalMessageAuthor(true);
                    setHasOriginalMessage(false);
                    setOriginalMessage("");
                    setHasOriginalMessageId(true);
                    setOriginalMessageId(getMessageId());
                    if (hasOriginalMessageTime) {
                        setOriginalMessageTime(originalMessageTime);
                        setResponseType(WrapperType.FORWARD);
                        return getWrappedMessageToSend(true);
                    } else {
                        setResponseType(WrapperType.FORWARD);
                        return getWrappedMessageToSend(true);
                    }
                } else {
                    // In a one-to-one chat only received messages qualify; a sent one falls
                    // through to the reset below.
                    if (!isSent) {
                        setOriginalMessageAuthor(getMessageAuthor());
                        setHasOriginalMessageAuthor(true);
                        setHasOriginalMessage(false);
                        setOriginalMessage("");
                        setHasOriginalMessageId(true);
                        setOriginalMessageId(getMessageId());
                        if (hasOriginalMessageTime) {
                            setOriginalMessageTime(originalMessageTime);
                            setResponseType(WrapperType.FORWARD);
                            return getWrappedMessageToSend(true);
                        } else {
                            setResponseType(WrapperType.FORWARD);
                            return getWrappedMessageToSend(true);
                        }
                    }
                }
            }

        } else if (getResponseType() == WrapperType.REPLY) {
            if (!getMessageAuthor().toLowerCase(Locale.ENGLISH).contains(UserSession.getJid())) {
                if (isGroup) {
                    setOriginalMessageAuthor(getMessageAuthor());
                    setHasOriginalMessageAuthor(true);
                    setHasOriginalMessage(false);
                    setOriginalMessage("");
                    setHasOriginalMessageId(true);
                    setOriginalMessageId(getMessageId());
                    if (hasOriginalMessageTime) {
                        setOriginalMessageTime(originalMessageTime);
                        setResponseType(WrapperType.FORWARD);
                        return getWrappedMessageToSend(true);
                    } else {
                        setResponseType(WrapperType.FORWARD);
                        return getWrappedMessageToSend(true);
                    }
                } else {
                    if (!isSent) {
                        setOriginalMessageAuthor(getMessageAuthor());
                        setHasOriginalMessageAuthor(true);
                        setHasOriginalMessage(false);
                        setOriginalMessage("");
                        setHasOriginalMessageId(true);
                        setOriginalMessageId(getMessageId());
                        if (hasOriginalMessageTime) {
                            setOriginalMessageTime(originalMessageTime);
                            setResponseType(WrapperType.FORWARD);
                            return getWrappedMessageToSend(true);
                        } else {
                            setResponseType(WrapperType.FORWARD);
                            return getWrappedMessageToSend(true);
                        }
                    }
                }
            }
        } else {
            // An already-forwarded message keeps its quoted author, id and time, so forwarding it
            // again still credits the first author.
            if (getResponseType() == WrapperType.FORWARD && hasOriginalMessageTime) {
                setOriginalMessageTime(originalMessageTime);
            }
            return getWrappedMessageToSend(true);
        }

        // Reached by messages that do not qualify, such as the user's own. The quoted author and
        // text are cleared and the type becomes ORIGINAL. The serialiser then writes none of the
        // quoted-original keys, even though originalMessageId keeps its value.
        setOriginalMessageAuthor("");
        setHasOriginalMessageAuthor(false);
        setHasOriginalMessage(false);
        setOriginalMessage("");
        setHasOriginalMessageId(false);
        setResponseType(WrapperType.ORIGINAL);
        return getWrappedMessageToSend(true);
    }
}
