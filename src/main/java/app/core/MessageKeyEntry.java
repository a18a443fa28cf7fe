/*
 * A mutable pair of a sequence number and a key string, filled through setters.
 */
package app.core;

/**
 * One cached message key of a chain (tables msg_cache and group_sender_key_cache): the sequence
 * it decrypts and the key.
 */
public class MessageKeyEntry {

    private long sequence;
    private String messageKey;

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /**
     * getKey and getSenderKey return the same messageKey field as getMessageKey; there is no
     * separate sender key.
     */
    public String getKey() {
        return messageKey;
    }

    public String getSenderKey() {
        return messageKey;
    }
}
