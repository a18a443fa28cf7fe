/*
 * A plain bean with one getter and setter per column; nothing is validated or derived when a value
 * is set. The accessors after the setters read the same fields under other names: two return the
 * root key, two return the session id, and one returns the sequence as text.
 */
package app.core;

/**
 * A pairwise E2EE session as E2eeStore reads it (table e2ee_session): the chain (root) key and the
 * sequence reached, for jid@vhost on channel S (sending) or R (receiving).
 */
public class PublicKeyInfo {

    private String sessionId;
    private String deviceId;
    private String channelType;
    private String jid;
    private String vhost;
    private String rootKey;
    /**
     * Stored as a long; getKeyId renders it in decimal, e.g. 42 gives "42".
     */
    private long sequence;
    /**
     * A String, not a boolean, so any test of it must compare text.
     */
    private String isCurrent;
    private long timeStamp;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getRootKey() {
        return rootKey;
    }

    public void setRootKey(String rootKey) {
        this.rootKey = rootKey;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getIsCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(String isCurrent) {
        this.isCurrent = isCurrent;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** The chain key messages of this session are encrypted with. */
    public String getPublicKey() {
        return rootKey;
    }

    /**
     * Returns the root key as well, the same value as getPublicKey.
     */
    public String getSecretKey() {
        return rootKey;
    }

    /** The sequence the next message starts from, as text. */
    public String getKeyId() {
        return String.valueOf(sequence);
    }

    /** The session's id (carried in the message header). */
    public String getKeyIdentifier() {
        return sessionId;
    }

    /** The session's id, as the sending side names it in E2eeSession. */
    public String getRecipientId() {
        return sessionId;
    }
}
