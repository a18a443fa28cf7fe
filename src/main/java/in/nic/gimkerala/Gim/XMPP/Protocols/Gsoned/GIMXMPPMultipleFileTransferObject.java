/*
 * Holds one XMPP chat message that carries several files, with the same sender, group, path, size
 * and timestamp fields as the single-file transfer object. It adds one string, arrayOfMessages,
 * whose content nothing here reads or checks. Unlike the single-file object, it has no encryption
 * fields. It is a plain mutable bean whose setters do no checks. Equality, hash and string form
 * all rest on stanzaId alone, so one stanza id stands for one batch however its other fields
 * differ.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned;

public class GIMXMPPMultipleFileTransferObject {
    /**
     * A separate set of conversation kinds from the single-file object's enum. Because they are
     * distinct Java types, a value of one cannot be assigned to the other without a mapping.
     */
    public enum Type {
        GROUP_CHAT,
        ONE_TO_ONE,
        LIST
    }
    /**
     * Starts null, while most other text fields here start empty.
     */
    private String messageWrapper = null;
    private String fileName = "";
    private String rootPath = "";
    private String remotePath = "";
    /**
     * Size is held as text and defaults to "0".
     */
    private String filesize = "0";
    private String jid = "";
    private String groupjid = "";
    private String stanzaId = "";
    private String timestamp = "";
    private boolean isGroupMessages = false;
    private Type messageType = Type.GROUP_CHAT;
    private long timestamp_long = 0;
    private String remarks = "";
    private boolean isListMessages = false;
    private boolean isSent = false;
    /**
     * Has no initializer, so it stays null until setArrayOfMessages is called.
     */
    private String arrayOfMessages;

    public GIMXMPPMultipleFileTransferObject(){

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GIMXMPPMultipleFileTransferObject other = (GIMXMPPMultipleFileTransferObject) obj;
        // Compares only stanza ids and treats two nulls as equal; file names, paths and the
        // message array are ignored.
        if (this.stanzaId == null ? other.stanzaId != null : !this.stanzaId.equals(other.stanzaId))
            return false;
        return true;
    }

    public String getArrayOfMessages() {
        return arrayOfMessages;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getGroupjid() {
        return groupjid;
    }

    public String getJid() {
        return jid;
    }

    public Type getMessageType() {
        return messageType;
    }

    public String getMessageWrapper() {
        return messageWrapper;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getRemotePath() {
        return remotePath;
    }


    public String getRootPath() {
        return rootPath;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public long getTimestamp_long() {
        return timestamp_long;
    }

    @Override
    public int hashCode() {
        // Hashes the same stanzaId field that equals compares, so equal batches land in the same
        // hash bucket.
        return stanzaId.hashCode();
    }


    public boolean isGroupMessages() {
        return isGroupMessages;
    }

    public boolean isListMessages() {
        return isListMessages;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setArrayOfMessages( String arrayOfMessages ) {
        this.arrayOfMessages = arrayOfMessages;
    }

    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }


    public void setFilesize( String filesize ) {
        this.filesize = filesize;
    }

    public void setGroupMessages( boolean isGroupMessages ) {
        this.isGroupMessages = isGroupMessages;
    }

    public void setGroupjid( String groupjid ) {
        this.groupjid = groupjid;
    }


    public void setJid( String jid ) {
        this.jid = jid;
    }

    public void setListMessages( boolean isListMessages ) {
        this.isListMessages = isListMessages;
    }

    public void setMessageType( Type messageType ) {
        this.messageType = messageType;
    }

    public void setMessageWrapper( String messageWrapper ) {
        this.messageWrapper = messageWrapper;
    }

    public void setRemarks( String remarks ) {
        this.remarks = remarks;
    }

    public void setRemotePath( String remotePath ) {
        this.remotePath = remotePath;
    }

    public void setRootPath( String rootPath ) {
        this.rootPath = rootPath;
    }

    public void setSent( boolean isSent ) {
        this.isSent = isSent;
    }

    public void setStanzaId( String stanzaId ) {
        this.stanzaId = stanzaId;
    }

    public void setTimestamp( String timestamp ) {
        this.timestamp = timestamp;
    }

    public void setTimestamp_long( long timestamp_long ) {
        this.timestamp_long = timestamp_long;
    }

    @Override
    public String toString() {
        // Returns the stanza id alone rather than a listing of the fields.
        return stanzaId;
    }

}
