/*
 * Holds one chat message with its delivery, read, star, file-transfer and broadcast state, most of
 * it in string flags that default to "N". Time is kept in two forms, insert_time in milliseconds
 * and datetime as a Date. setInsert_time keeps both in step and also derives the datetime_str and
 * dateOnly display labels. Equality, hashing and toString all key on id, while compareTo orders by
 * datetime, so datetime must be set before a list of these is sorted. Peer addresses are split on
 * "@" into user name and vhost, and rejoined by the Jid getters.
 */
package in.nic.gimkerala.Gim.XMPP.Messages;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.AppLogger;

public class ChatClass implements Comparable<ChatClass> , Cloneable{

    /**
     * Day label written by setInsert_time: "TODAY", "YESTERDAY", or a "MMM dd,yyyy" date; it stays
     * null unless that method or setDateOnly runs.
     */
    private String dateOnly;
    /**
     * Typed with MessageType.Type, not with the nested Type enum declared below.
     */
    private MessageType.Type type;
    private String message = "N";
    private boolean isSend = false;
    private String messageType = "N";
    private boolean isGroupMessage = false;
    private String authorUserName = "";
    private String authorVhost = "";
    /**
     * Read by compareTo and getDateTimeFormatted; it stays null until setDatetime, setInsert_time
     * or the six-argument constructor fills it.
     */
    private Date datetime;
    private String chatWithUserName = "";
    private String chatWithVhost = "";
    private String group = "N";
    private String datetime_str = "N";
    private String attachmentPath = "N";
    private String stanzaId = "N";
    /**
     * String form of the upload status, read by getFileuploadStatusString; it is separate from the
     * enum field fileUploadStatus, and setting one leaves the other unchanged.
     */
    private String FileuploadStatus = "N";
    private String FiledownloadStatus = "N";
    private String boomerangYN = "N";
    private String fileuploadTime = "N";
    private String filedownloadTime = "N";
    private String attachmentPathRemote = "N";
    private boolean isFileDownloaded = false;
    private boolean isFileUploaded = false;
    private boolean isFileUpload = false;
    private boolean isFileDownload = false;
    private String meReadYN = "N";
    private String sent_ackYN = "N";
    private String receiver_ackYN = "N";
    private String receiver_readYN = "N";
    private String sentReadReceiptYN = "N";
    private String tid = "";
    private String ssig = "";
    /**
     * Message time in epoch milliseconds, returned by both getInsert_time and getDatetimeInMillis.
     */
    private long insert_time = 0;
    /**
     * Sole input to hashCode and toString, and the main key of equals; it stays 0 until setId is
     * called.
     */
    private long id = 0;
    private boolean isSelected = false;
    private boolean isGroup = false;
    private boolean isList = false;

    private boolean isMedia = false;
    private String fileYN = "N";

    /**
     * Stays null unless the four-argument constructor or setSentStatus sets it.
     */
    private SentStatus sentStatus;

    private int position = 0;
    private int progress = 0;
    private String systemYN = "N";
    private String botYN = "N";
    private String deliveryReceiptId = "N";
    private String messageTags = "";
    private String subject = "N";
    /**
     * When this object holds "D" here, equals also requires matching stanzaId values.
     */
    private String broadcastYND = "N";
    private long broadcastRefId = -1;
    private String starYN = "N";
    private String fileSignature = "";
    private String fmt_hmac_key = "";
    private String fmt_tsig = "";
    private String fmt_org_pub = "";
    private String fmt_depth = "";
    private String fmt_org_pub_sig = "";
    private String deleted = "N";

    private UploadDownloadStatus fileUploadStatus;


    public UploadDownloadStatus getFileUploadStatus() {
        return fileUploadStatus;
    }

    public void setFileUploadStatus(UploadDownloadStatus fileUploadStatus) {
        this.fileUploadStatus = fileUploadStatus;
    }


    public enum SentStatus {
        NONE, SENDING, SENT, RECEIVED, FAILED;
    }


    public enum UploadDownloadStatus {
        DOWNLOAD_SUCCESS, DOWNLOAD_FAILED, DOWNLOAD_NOT, UPLOAD_SUCCESS, UPLOAD_FAILED, UPLOAD_NOT,UPLOADING,DOWNLOADING
    }

    public enum Type {
        SENT, RECEIVED, IMAGE_SENT, IMAGE_RECEIVED, AUDIO_SENT, AUDIO_RECEIVED, VIDEO_SENT, VIDEO_RECEIVED, PDF_SENT, PDF_RECEIVED, OFFICE_SENT, OFFICE_RECEIVED, OTHER_SENT, OTHER_RECEIVED, RECALL_MESSAGE;
    }

