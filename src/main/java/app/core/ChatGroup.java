/*
 * Mutable group record whose JID and Glide image key are derived from gid, name, vhost and image
 * on each call. The defaults keep strings non-null: members is an empty JSON array, type "G",
 * encryption "N", and the YN fields empty strings rather than "N". Several setters such as
 * setHost, setHidden, setModerated, setE2ee and setTimestamp only forward to their fuller
 * counterparts, so either name changes the same field.
 */
package app.core;

/**
 * A group chat (MUC room on the server, type "G") or a broadcast list (type "B") as the group
 * screens and ContactManager keep it: gid@vhost is its JID, title what users see, members the
 * JSON array of members, the *YN values "Y" or "N".
 */
public class ChatGroup {

    private long id;
    private String gid;
    private String name;
    private String vhost;
    private String title;
    private String description;
    private String image;
    private String coverImage;
    private String imageKey;
    /**
     * "[]" keeps members parsable as a JSON array before any member is set.
     */
    private String members = "[]";
    private String password = "";
    private String type = "G";
    /**
     * These four start empty, not "N", so an unset flag can be told apart from an explicit "N".
     */
    private String hiddenYN = "";
    private String memberOnlyYN = "";
    private String memberModeratedYN = "";
    private String passwordProtectedYN = "";
    private String groupType = "";
    private String groupPurpose = "";
    private String groupCreation = "";
    private String endToEndEncrypted = "N";
    private boolean active;
    private boolean visible;
    private boolean synched;
    private boolean favourite;
    private boolean muted;
    private boolean archived;
    private boolean hasUnregisteredMember;
    private long lastUpdated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The group's id: the local part of its JID (the name when no gid was set). */
    public String getGid() {
        return gid != null && !gid.isEmpty() ? gid : name;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    /**
     * Alias of setVhost.
     */
    public void setHost(String host) {
        setVhost(host);
    }

    /**
     * Built from getGid, so the name stands in for a missing gid. It is null only when both are
     * null. With gid "team1" and vhost "host" it gives "team1@host". A gid that already holds '@',
     * or an empty or null vhost, is returned unchanged.
     */
    public String getJid() {
        String id = getGid();
        if (id == null) {
            return null;
        }
        return id.contains("@") || vhost == null || vhost.isEmpty() ? id : id + "@" + vhost;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** Glide cache key of the image: changes with the image. */
    public String getImageKey() {
        // An explicitly set key wins. Otherwise a "team1@host" group with no image gets
        // "team1@host:0", and any change of image string changes its hashCode part. A null JID
        // becomes the text "null" through string concatenation.
        return imageKey != null ? imageKey : getJid() + ":" + (image == null ? 0 : image.hashCode());
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    /**
     * Alias of getCoverImage.
     */
    public String getBanner() {
        return getCoverImage();
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHiddenYN() {
        return hiddenYN;
    }

    public void setHiddenYN(String hiddenYN) {
        this.hiddenYN = hiddenYN;
    }

    /**
     * setHidden, setMemberOnly, setModerated and setPasswordProtected forward to their YN setters.
     */
    public void setHidden(String hiddenYN) {
        setHiddenYN(hiddenYN);
    }

    public String getMemberOnlyYN() {
        return memberOnlyYN;
    }

    public void setMemberOnlyYN(String memberOnlyYN) {
        this.memberOnlyYN = memberOnlyYN;
    }

    public void setMemberOnly(String memberOnlyYN) {
        setMemberOnlyYN(memberOnlyYN);
    }

    public String getMemberModeratedYN() {
        return memberModeratedYN;
    }

    public void setMemberModeratedYN(String memberModeratedYN) {
        this.memberModeratedYN = memberModeratedYN;
    }

    public void setModerated(String memberModeratedYN) {
        setMemberModeratedYN(memberModeratedYN);
    }

    public String getPasswordProtectedYN() {
        return passwordProtectedYN;
    }

    public void setPasswordProtectedYN(String passwordProtectedYN) {
        this.passwordProtectedYN = passwordProtectedYN;
    }

    public void setPasswordProtected(String passwordProtectedYN) {
        setPasswordProtectedYN(passwordProtectedYN);
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupPurpose() {
        return groupPurpose;
    }

    public void setGroupPurpose(String groupPurpose) {
        this.groupPurpose = groupPurpose;
    }

    public String getGroupCreation() {
        return groupCreation;
    }

    public void setGroupCreation(String groupCreation) {
        this.groupCreation = groupCreation;
    }

    /** The group's end-to-end encryption version ("v2"), "N" without. */
    public String getEndToEndEncrypted() {
        return endToEndEncrypted;
    }

    public void setEndToEndEncrypted(String endToEndEncrypted) {
        this.endToEndEncrypted = endToEndEncrypted;
    }

    public void setE2ee(String e2ee) {
        setEndToEndEncrypted(e2ee);
    }

    /**
     * Returns the raw value, which may be null; getVersion below maps null to "".
     */
    public String getE2eeVersion() {
        return getEndToEndEncrypted();
    }

    public String getVersion() {
        return getEndToEndEncrypted() == null ? "" : getEndToEndEncrypted();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSynched() {
        return synched;
    }

    /**
     * Writes the synched field that isSynched reads.
     */
    public void setSynced(boolean synched) {
        this.synched = synched;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean hasUnregisteredMember() {
        return hasUnregisteredMember;
    }

    public void setHasUnregisteredMember(boolean hasUnregisteredMember) {
        this.hasUnregisteredMember = hasUnregisteredMember;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Alias of setLastUpdated.
     */
    public void setTimestamp(long timestamp) {
        setLastUpdated(timestamp);
    }
}
