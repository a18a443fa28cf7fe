/*
 * Plain data holder for one E2EE store row. Beside the ordinary getters and setters, many alias
 * setters and getters write or read the same fields under other names. Because several aliases
 * share one field, the last call wins: setUserPart, setSenderUser and setChatWith all write
 * chatWith, and setGroupId and setSessionId both write sessionId. The describe methods only read
 * fields to build one-line text.
 */
package app.core;

/**
 * A message record of the E2EE store (table e2ee_store): what was sent or received under which
 * session and sequence, so that it can be resent or decrypted again once keys arrive. type is the
 * record kind (OS/OR one-to-one sent/received, GS group setup, GR/GRR group key reset, DFG group
 * message awaiting its key); sentReceived is S or R.
 */
public class E2eeMessageRecord {

    /**
     * Row id; it reads 0 until something assigns it, since the class sets no default.
     */
    private long id;
    private String type;
    private String sessionId;
    /**
     * The int overload setSequence(int) widens into this long field.
     */
    private long sequence;
    private String stanzaId;
    private String messageBody;
    private String digest;
    private String chatWith;
    private String chatWithVhost;
    private String author;
    private String authorVhost;
    private String decryptionStatus;
    private String serverReceived;
    /**
     * setRetryTime also writes this field, so it can hold a retry time rather than a server
     * receive time, depending on which setter ran last.
     */
    private long serverRecvTime;
    private String sentReceived;
    private String publicKey;
    private long messageTime;
    private String resendMsgStzId;
    /**
     * setRetryCount also writes this field, widening an int count to long.
     */
    private long resetMessageCount;
    private String memberJid;
    private String entryValue;
    private String recipient;
    private String recipientId;
    private String senderId;
    private String ackFlag;
    private String botFlag;
    private String sendStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getChatWith() {
        return chatWith;
    }

    public void setChatWith(String chatWith) {
        this.chatWith = chatWith;
    }

    public String getChatWithVhost() {
        return chatWithVhost;
    }

