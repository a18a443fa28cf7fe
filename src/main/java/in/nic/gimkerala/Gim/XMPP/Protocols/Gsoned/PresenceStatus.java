/*
 * Describes a user's presence: whether they are present, a show flag, and a numbered status with
 * its text. It also keeps one shared static list of preset statuses. That list is built lazily on
 * first request and handed out as the same object each time.
 */
package in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned;

import java.util.ArrayList;
import java.util.List;

public class PresenceStatus {
    private boolean presence = true;
    /**
     * Starts as "Y", and no constructor changes it.
     */
    private String show = "Y";
    private String statusCode = "";
    private String statusText = "";
    /**
     * Shared by every caller. getAllPresenceStatuses fills this list and returns this same
     * instance, so any change a caller makes to it is seen by later callers.
     */
    private static List<PresenceStatus> allPresenceStatuses;
    /**
     * The no-argument form gives code "1" with text "Available", the same pair as the first preset
     * in the shared list.
     */
    public PresenceStatus(){
        statusCode = "1";
        statusText = "Available";
        presence = true;
    }
    public PresenceStatus(String statusCode, String statusText){
        this.statusCode = statusCode;
        this.statusText = statusText;
        presence = true;
    }
    public static List<PresenceStatus> getAllPresenceStatuses(){
        // Builds the list when it is null or empty, so a caller that clears it gets a fresh set of
        // twelve presets on the next call.
        if(allPresenceStatuses == null || allPresenceStatuses.size()<1) {
            allPresenceStatuses = new ArrayList<>();
            allPresenceStatuses.add(new PresenceStatus("1", "Available"));
            allPresenceStatuses.add(new PresenceStatus("2", "Busy"));
            allPresenceStatuses.add(new PresenceStatus("3", "At Work"));
            allPresenceStatuses.add(new PresenceStatus("4", "In a meeting"));
            allPresenceStatuses.add(new PresenceStatus("5", "On Leave"));
            allPresenceStatuses.add(new PresenceStatus("6", "On Vacation"));
            allPresenceStatuses.add(new PresenceStatus("7", "Sick"));
            allPresenceStatuses.add(new PresenceStatus("9", "Travelling"));
            allPresenceStatuses.add(new PresenceStatus("10", "Can't talk, msg me"));
            allPresenceStatuses.add(new PresenceStatus("11", "Urgent calls only"));
            allPresenceStatuses.add(new PresenceStatus("12", "Travelling"));
            allPresenceStatuses.add(new PresenceStatus("13", "Out of Office"));
        }
        return allPresenceStatuses;
    }

    public String getShow() {
        return show;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isPresence() {
        return presence;
    }

    public void setPresence( boolean presence ) {
        this.presence = presence;
    }

    public void setShow( String show ) {
        this.show = show;
    }

    public void setStatusCode( String statusCode ) {
        this.statusCode = statusCode;
    }

    public void setStatusText( String statusText ) {
        this.statusText = statusText;
    }
}