    public ChatClass() {
        isGroupMessage = false;
    }

    /**
     * Sets insert_time but not datetime, datetime_str or dateOnly, so call setInsert_time with the
     * same value before sorting or formatting. The peer name is split on "@" by
     * setChatWithUserName, and attachmentPath starts as "NONE" rather than the field default "N".
     */
    public ChatClass(String message, long dateTime, MessageType.Type type, String chatWithUserName) {
        this.message = message;
        this.insert_time = dateTime;
        this.type = type;
        setChatWithUserName(chatWithUserName);
        this.sentStatus = SentStatus.NONE;
        this.attachmentPath = "NONE";
    }

    /**
     * The first parse of dateTimeInMillis is guarded, but the later parses are not, so a
     * non-numeric string still ends in a NumberFormatException from the constructor. Times from
     * today or yesterday get an "h:mm a" label, and older ones get "MMM dd,yyyy h:mm:ss a". Unlike
     * setInsert_time, this constructor leaves dateOnly null.
     */
    public ChatClass(String message, boolean isSend, String messageType, String authorUserName, String dateTimeInMillis, String attachmentPath) {
        this.isGroupMessage = false;
        setMessage(message);
        setAuthorUserName(authorUserName);
        try {
            this.insert_time = Long.parseLong(dateTimeInMillis);
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }

        Date date = new Date(Long.parseLong(dateTimeInMillis));

        this.setDatetime(date);

        SimpleDateFormat dateFormatter;
        if (DateUtils.isToday(Long.parseLong(dateTimeInMillis))) {
            dateFormatter = new SimpleDateFormat("h:mm a");
        } else if (isYesterday(date)) {
            dateFormatter = new SimpleDateFormat("h:mm a");
        } else {
            dateFormatter = new SimpleDateFormat("MMM dd,yyyy h:mm:ss a");
        }


        String dateStr = dateFormatter.format(date);

        this.setDatetime_str(dateStr);

        this.setMessageType(messageType);
        this.setSend(isSend);
        this.setAttachmentPath(attachmentPath);

    }

