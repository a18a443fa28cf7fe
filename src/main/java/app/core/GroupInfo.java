/*
 * Mutable holder for a group's metadata, with plain getters and setters over public fields. Most
 * setters store their argument as is. The exceptions are setNameAndVersion, which splits a
 * combined name@version string, and setVersion, which ignores null or empty input.
 * getQualifiedName joins name and version back with an @. New instances start unlocked and with
 * type G.
 */
package app.core;

public class GroupInfo {
    public boolean active;
    public String author;
    public String branch;
    public String description;
    public String description2;
    public String description3;
    public boolean enabled;
    public String host;
    public boolean hidden;
    public String key;
    public String label;
    public String locale;
    public String mode;
    public String name;
    public String owner;
    public String path;
    public boolean preferred;
    public String signature;
    public String source;
    public long timestamp;
    public String url;
    /**
     * The field is public, so direct writes bypass the null and empty check in setVersion.
     */
    public String version;
    public boolean verified;
    public boolean locked = false;
    public String type = "G";

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription2(String description) {
        this.description2 = description;
    }

    public String getDescription2() {
        return this.description2;
    }

    public void setDescription3(String description) {
        this.description3 = description;
    }

    public String getDescription3() {
        return this.description3;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Backed by the preferred field.
     */
    public void setDefault(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isDefault() {
        return this.preferred;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return this.mode;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return this.author;
    }

    // Accepts "name" or "name@version".
    public void setNameAndVersion(String nameAndVersion) {
        // Null input throws NullPointerException at this contains call.
        if (nameAndVersion.contains("@")) {
            // The text before the first @ becomes the name, so "@1.0" sets an empty name.
            this.name = nameAndVersion.split("@")[0];
            // Limit -1 keeps a trailing empty segment, so "lib@" sets version to "" instead of
            // failing on index 1. For "a@b@c" the version is just b.
            this.version = nameAndVersion.split("@", -1)[1];
        } else {
            this.name = nameAndVersion;
        }
    }

    public String getName() {
        return this.name;
    }

    public String getQualifiedName() {
        // A null version is appended as the text null, so name lib with no version gives lib@null.
        return this.name + "@" + this.version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        // Null or empty input leaves the current version, so this cannot clear it; only
        // setNameAndVersion with "name@" can set it to an empty string.
        if (version != null && !version.isEmpty()) {
            this.version = version;
        }
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return this.owner;
    }

    public String getBranch() {
        return this.branch;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setTimeout(long timeout) {
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return this.locale;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
