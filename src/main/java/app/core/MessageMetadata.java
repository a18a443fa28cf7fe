/*
 * Mutable holder of text and numeric metadata whose fields are public, so the getters and setters
 * can be bypassed. A few getters combine fields instead of returning one: getAddress and
 * getEndpoint both give host@user, and getUniqueKey gives url@referrer. Names and fields do not
 * always line up, so read each accessor's body before relying on it.
 */
package app.core;

public class MessageMetadata {
    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * With host "h" and user "u" this gives "h@u"; with the defaults it gives " @ ".
     */
    public String getAddress() {
        return host + "@" + user;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the duration field; the host string is returned by getHost2.
     */
    public long getHost() {
        return duration;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost2() {
        return host;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getUser() {
        return user;
    }

    public String getMimeType2() {
        return mimeType;
    }

    /**
     * Builds the same string as getAddress.
     */
    public String getEndpoint() {
        return host + "@" + user;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public void setEncoding(String encoding) {

        this.encoding = encoding;
    }

    public long getPriority() {
        return priority;
    }

    public String getGenre() {
        return genre;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setEnabled(Boolean enabled) {

        this.enabled = enabled;
    }

    public long getSize() {

        return size;
    }

    public String getTag() {

        return tag;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }
    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * With url "a" and referrer "b" the key is "a@b"; two objects left at the defaults share the
     * key " @ ".
     */
    public String getUniqueKey() {
        return url + '@' + referrer;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Numeric fields start at zero.
     */
    public long duration = 0, offset = 0, priority = 0, size = 0, lastModified = 0;
    /**
     * Each string defaults to a single space except description, which starts empty, so an
     * untouched field is not an empty string.
     */
    public String title = " ", author = " ", genre = " ",
            path = " ", url = " ", referrer = " ",
            description = "",
            fileName = " ", checksum = " ",
            tag = " ", host = " ", user = " " , mimeType = " ",
            encoding =  " ";
    /**
     * Boxed Boolean, so setEnabled can store null and getEnabled can return it.
     */
    public Boolean enabled =  true;

}