    /**
     * Adds one day (86,400,000 ms) and asks whether the result falls today in the device time
     * zone. For example, 23:00 yesterday plus a day is 23:00 today, which gives true.
     */
    public static boolean isYesterday(Date refDate) {

        return DateUtils.isToday(refDate.getTime() + DateUtils.DAY_IN_MILLIS);

    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the same mutable Date in datetime with
     * the original.
     */
    @Override
    public Object clone() throws
            CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Sorts by datetime, oldest first, and throws NullPointerException if either datetime is null.
     * Explicit comparisons avoid the int overflow that subtracting two long values could cause.
     * Two messages at the same instant compare as 0 even when their ids differ, so this ordering
     * does not agree with equals.
     */
    @Override
    public int compareTo(ChatClass other) {
        if (this.datetime.getTime() > other.datetime.getTime()) {
            return 1;
        } else {
            if (this.datetime.getTime() < other.datetime.getTime()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Matches on id alone, except when this object's broadcastYND is "D"; then stanzaId must match
     * too, compared in a null-safe way.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o instanceof ChatClass) {
                boolean check = this.id == ((ChatClass) o).id;
                if (check && "D".equals(this.broadcastYND)) {
                    String otherStanzaId = ((ChatClass) o).stanzaId;
                    check = this.stanzaId == null ? otherStanzaId == null : this.stanzaId.equals(otherStanzaId);
                }
                return check;
            }
        }
        return false;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public String getAttachmentPathRemote() {
        return attachmentPathRemote;
    }

    /**
     * Joins the two parts with "@"; if no vhost was ever set, the result is the user name followed
     * by a bare "@".
     */
    public String getAuthorJid() {
        return authorUserName + "@" + authorVhost;
    }

    public String getAuthorUserName() {
        return authorUserName;
    }

    public String getAuthorVhost() {
        return authorVhost;
    }

    public String getBoomerangYN() {
        return boomerangYN;
    }

    public String getBotYN() {
        return this.botYN;
    }

    public long getBroadcastRefId() {
        return broadcastRefId;
    }

    public String getBroadcastYND() {
        return broadcastYND;
    }

    public String getChatWithJid() {
        return chatWithUserName + "@" + chatWithVhost;
    }

    public String getChatWithUserName() {
        return chatWithUserName;
    }

    public String getChatWithVhost() {
        return chatWithVhost;
    }

    public String getDateOnly() {
        return this.dateOnly;
    }

    public void setDateOnly(String dateOnly) {
        this.dateOnly = dateOnly;
    }

    /**
     * Always formats insert_time with the full date and seconds pattern, whatever label
     * datetime_str holds.
     */
    public String getDateTime() {

        try {
            Date date = new Date(insert_time);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd,yyyy h:mm:ss a");

            return dateFormatter.format(date);
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * A null datetime makes format throw; that exception is caught and logged, and "" is returned.
     */
    public String getDateTimeFormatted() {

        try {
            Date date = this.getDatetime();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd,yyyy h:mm:ss a");

            return dateFormatter.format(date);
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }
        return "";
    }

    public Date getDatetime() {
        return datetime;
    }

    // DATE IN MILLIS
    public long getDatetimeInMillis() {
        return insert_time;
    }

    public String getDatetime_str() {
        return datetime_str;
    }

    public String getDeleted() {
        return deleted;
    }

    public String getDeliveryReceiptId() {
        return this.deliveryReceiptId;
    }

    public String getFileSignature() {
        return fileSignature;
    }

    public boolean isFileDownload() {
        return isFileDownload;
    }

    public boolean isFileDownloaded() {
        return isFileDownloaded;
    }

    public boolean isFileUpload() {
        return isFileUpload;
    }

    public boolean isFileUploaded() {
        return isFileUploaded;
    }

    public String getFileYN() {
        return fileYN;
    }

    public String getFiledownloadStatus() {
        return this.FiledownloadStatus;
    }

    public String getFiledownloadStatusString() {
        return this.FiledownloadStatus;
    }

    public String getFiledownloadTime() {
        return filedownloadTime;
    }

    public String getFileuploadStatusString() {
        return this.FileuploadStatus;
    }

    public String getFileuploadTime() {
        return fileuploadTime;
    }

    public String getGroup() {
        return group;
    }

    public long getId() {
        return id;
    }

    public long getInsert_time() {
        return insert_time;
    }

    public boolean isGroup() {
        return this.isGroup;
    }

    public boolean isGroupMessage() {
        return isGroupMessage;
    }

    public boolean isList() {
        return isList;
    }

    public boolean isMedia() {
        return isMedia;
    }

    public String getMeReadYN() {
        return meReadYN;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageTags() {
        return this.messageTags;
    }

    public String getMessageType() {
        return messageType;
    }

    public int getPosition() {
        return this.position;
    }

    public int getProgress() {
        return progress;
    }

    public String getReceiver_ackYN() {
        return receiver_ackYN;
    }

    public String getReceiver_readYN() {
        return receiver_readYN;
    }

    public String getSentReadReceiptYN() {
        return sentReadReceiptYN;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public String getSent_ackYN() {
        return sent_ackYN;
    }

    public String getSsig() {
        return ssig;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public String getStarYN() {
        return starYN;
    }

    public String getSubject() {
        return subject;
    }

    public String getSystemYN() {
        return this.systemYN;
    }

    public String getTid() {
        return tid;
    }

    public MessageType.Type getType() {
        return this.type;
    }

    /**
     * Keeps the low 32 bits of id, so id 4294967297 hashes to 1. This stays consistent with
     * equals, because equal objects share an id.
     */
    @Override
    public int hashCode() {
        return (int) id;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public boolean isSend() {
        return isSend;
    }

    /**
     * Alias of isSend.
     */
    public boolean isSent() {
        return this.isSend();
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public void setAttachmentPathRemote(String attachmentPathRemote) {
        this.attachmentPathRemote = attachmentPathRemote;
    }

    /**
     * A value such as "user@host" sets both parts. With the -1 limit, "a@b@c" keeps "a" and "b"
     * and drops the rest. A value with no "@" leaves authorVhost as it was, and a null value
     * throws NullPointerException.
     */
    public void setAuthorUserName(String user_name) {
        if (user_name.contains("@")) {
            this.authorUserName = user_name.split("@", -1)[0];
            this.authorVhost = user_name.split("@", -1)[1];
        } else {
            this.authorUserName = user_name;
        }

    }

    public void setAuthorVhost(String authorVhost) {
        this.authorVhost = authorVhost;
    }

    public void setBoomerangYN(String boomerangYN) {
        this.boomerangYN = boomerangYN;
    }

    public void setBotYN(String value) {
        this.botYN = value;
    }

    public void setBroadcastRefId(long broadcastRefId) {
        this.broadcastRefId = broadcastRefId;
    }

    public void setBroadcastYND(String broadcastYND) {
        this.broadcastYND = broadcastYND;
    }

    /**
     * Splits the same way as setAuthorUserName; without an "@", the earlier chatWithVhost is kept.
     */
    public void setChatWithUserName(String user_name) {
        if (user_name.contains("@")) {
            this.chatWithUserName = user_name.split("@", -1)[0];
            this.chatWithVhost = user_name.split("@", -1)[1];
        } else {
            this.chatWithUserName = user_name;
        }

    }

    public void setChatWithVhost(String chatWithVhost) {
        this.chatWithVhost = chatWithVhost;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setDatetime_str(String datetime_str) {
        this.datetime_str = datetime_str;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public void setDeliveryReceiptId(String id) {
        this.deliveryReceiptId = id;
    }

    public void setFileDownload(boolean check) {
        isFileDownload = check;
    }

    public void setFileDownloaded(boolean check) {
        isFileDownloaded = check;
    }

    public void setFileSignature(String fileSignature) {
        this.fileSignature = fileSignature;
    }

    public void setFileUpload(boolean check) {
        isFileUpload = check;
    }

    public void setFileUploaded(boolean check) {
        isFileUploaded = check;
    }

    public void setFileYN(String fileYN) {
        this.fileYN = fileYN;
    }

    public void setFiledownloadStatus(String FiledownloadStatus) {
        this.FiledownloadStatus = FiledownloadStatus;
    }

    public void setFiledownloadTime(String fileDownloadTime) {
        this.filedownloadTime = fileDownloadTime;
    }

    public void setFileuploadStatus(String FileuploadStatus) {
        this.FileuploadStatus = FileuploadStatus;
    }

    public void setFileuploadTime(String fileuploadTime) {
        this.fileuploadTime = fileuploadTime;
    }


    /**
     * Stores into group, which getGroup reads back.
     */
    public void setGroupJid(String group) {
        this.group = group;
    }

    public void setGroupMessage(boolean isGroupMessage) {
        this.isGroupMessage = isGroupMessage;

    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Keeps insert_time and datetime in step, and always sets datetime_str to the clock time in
     * "h:mm a". The day goes into dateOnly: "TODAY", "YESTERDAY", or for instance "Mar 04,2021"
     * for older messages. This split differs from the six-argument constructor, which puts the
     * full date into datetime_str for older messages.
     */
    public void setInsert_time(long insert_time) {
        this.insert_time = insert_time;
        try {
            this.datetime = new Date(insert_time);
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }

        Date date = new Date(insert_time);

        SimpleDateFormat dateFormatter;
        if (DateUtils.isToday(insert_time)) {
            dateFormatter = new SimpleDateFormat("h:mm a");
            dateOnly = "TODAY";
            this.setDatetime_str(dateFormatter.format(date));
        } else if (isYesterday(date)) {
            dateFormatter = new SimpleDateFormat("h:mm a");
            this.setDatetime_str(dateFormatter.format(date));
            dateOnly = "YESTERDAY";
        } else {
            SimpleDateFormat dateFormatter2 = new SimpleDateFormat("h:mm a");
            this.setDatetime_str(dateFormatter2.format(date));
            try {
                dateOnly = new SimpleDateFormat("MMM dd,yyyy").format(date);
            } catch (Exception ex) {
                AppLogger.logError(ex.getMessage(), ex);
            }
        }
    }

    public void setIsGroup(boolean value) {
        this.isGroup = value;
    }

    public void setList(boolean list) {
        this.isList = list;
    }

    public void setMeReadYN(String meReadYN) {
        this.meReadYN = meReadYN;
    }

    public void setMedia(boolean value) {
        this.isMedia = value;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageTags(String value) {
        this.messageTags = value;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPosition(int value) {
        this.position = value;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setReceiver_ackYN(String receiver_ackYN2) {
        receiver_ackYN = receiver_ackYN2;
    }

    public void setReceiver_readYN(String receiver_readYN2) {
        receiver_readYN = receiver_readYN2;
    }

    public void setSelected(boolean value) {
        this.isSelected = value;

    }

    public void setSend(boolean isSend) {
        this.isSend = isSend;
    }

    public void setSentReadReceiptYN(String readReceiptYN) {
        sentReadReceiptYN = readReceiptYN;
    }


    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public void setSent_ackYN(String sent_ackYN2) {
        sent_ackYN = sent_ackYN2;
    }

    public void setSsig(String ssig) {
        this.ssig = ssig;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    /**
     * A null value is stored as "N", so getStarYN never returns null.
     */
    public void setStarYN(String value) {
        this.starYN = value == null ? "N" : value;
    }

    public void setSubject(String value) {
        this.subject = value;
    }

    public void setSystemYN(String value) {
        this.systemYN = value;
    }

    public void setTid(String tid2) {
        tid = tid2;
    }

    /**
     * Returns only the id, so id 42 prints as "42".
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }

}
