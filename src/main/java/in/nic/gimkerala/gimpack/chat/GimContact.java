/*
 * Holds one chat contact's profile and list state in plain fields with getters and setters, next
 * to string constants that name JSON keys for contact attributes. Identity is split into userName
 * and vhost: setUserName breaks a full "user@host" string apart, setVhost only accepts non-empty
 * values, and getJid joins the two back together. getName reads the app-wide SHOW_PHONE_CONTACT
 * preference on every call and, when it is on, prefers the locally stored lName. toString returns
 * the raw name field and so ignores that preference.
 */
package in.nic.gimkerala.gimpack.chat;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import app.core.PreferenceStore2;

public class GimContact {
    /**
     * These are key names, not values, and several differ from their constant names: JS_UNIT is
     * "organization", JS_PUBK is "puk_v2" and JS_MOBILE_NO_CC is "mobile_cc".
     */
    public static final String JS_JID = "jid";
    public static final String JS_NAME = "name";
    public static final String JS_VHOST = "vhost";
    public static final String JS_PUBK = "puk_v2";
    public static final String JS_PHOTO = "photo";
    public static final String JS_COVER_PHOTO = "cover_photo";
    public static final String JS_MOBILE = "mobile";
    public static final String JS_MOBILE_NO_CC = "mobile_cc";
    public static final String JS_GENDER = "gender";
    public static final String JS_UNIT = "organization";
    public static final String JS_DESIGNATION = "designation";
    public static final String JS_EMAIL = "email";
    public static final String JS_E2EE_VER = "e2ee";
    public static final String JS_ACCOUNT_STATUS = "account_status";
    public static final String JS_DESIGNATION_LEVEL = "designation_level";
    public static final String JS_APP_TYPE = "app_type";
    public static final String JS_USER_TYPE = "user_type";
    public static final String JS_ACCOUNT_ACTIVE = "active";
    public static final String JS_DESCRIPTION = "description";
    public static final String JS_ACCOUNT_TYPE = "account_type";
    public static final String JS_TAGS = "tags";
    public static final String JS_CATEGORY = "category";
    public static final String JS_MEMBERSHIP_TYPE = "membership_type";
    public static final String JS_PRIORITY = "priority";
    public static final String JS_PERMISSIONS = "permission";
    /**
     * Fields with a "" default return an empty string before any setter runs. Fields without one,
     * such as photo, email, pubKey and statusMessage, return null until set.
     */
    private boolean isList = false;
    private String name = "";
    private String coverphoto;
    /**
     * Counters and times start at 0; statusMessageTime has no initializer but, as a long field, is
     * also 0.
     */
    private long unreadCount = 0L;
    private long statusMessageTime;
    private long lastMessageTime = 0L;
    private int messageStstus = 0;
    private boolean isActive = false;
    private boolean isSelected = false;
    private boolean isFavourite = false;
    private boolean hasUnRead;
    private boolean isMuted;
    private String last_message;
    private String vhost = "";
    private String userName = "";
    private String photo;
    private String mobileNo;
    private String ipphoneNo;
    private String office;
    private String dep;
    private String dep_office;
    private String ministry;
    private String gender;
    private String email;
    private String designation;
    private String flex1;
    private boolean isSynched;
    private String groupRole;
    private String groupAffiliation;
    private String statusMessage;
    private String unit;
    private String pubKey;
    private String appType = "";
    private String e2ee_version = "";
    private String accountStatus = "";
    private String userType = "";
    /**
     * Defaults to "Y", so a contact whose flag is never set reads as "Y".
     */
    private String accountActiveYN = "Y";
    private String description = "";
    private String accountType = "";
    private String tags = "";
    private String category = "";
    private String membershipType = "";
    private String priority = "";
    private String permissions = "";
    /**
     * Shown in place of name by getName when SHOW_PHONE_CONTACT is on. The default empty string
     * makes getName fall back to name.
     */
    private String lName = "";
    private String mobileNoCC = "";

    /**
     * Builds a contact with the field defaults above; callers then fill it through the setters.
     */
    public GimContact() {

    }

    /**
     * Static accessor for the JS_EMAIL constant; it returns "email" and reads no instance state.
     */
    public static String getJsEmail() {
        return JS_EMAIL;
    }

    public boolean isList() {
        return isList;
    }

