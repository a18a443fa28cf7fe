/*
 * Plain data holder for one group sender-session row: each getter returns its field and each
 * setter stores its argument unchanged. A few extra overloads accept other numeric or boxed types,
 * or a different spelling, and write the same fields. The class enforces no invariants; whoever
 * loads or stores rows decides which fields get filled.
 */
package app.core;

/**
 * A sender session of a group (table e2ee_group_session): the group, the occupant whose messages
 * it decrypts (or this device for its own), the session id, the sender chain key and the sequence
 * reached; plus the group key setup fields a key exchange message carries.
 */
public class E2eeGroupSession {

    private String groupJid;
    private String occupantJid;
    private String sessionId;
    private String senderKey;
    /**
     * Stored as a long; the int overload of setSequence widens into this same field, so callers
     * may pass either type.
     */
    private long sequence;
    private String signPubKey;
    private String signPriKey;
    /**
     * Kept as a long rather than a boolean; the class puts no limit on which values it holds.
     */
    private long isCurrent;
    private long timeStamp;
    private String groupId;
    private String groupKey;
    private String sessionKey;
    private String username;
    private long createdAt;
    private String extra;
    private String senderJid;
    /**
     * This is a primitive int, so an unset value reads as 0, which is also what a null passed to
     * the Integer setter becomes.
     */
    private int senderNumber;
    private String keyHash;
    private int version;

    public String getGroupJid() {
        return groupJid;
    }

    public void setGroupJid(String groupJid) {
        this.groupJid = groupJid;
    }

    public String getOccupantJid() {
        return occupantJid;
    }

    public void setOccupantJid(String occupantJid) {
        this.occupantJid = occupantJid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSenderKey() {
        return senderKey;
    }

    public void setSenderKey(String senderKey) {
        this.senderKey = senderKey;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getSignPubKey() {
        return signPubKey;
    }

    public void setSignPubKey(String signPubKey) {
        this.signPubKey = signPubKey;
    }

    public String getSignPriKey() {
        return signPriKey;
    }

    public void setSignPriKey(String signPriKey) {
        this.signPriKey = signPriKey;
    }

    public long getIsCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(long isCurrent) {
        this.isCurrent = isCurrent;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public int getSenderNumber() {
        return senderNumber;
    }

    public void setSenderNumber(int senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getKeyHash() {
        return keyHash;
    }

    public void setKeyHash(String keyHash) {
        this.keyHash = keyHash;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * An int widens to long here, so this and the long setter update one value; for example,
     * setSequence(5) and setSequence(5L) leave the same state.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * A null maps to 0 because the field is a primitive; assigning the unboxed null directly would
     * throw NullPointerException.
     */
    public void setSenderNumber(Integer senderNumber) {
        this.senderNumber = senderNumber == null ? 0 : senderNumber;
    }

    /**
     * This spelling differs from setTimeStamp only in capitalisation, and both write timeStamp, so
     * whichever runs last wins.
     */
    public void setTimestamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
