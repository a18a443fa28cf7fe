/*
 * Holds the details of one file sent or received over XMPP chat: local and remote paths, size,
 * sender and group ids, and timestamps. It also holds the key, HMAC, hash, signature and initial
 * vector strings used when the file is end-to-end encrypted. It is a plain mutable bean filled
 * through setters, and no setter checks its input. Identity rests only on stanzaId: equals,
 * hashCode and toString all read that one field, so two objects with the same stanza id count as
 * the same transfer whatever their other fields hold. setFileKey is the one setter that also
 * changes a second field.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned;

public class GIMXMPPFileTransferObject {
    /**
     * Kind of conversation the file belongs to. It is stored in messageType, which starts as
     * GROUP_CHAT, and no code here links it to the isGroupMessages or isListMessages flags, so
     * callers must keep them in step.
     */
    public enum Type {
        GROUP_CHAT,
        ONE_TO_ONE,
        LIST
    }
    /**
     * Starts null, while the other text fields start empty, so readers must allow for a null
     * wrapper when none was set.
     */
    private String messageWrapper = null;
    private String fileName = "";
    private String rootPath = "";
    private String remotePath = "";
    /**
     * Size is kept as text and starts as "0"; nothing here parses or checks it.
     */
    private String filesize = "0";
    private String jid = "";
    private String groupjid = "";
    private String stanzaId = "";
    private String timestamp = "";
    private boolean isGroupMessages = false;
    private Type messageType = Type.GROUP_CHAT;
    /**
     * Numeric twin of timestamp; the two are set separately and nothing here keeps them equal.
     */
    private long timestamp_long = 0;
    private String remarks = "";
    private boolean isListMessages = false;
    private boolean isSent = false;
    private String fileSignature = "";
    private String fileName_E2EE = "";
    private String fileActContentType = "";
    private String fileKey = "";
    private String fileHMACKey = "";
    private String fileHMAC = "";
    /**
     * Turned on by setFileKey when a non-empty key arrives, or set directly through
     * setEncrypted_file.
     */
    private boolean  encrypted_file = false;

    private String fileHash = "";
    private String initialVec = "";

    public GIMXMPPFileTransferObject(){

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GIMXMPPFileTransferObject other = (GIMXMPPFileTransferObject) obj;
        // Null-safe compare of stanza ids: two null ids count as equal, and a null id never equals
        // a non-null one. No other field is compared.
        if (this.stanzaId == null ? other.stanzaId != null : !this.stanzaId.equals(other.stanzaId))
            return false;
        return true;
    }

    public String getFileActContentType() {
        return fileActContentType;
    }


    public String getFileHMAC() {
        return fileHMAC;
    }

    public String getFileHMACKey() {
        return fileHMACKey;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileName_E2EE() {
        return fileName_E2EE;
    }

    public String getFileSignature() {
        return fileSignature;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getGroupjid() {
        return groupjid;
    }

    public String getInitialVec() {
        return initialVec;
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
        // Matches equals, which compares only stanzaId, so equal objects give equal hashes, as
        // hash sets and maps require.
        return stanzaId.hashCode();
    }

    public boolean isEncrypted_file() {
        return encrypted_file;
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

    public void setEncrypted_file( boolean encrypted_file ) {
        this.encrypted_file = encrypted_file;
    }

    public void setFileActContentType( String fileActContentType ) {
        this.fileActContentType = fileActContentType;
    }

    public void setFileHMAC( String fileHMAC ) {
        this.fileHMAC = fileHMAC;
    }

    public void setFileHMACKey( String fileHMACKey ) {
        this.fileHMACKey = fileHMACKey;
    }

    public void setFileHash( String fileHash ) {
        this.fileHash = fileHash;
    }

    public void setFileKey( String fileKey ) {
        this.fileKey = fileKey;
        // A non-empty key marks the file encrypted, while an empty key leaves the flag as it was
        // and never sets it back to false. For example, setFileKey("k") followed by setFileKey("")
        // leaves isEncrypted_file() returning true.
        if(!fileKey.isEmpty()){
            setEncrypted_file(true);
        }
    }

    public void setFileName( String fileName ) {
        this.fileName = fileName;
    }

    public void setFileName_E2EE( String fileName_E2EE ) {
        this.fileName_E2EE = fileName_E2EE;
    }

    public void setFileSignature( String fileSignature ) {
        this.fileSignature = fileSignature;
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

    public void setInitialVec( String initialVec ) {
        this.initialVec = initialVec;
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
        // Shows the stanza id alone, so logs and string joins print only the id.
        return stanzaId;
    }

}