    public void setList(boolean list) {
        isList = list;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFlex1() {
        return flex1;
    }

    public void setFlex1(String flex1) {
        this.flex1 = flex1;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDep() {
        return dep;
    }

    public void setDep(String dep) {
        this.dep = dep;
    }

    public String getDep_office() {
        return dep_office;
    }

    public void setDep_office(String dep_office) {
        this.dep_office = dep_office;
    }

    public String getMinistry() {
        return ministry;
    }

    public void setMinistry(String ministry) {
        this.ministry = ministry;
    }

    public String getIpphoneNo() {
        return ipphoneNo;
    }

    public void setIpphoneNo(String ipphoneNo) {
        this.ipphoneNo = ipphoneNo;
    }

    public String getCoverphoto() {
        return coverphoto;
    }

    public void setCoverphoto(String coverphoto) {
        this.coverphoto = coverphoto;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    /**
     * The preference is read from storage on each call, so a change takes effect at once. With
     * SHOW_PHONE_CONTACT true, lName "Alpha" and name "Beta", this returns "Alpha". With lName ""
     * or null, or with the preference false, it returns "Beta".
     */
    public String getName() {
        if (PreferenceStore2.getBoolean("SHOW_PHONE_CONTACT", false, GIMApplication.getAppContext())) {
            if (lName != null && !lName.isEmpty()) {
                return lName;
            }
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Splits with limit -1, which keeps trailing empty parts. "ab@host" gives userName "ab" and
     * vhost "host". "ab@" gives vhost "", which setVhost would refuse. "a@b@c" keeps "a" and "b"
     * and drops "c". Without "@" the vhost keeps its previous value. A null argument throws
     * NullPointerException.
     */
    public void setUserName(String userName) {
        if (userName.contains("@")) {
            this.userName = userName.split("@", -1)[0];
            this.vhost = userName.split("@", -1)[1];
        } else
            this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getVhost() {
        return vhost;
    }

    /**
     * Null or empty input is ignored and the previous vhost stays, so this setter cannot clear a
     * vhost set earlier.
     */
    public void setVhost(String vhost) {
        if (vhost != null && !vhost.isEmpty()) {
            this.vhost = vhost;
        }
    }

    /**
     * Joins the two parts without checks. While vhost still holds its "" default, userName "ab"
     * yields "ab@".
     */
    public String getJid() {
        return this.userName + "@" + this.vhost;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }
    public String getMobileNoCC() { return mobileNoCC; }
    public void setMobileNoCC(String mobileNoCC) { this.mobileNoCC = mobileNoCC; }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;

    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;

    }

    public int getMessageStstus() {
        return messageStstus;
    }

    public void setMessageStstus(int messageStstus) {
        this.messageStstus = messageStstus;

    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Returns the raw local name whatever SHOW_PHONE_CONTACT says; getName makes the display
     * choice.
     */
    public String getlName() {
        return lName;
    }

    public void setlName(String lname) {
        lName = lname;

    }

    public void setE2ee_version(String e2ee_version) {
        this.e2ee_version = e2ee_version;
    }

    public String getE2ee_version() {
        return e2ee_version;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    /**
     * Stored apart from unreadCount; no setter keeps the flag and the count in step.
     */
    public boolean isHasUnRead() {
        return hasUnRead;
    }

    public void setHasUnRead(boolean hasUnRead) {
        this.hasUnRead = hasUnRead;
    }

    public long getStatusMessageTime() {
        return statusMessageTime;
    }

    public void setStatusMessageTime(long statusMessageTime) {
        this.statusMessageTime = statusMessageTime;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setFavourite(boolean favourite) {
        this.isFavourite = favourite;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getPubKey() {
        return pubKey;
    }

    public boolean isSynched() {
        return isSynched;
    }

    public void setSynched(boolean synched) {
        isSynched = synched;
    }

    /**
     * groupRole and groupAffiliation have no default and are null until set.
     */
    public String getGroupRole() {
        return groupRole;
    }

    public void setGroupRole(String groupRole) {
        this.groupRole = groupRole;
    }

    public String getGroupAffiliation() {
        return groupAffiliation;
    }

    public void setGroupAffiliation(String groupAffiliation) {
        this.groupAffiliation = groupAffiliation;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * Stores the flag as given; nothing here limits it to "Y" or "N".
     */
    public void setAccountActiveYN(String flag) {
        this.accountActiveYN = flag;
    }
    public String getAccountActiveYN() {
        return accountActiveYN;
    }
    public String getDescription(){ return description;}
    public void setDescription(String description){ this.description = description; }
    public String getAccountType(){ return accountType; }
    public void setAccountType(String accountType){ this.accountType = accountType; }

    public String getTags() { return tags; }
    public void setTags(String tag)
    { this.tags = tag;}

    public String getCategory(){ return category; }
    public void setCategory(String category)
    { this.category = category;}

    public String getMembershipType() { return membershipType; }
    public void setMembershipType(String membership_type)
    { this.membershipType = membership_type;}

    public String getPriority() { return priority; }
    public void setPriority(String priority)
    { this.priority = priority;}

    /**
     * Held as a single string; no parsing or splitting happens in this class.
     */
    public String getPermissions() { return permissions; }
    public void setPermissions(String permissions)
    { this.permissions = permissions;}

    /**
     * Returns the name field directly rather than getName, so string conversions of a contact
     * never show lName.
     */
    @Override
    public String toString() {
        return name;
    }

}