    public void setChatWithVhost(String chatWithVhost) {
        this.chatWithVhost = chatWithVhost;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorVhost() {
        return authorVhost;
    }

    public void setAuthorVhost(String authorVhost) {
        this.authorVhost = authorVhost;
    }

    public String getDecryptionStatus() {
        return decryptionStatus;
    }

    public void setDecryptionStatus(String decryptionStatus) {
        this.decryptionStatus = decryptionStatus;
    }

    public String getServerReceived() {
        return serverReceived;
    }

    public void setServerReceived(String serverReceived) {
        this.serverReceived = serverReceived;
    }

    public long getServerRecvTime() {
        return serverRecvTime;
    }

    public void setServerRecvTime(long serverRecvTime) {
        this.serverRecvTime = serverRecvTime;
    }

    public String getSentReceived() {
        return sentReceived;
    }

    public void setSentReceived(String sentReceived) {
        this.sentReceived = sentReceived;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getResendMsgStzId() {
        return resendMsgStzId;
    }

    public void setResendMsgStzId(String resendMsgStzId) {
        this.resendMsgStzId = resendMsgStzId;
    }

    public long getResetMessageCount() {
        return resetMessageCount;
    }

    public void setResetMessageCount(long resetMessageCount) {
        this.resetMessageCount = resetMessageCount;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getEntryValue() {
        return entryValue;
    }

    public void setEntryValue(String entryValue) {
        this.entryValue = entryValue;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getAckFlag() {
        return ackFlag;
    }

    public void setAckFlag(String ackFlag) {
        this.ackFlag = ackFlag;
    }

    public String getBotFlag() {
        return botFlag;
    }

    public void setBotFlag(String botFlag) {
        this.botFlag = botFlag;
    }

    public String getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * An alias that writes type, as setType does.
     */
    public void setMessageType(String value) {
        this.type = value;
    }

    /**
     * Both setUserName and setUsername write author, the same field setAuthor sets.
     */
    public void setUserName(String value) {
        this.author = value;
    }

    public void setUsername(String value) {
        this.author = value;
    }

    /**
     * Writes chatWith, as setChatWith and setSenderUser also do.
     */
    public void setUserPart(String value) {
        this.chatWith = value;
    }

    public void setDomainPart(String value) {
        this.chatWithVhost = value;
    }

    /**
     * Writes chatWith, while its companion setSenderDomain writes authorVhost, so the two values
     * land in different field pairs.
     */
    public void setSenderUser(String value) {
        this.chatWith = value;
    }

    public void setSenderDomain(String value) {
        this.authorVhost = value;
    }

    /**
     * setGroupDomain, setChatWithDomain, setDomainPart and setChatWithVhost all write
     * chatWithVhost.
     */
    public void setGroupDomain(String value) {
        this.chatWithVhost = value;
    }

    public void setChatWithDomain(String value) {
        this.chatWithVhost = value;
    }

    /**
     * Stores into sessionId, and getGroupId reads it back, so group id and session id are one
     * value in this record.
     */
    public void setGroupId(String value) {
        this.sessionId = value;
    }

    /**
     * setBody and setMessageText both write messageBody, which getEncryptedKey also returns.
     */
    public void setBody(String value) {
        this.messageBody = value;
    }

    public void setMessageText(String value) {
        this.messageBody = value;
    }

    /**
     * setEncryptedFlag, setStatusFlag and setValid all write decryptionStatus.
     */
    public void setEncryptedFlag(String value) {
        this.decryptionStatus = value;
    }

    public void setStatusFlag(String value) {
        this.decryptionStatus = value;
    }

    public void setDirection(String value) {
        this.sentReceived = value;
    }

    /**
     * Writes messageTime; getTimestamp, getCreatedAt and getMessageTime all read it back.
     */
    public void setTimestamp(long value) {
        this.messageTime = value;
    }

    /**
     * Writes resendMsgStzId, the same field setResendMsgStzId sets.
     */
    public void setRefStanzaId(String value) {
        this.resendMsgStzId = value;
    }

    /**
     * The retry time goes into serverRecvTime, so getServerRecvTime returns it afterwards.
     */
    public void setRetryTime(long value) {
        this.serverRecvTime = value;
    }

    /**
     * An int widens into the long sequence field, so it matches the long setter.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * The int count widens into resetMessageCount, and getResetMessageCount reads it back.
     */
    public void setRetryCount(int count) {
        this.resetMessageCount = count;
    }

    /**
     * String.valueOf on the Boolean yields "true", "false", or "null" for a null argument, so this
     * setter never leaves decryptionStatus null.
     */
    public void setValid(Boolean valid) {
        this.decryptionStatus = String.valueOf(valid);
    }

    public String getGroupId() {
        return sessionId;
    }

    public String getSenderUser() {
        return chatWith;
    }

    /**
     * Reads messageBody, the same field that setBody and setMessageText write.
     */
    public String getEncryptedKey() {
        return messageBody;
    }

    public long getTimestamp() {
        return messageTime;
    }

    /**
     * Reads the same field as getTimestamp, because the record keeps no separate creation time.
     */
    public long getCreatedAt() {
        return messageTime;
    }

    /**
     * String concatenation prints null fields as "null". For example, type GS, stanza abc,
     * sequence 3 and session s1 give "GS abc seq 3 session s1".
     */
    public String describeCompact() {
        return type + " " + stanzaId + " seq " + sequence + " session " + sessionId;
    }

    /**
     * Extends the compact form with both parties as user@host, then direction, status and message
     * time; for example, "... chat u@d author a@d S status true at 1000".
     */
    public String describe() {
        return describeCompact() + " chat " + chatWith + "@" + chatWithVhost + " author " + author + "@" + authorVhost
                + " " + sentReceived + " status " + decryptionStatus + " at " + messageTime;
    }
}
