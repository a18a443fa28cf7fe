/*
 * Plain record with public fields, so any caller can bypass the accessors. Many setters are
 * aliases that write a field other than their name suggests: setName writes description, setTag
 * writes title, setAlias, setImageUrl and setIconUrl write image, setSubtitle writes coverImage,
 * setPath writes members, setEnabled and setVisible write active, and setDirty writes synched.
 */
package app.core;

/**
 * A broadcast list as stored in the lists table: gid and vhost make its JID, title is the name
 * shown, description its text.
 */
public class ChatList {
    public String gid;
    public String vhost;
    public String description;
    public String title;
    public String label;
    public String image;
    public String coverImage;
    public String members;
    public String lastMessage;
    public long lastUpdated;
    public boolean active;
    public boolean synched;
    public boolean favourite;
    public boolean group;
    public boolean fromDatabase;

    public String getGid() {
        return gid;
    }

    public void setGroupId(String gid) {
        this.gid = gid;
    }

    public void setQualifiedName(String gid) {
        this.gid = gid;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public void setDomain(String vhost) {
        this.vhost = vhost;
    }

    /**
     * The list's JID; a gid that already holds a host is taken as it is.
     */
    public String getJid() {
        // A null gid returns null, and a null or empty vhost returns gid alone. With gid "list1"
        // and vhost "host" the result is "list1@host".
        if (gid == null || gid.contains("@") || vhost == null || vhost.isEmpty()) {
            return gid;
        }
        return gid + "@" + vhost;
    }

    /**
     * Name and description share one field, so setName and setDescription overwrite each other.
     */
    public String getName() {
        return description;
    }

    public void setName(String name) {
        this.description = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Tag and title share one field.
     */
    public String getTag() {
        return title;
    }

    public void setTag(String tag) {
        this.title = tag;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImage() {
        return image;
    }

    /**
     * setAlias, setImageUrl and setIconUrl all write the image field that getImage returns.
     */
    public void setAlias(String image) {
        this.image = image;
    }

    public void setImageUrl(String image) {
        this.image = image;
    }

    public void setIconUrl(String image) {
        this.image = image;
    }

    public String getCoverImage() {
        return coverImage;
    }

    /**
     * Writes coverImage, the field read by getCoverImage.
     */
    public void setSubtitle(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    /**
     * Writes members, the same field setMembers writes.
     */
    public void setPath(String members) {
        this.members = members;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * setEnabled and setVisible both write active, the field isActive reads.
     */
    public void setEnabled(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean active) {
        this.active = active;
    }

    public boolean isSynched() {
        return synched;
    }

    /**
     * Writes synched directly: setDirty(true) makes isSynched return true.
     */
    public void setDirty(boolean synched) {
        this.synched = synched;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
