/*
 * Builds lists of GimContact entries from local database queries for three views: a directory of
 * groups, lists and people; a recent-chats list with a preview line, unread count and delivery
 * status per chat; and a contact search. Each constructor runs one loader, and each loader first
 * replaces the public contacts field with a new list, fills it and returns that same list.
 * Database and parsing errors are logged through AppLogger and swallowed, so a caller gets
 * whatever entries were added before a failure instead of an exception. Two static helpers pass
 * per-chat flag changes on to a new ContactManager.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;

import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactLoader {
    /**
     * Each loader reassigns this field to a new list, so a reference taken before a reload keeps
     * pointing at the old entries.
     */
    public List<GimContact> contacts = new ArrayList<>();

    /**
     * A null or empty query makes searchContacts use the full contacts cursor instead of
     * getNonMemberContacts.
     */
    public ContactLoader(Context context, String searchQuery) {
        contacts = searchContacts(context, searchQuery);
    }

    /**
     * Fills the list through loadChats, giving one entry per recent chat.
     */
    public ContactLoader(Context context, boolean chatMode) {
        contacts = loadChats(context);
    }

    /**
     * With forInfoService true, loadContacts leaves out groups where the current user's role is
     * Visitor.
     */
    public ContactLoader(Context context, boolean forInfoService, boolean debug) {
        contacts = loadContacts(context, forInfoService);
    }

    /**
     * Same result as the search constructor given an empty query.
     */
    public ContactLoader(Context context) {
        contacts = searchContacts(context, "");
    }

    public List<GimContact> getContacts() {
        return contacts;
    }

    /**
     * Passes the target and both flags straight to ContactManager.setMuted, without calling
     * openDatabase or releaseResources around it. Any exception is logged and not rethrown.
     */
    public static void sendChatMessage(Context context, String targetJid, boolean sendStatus, boolean toAll) {
        ContactManager contactManager = new ContactManager(context);

        try {
            contactManager.setMuted(targetJid, sendStatus, toAll);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    public static void markChatRead(Context context, String targetJid, boolean clear) {
        ContactManager contactManager = new ContactManager(context);
        try {
            // The database is opened before setFavourite and released in finally, so the
            // connection is freed even when the update throws.
            contactManager.openDatabase();
            contactManager.setFavourite(targetJid, clear);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            contactManager.releaseResources();
        }
    }

    /**
     * Appends three sources in a fixed order: groups, then lists, then people. The order of the
     * returned list follows that order, with database order inside each part. The group part has
     * no catch of its own, so an exception there leaves this method, while the list and people
     * parts log their errors and keep what was already added.
     */
    public final List<GimContact> loadContacts(Context context, boolean forInfoService) {
        contacts = new ArrayList<>();

        ContactManager cm1 = new ContactManager(context);
        // Groups are read only when both flags 4 and 1 report enabled; otherwise the list starts
        // with the lists part.
        if (FeatureFlags.isEnabled(4) && FeatureFlags.isEnabled(1)) {
            List<ChatGroup> groups = cm1.getActiveGroups(true);
            if (groups != null) {
                for (ChatGroup group : groups) {
                    String groupJid = group.getJid();
                    // Fetches the current user's own membership row for this group so its role can
                    // be tested below.
                    GimContact groupContactForInfoServer = cm1.getGroupMember(groupJid, UserSession.getUserName());

                    // The role test is case-insensitive, and a missing membership row keeps the
                    // group. Outside info-service mode every active group is kept.
                    if (forInfoService && groupContactForInfoServer != null && "Visitor".equalsIgnoreCase(groupContactForInfoServer.getGroupRole())) {
                        continue;
                    }

                    GimContact contact = new GimContact();
                    contact.setName(group.getName());
                    contact.setUserName(groupJid.split("@")[0]);
                    contact.setVhost(groupJid.split("@")[1]);
                    contact.setUnit("NA");
                    // false marks a group, and the list rows below use true. Unit is fixed at NA
                    // for both.
                    contact.setList(false);
                    contact.setDesignation(group.getDescription());
                    contact.setPhoto(group.getImage());
                    contact.setLastMessageTime(group.getLastUpdated());
                    contacts.add(contact);
                }
            }
        }

        // A second manager reads the lists and is released in finally whether or not the query
        // succeeds.
        ContactManager dbManager = new ContactManager(context);
        try {
            dbManager.openDatabase();
            Cursor cursor = dbManager.getActiveListsCursor(true);
            if (cursor.moveToFirst()) {
                do {
                    GimContact contact = new GimContact();
                    String name = cursor.getString(cursor.getColumnIndex("title"));
                    contact.setName(name);
                    contact.setList(true);
                    contact.setUserName(cursor.getString(cursor.getColumnIndex("gid")));
                    contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));

                    // The list's description column is shown in the designation slot.
                    String count = cursor.getString(cursor.getColumnIndex("description"));
                    String unit = "NA";
                    String desig=count;
                    contact.setUnit(unit);
                    contact.setDesignation(desig);
                    contact.setPhoto(cursor.getString(cursor.getColumnIndex("image")));
                    contact.setLastMessageTime(cursor.getLong(cursor.getColumnIndex("last_updated")));
                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            dbManager.releaseResources();
        }

        // People are added only when flags 3 and 1 both report enabled. dbManager is replaced by a
        // new manager here because the previous one was already released.
        if (FeatureFlags.isEnabled(3) && FeatureFlags.isEnabled(1)) {

            try {
                dbManager = new ContactManager(context);
                dbManager.openDatabase();
                Cursor cursor = dbManager.getAllContactsCursor();
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String dep = cursor.getString(cursor.getColumnIndex("dept"));
                        String depOffice = cursor.getString(cursor.getColumnIndex("office"));
                        String jid = cursor.getString(cursor.getColumnIndex("bid"));
                        String vhost = cursor.getString(cursor.getColumnIndex("vhost"));
                        String designation = cursor.getString(cursor.getColumnIndex("designation"));
                        String gender = cursor.getString(cursor.getColumnIndex("gender"));
                        String photo = cursor.getString(cursor.getColumnIndex("photo"));
                        String archiveYN = cursor.getString(cursor.getColumnIndex("archived_yn"));
                        String lName = cursor.getString(cursor.getColumnIndex("lname"));

                        // A row is skipped when its jid is null or empty, starts with gim-system,
                        // is archived (archived_yn Y), has a vhost starting with apigateway,
                        // contains cbot.chat.example, or equals the logged-in user's id. A null
                        // archived_yn or vhost throws at this point, which ends the loop; the
                        // catch below keeps the people already added.
                        boolean invalidJid = jid == null || jid.isEmpty() || jid.startsWith("gim-system") || archiveYN.equalsIgnoreCase("Y")
                                || vhost.startsWith("apigateway") || jid.contains("cbot.chat.example") || jid.equalsIgnoreCase(UserSession.getUserId());
                        if (!invalidJid) {
                            // A null display name falls back to the jid, so every kept entry shows
                            // some name.
                            if (name == null) {
                                name = jid;
                            }

                            GimContact contact = new GimContact();
                            contact.setUserName(jid);
                            contact.setVhost(vhost);
                            contact.setName(name);
                            contact.setDep_office(depOffice);
                            contact.setMinistry(dep);
                            contact.setPhoto(photo);
                            contact.setGender(gender);
                            contact.setlName(lName);

                            String unit = cursor.getString(cursor.getColumnIndex("unit"));
                            contact.setUnit(unit);
                            contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                            contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            contact.setLastMessageTime(cursor.getLong(cursor.getColumnIndex("last_updated")));
                            contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                            contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                            contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                            contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));

                            // Only an account status of V (any case) keeps office, department,
                            // designation and unit. Any other value, or null, blanks them. For
                            // example 'v' keeps them, while 'U' or null clears them.
                            // searchContacts applies the opposite rule at its own check.
                            if (contact.getAccountStatus() == null || !contact.getAccountStatus().equalsIgnoreCase("V")) {
                                contact.setOffice("");
                                contact.setDep("");
                                contact.setDep_office("");
                                contact.setDesignation("");
                                contact.setUnit("");
                            }

                            contacts.add(contact);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            } finally {
                dbManager.releaseResources();
            }
        }
        // Returns the same object that the contacts field now holds.
        return contacts;
    }

    /**
     * Walks the recent-chat JIDs and reads the latest message of each to get a preview, an unread
     * count, a time stamp and, for outgoing messages, a delivery status. It then resolves the JID
     * as a broadcast, list, group, bot or person contact, and falls back to a bare entry built
     * from the JID. The per-row values are shared by all these branches, so they must all be set
     * before the branch choice. An exception that escapes into the outer catch ends the whole load
     * but keeps the entries added so far.
     */
    public final List<GimContact> loadChats(Context context) {
        // This marker and the one at the end bracket the load in the log.
        AppLogger.log("BEGIN-DBLOAD-T", null);
        contacts = new ArrayList<>();
        // These are declared outside the loop and assigned again for every chat, in both the
        // has-message branch and the no-message branch.
        boolean hasUnread;
        long unreadCount;
        long timeStamp;
        int status;

        // chatStore is opened once for the whole walk. contactManager is opened per conference
        // chat further down, and only the list path releases it.
        MessageStore2 chatStore = new MessageStore2(context);
        ContactManager contactManager = new ContactManager(context);
        try {
            chatStore.openDatabase();
            // -1 is passed to queryRecentChats, and column 0 of each row is read as the chat JID.
            Cursor cursor = chatStore.queryRecentChats(-1);
            if (cursor.moveToFirst()) {
                // reset below for a chat without a latest message, so no previous row's text or prefix is kept
                String message = "";
                String group_name = "";
                do {
                    String jid = cursor.getString(0);
                    String displayMessage;
                    // 0 is the status for received messages and for chats without a message. Only
                    // outgoing messages get another value below.
                    status = 0;
                    Cursor c = chatStore.getLatestMessage(jid, false);
                    if (c.moveToFirst()) {
                        unreadCount = 0;
                        timeStamp = -1;
                        hasUnread = false;

                        // The JID is rebuilt from chat_with and chat_with_vhost, for example
                        // 'alice' and 'host' give 'alice@host'. This rebuilt value, not the
                        // cursor's column 0, is used for the unread count and every lookup below.
                        jid = c.getString(c.getColumnIndex("chat_with")) + "@" + c.getString(c.getColumnIndex("chat_with_vhost"));
                        String type = c.getString(c.getColumnIndex("type"));

                        unreadCount = chatStore.getUnreadCount(jid);
                        hasUnread = unreadCount > 0;
                        message = c.getString(c.getColumnIndex("message"));
                        try {
                            timeStamp = c.getLong(c.getColumnIndex("timeStamp"));
                        } catch (Exception e) {
                            // keeps -1 when the time stamp cannot be read
                        }

                        String author;
                        // Group chats are recognised by '@conference.' in the lower-cased JID.
                        // Their received-message previews are prefixed with the author.
                        if (jid.toLowerCase(Locale.ENGLISH).contains("@conference.")) {
                            author = c.getString(c.getColumnIndex("author"));
                            // A full author JID that contains the user name becomes You, and any
                            // other becomes its local part; for example 'bob@host' gives 'bob'.
                            // The test is a plain substring match.
                            if (author.contains("@")) {
                                if (author.toLowerCase(Locale.ENGLISH).contains(UserSession.getUserName()))
                                    author = "You";
                                else
                                    author = author.split("@")[0];
                            }

                            // A known member gives the prefix 'Name: '. Otherwise the raw author
                            // is used with no separator, so 'bob' followed by 'Image file' reads
                            // 'bobImage file'.
                            GimContact contact = contactManager.getGroupMemberContact(author);
                            if (contact != null) {
                                group_name = contact.getName() + ": ";
                            } else {
                                group_name = author;
                            }
                        } else {
                            // In one-to-one chats the preview carries no prefix.
                            author = jid.split("@")[0];
                            group_name = "";
                        }

                        if ("lbot-chat.example".equalsIgnoreCase(author)) {
                            author = "List Member";
                        }
                        if ("cbot-chat.example".equalsIgnoreCase(author)) {
                            author = "Info Service";
                        }

                        if (author.equalsIgnoreCase(UserSession.getUserId())) {
                            author = "You";
                        }

                        // sent marks outgoing media types. Outgoing text is matched separately in
                        // the status check below.
                        boolean sent = false;
                        // Each type is compared with MessageType.typeName of each known type.
                        // Received kinds get the group prefix, while sent kinds read 'You sent
                        // ...' without one.
                        if (type.equals(MessageType.typeName(MessageType.Type.IMAGE_RECEIVED))) {
                            displayMessage = group_name + "Image file";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.IMAGE_SENT))) {
                            displayMessage = "You sent an image";
                            sent = true;
                        }else if (type.equals(MessageType.typeName(MessageType.Type.PDF_SENT))) {
                            displayMessage = "You sent a pdf document";
                            sent = true;
                        }else if (type.equals(MessageType.typeName(MessageType.Type.PDF_RECEIVED))) {
                            displayMessage = group_name + "PDF Document";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.OFFICE_RECEIVED))) {
                            displayMessage = group_name + "Document file";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.OFFICE_SENT)) || type.equals(MessageType.typeName(MessageType.Type.OTHER_SENT))) {
                            displayMessage = "You sent a file";
                            sent = true;
                        } else if (type.equals(MessageType.typeName(MessageType.Type.GIMOJI_SENT))) {
                            displayMessage = "You sent a GIMoji";
                            sent = true;
                        } else if (type.equals(MessageType.typeName(MessageType.Type.VIDEO_RECEIVED))) {
                            displayMessage = group_name + "Video file";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.AUDIO_RECEIVED))) {
                            displayMessage = group_name + "Audio file";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.VIDEO_SENT))) {
                            displayMessage = "You sent a video";
                            sent = true;
                        } else if (type.equals(MessageType.typeName(MessageType.Type.AUDIO_SENT))) {
                            displayMessage = "You sent an audio";
                            sent = true;
                        } else if (type.equals(MessageType.typeName(MessageType.Type.OTHER_RECEIVED))) {
                            displayMessage = group_name + "File ";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.GIMOJI_RECEIVED))) {
                            displayMessage = group_name + "GIMoji ";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.VCF_SENT))) {
                            displayMessage = "You sent a Contact";
                            sent = true;
                        } else if (type.equals(MessageType.typeName(MessageType.Type.VCF_RECEIVED))) {
                            displayMessage = group_name + "Contact ";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.RECALL_MESSAGE))) {
                            // A recalled message shows a fixed label with no prefix, and no
                            // delivery status is set.
                            displayMessage = "Message Deleted  ";
                        } else if (type.equals(MessageType.typeName(MessageType.Type.TEXT_RECEIVED))) {
                            // Received text is stored as JSON, and its M field is shown. Anything
                            // over 100 characters is cut to the first 100 plus '..', so a
                            // 150-character text becomes 102 characters. Unparsable JSON leaves
                            // only the prefix.
                            String text = "";
                            try {
                                text = new JSONObject(message).getString("M");
                                if (text.length() > 100) {
                                    text = text.substring(0, 100) + "..";
                                }
                            } catch (JSONException e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                            displayMessage = group_name + text;
                        } else if (type.equals(MessageType.typeName(MessageType.Type.TEXT_SENT))) {
                            // Sent text carries no prefix. If the JSON cannot be parsed the
                            // preview stays empty, and setLast_message later falls back to the raw
                            // message.
                            displayMessage = "";
                            try {
                                displayMessage = new JSONObject(message).getString("M");
                                if (displayMessage.length() > 100) {
                                    displayMessage = displayMessage.substring(0, 100) + "..";
                                }
                            } catch (JSONException e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        } else {
                            // Unknown types try the same M field and show the raw stored message
                            // when it is not JSON.
                            try {
                                displayMessage = new JSONObject(message).getString("M");
                                if (displayMessage.length() > 100) {
                                    displayMessage = displayMessage.substring(0, 100) + "..";
                                }
                            } catch (JSONException e) {
                                displayMessage = message;
                                AppLogger.log(e.getMessage(), e);
                            }
                        }

                        // For outgoing messages the strongest acknowledgement wins: read receipt
                        // gives 3, receiver ack gives 2, sent ack gives 1, and none gives -1. For
                        // example receiver_ackYN Y without a read receipt gives 2. A null flag
                        // column throws here and ends the whole load.
                        if (sent || type.equals(MessageType.typeName(MessageType.Type.TEXT_SENT))) {
                            if (c.getString(c.getColumnIndex("receivedReadReceiptYN")).equalsIgnoreCase("Y")) {
                                status = 3;
                            } else if (c.getString(c.getColumnIndex("receiver_ackYN")).equalsIgnoreCase("Y")) {
                                status = 2;
                            } else if (c.getString(c.getColumnIndex("sent_ackYN")).equalsIgnoreCase("Y")) {
                                status = 1;
                            } else {
                                status = -1;
                            }
                        }
                    } else {
                        // A chat without a latest message keeps the JID from the recent-chats
                        // cursor and gets an empty preview, time 0 and no unread count.
                        displayMessage = "";
                        message = "";
                        group_name = "";
                        timeStamp = 0;
                        unreadCount = 0;
                        hasUnread = false;
                    }
                    try {
                        // The message cursor is closed in its own try, so a failure to close it
                        // does not skip resolving this chat.
                        c.close();
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);

                    }

                    boolean contactFound = false;
                    // Broadcast JIDs end with @broadcast. A found broadcast contact is reset to
                    // fixed defaults before the preview and status are applied. When it is not
                    // found, the fallback at the end builds the entry.
                    if (jid.toLowerCase(Locale.ENGLISH).endsWith("@broadcast")) {
                        GimContact contact = contactManager.getGroupContact(jid);
                        if (contact != null) {
                            contact.setActive(true);
                            contact.setFavourite(false);
                            contact.setMuted(false);
                            contact.setList(false);
                            contact.setUnit("");
                            contact.setDesignation("");
                            contact.setEmail("");
                            contact.setStatusMessage("Available");
                            contact.setMobileNo("");
                            contact.setStatusMessageTime(timeStamp);
                            // The raw message is used only when the preview is blank after
                            // trimming, for example a sent text whose JSON failed to parse.
                            contact.setLast_message(displayMessage.trim().isEmpty() ? message : displayMessage);
                            contact.setMessageStstus(status);
                            contacts.add(contact);
                            contactFound = true;
                        }
                    } else if (jid.toLowerCase(Locale.ENGLISH).contains("@conference.")) {
                        // Opened for every conference chat before the active-group and list
                        // checks.
                        contactManager.openDatabase();
                        boolean isList;
                        try {
                            // An active group is never treated as a list; otherwise isList
                            // decides. A failure counts as not a list, which sends the chat to the
                            // group branch.
                            if (contactManager.isGroupActive(jid)) {
                                isList = false;
                            } else {
                                isList = contactManager.isList(jid);
                            }
                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);
                            isList = false;
                        }

                        if (isList) {
                            try {
                                Cursor listCursor = contactManager.getListCursor(jid);
                                if (listCursor.moveToFirst()) {
                                    // counts as found even when reading the row fails
                                    contactFound = true;
                                    String title = listCursor.getString(listCursor.getColumnIndex("title"));
                                    String gid = listCursor.getString(listCursor.getColumnIndex("gid"));
                                    String vhost = listCursor.getString(listCursor.getColumnIndex("vhost"));
                                    String image = listCursor.getString(listCursor.getColumnIndex("image"));
                                    String listMemberMuted = listCursor.getString(listCursor.getColumnIndex("user_muted"));

                                    // Muted when user_muted contains Y. A null column throws and
                                    // is caught below after contactFound was already set, so this
                                    // chat gets no entry.
                                    boolean muted = listMemberMuted.contains("Y");
                                    if (title == null) {
                                        title = gid;
                                    }

                                    GimContact contact = new GimContact();
                                    contact.setPhoto(image);
                                    contact.setEmail("");
                                    contact.setUserName(gid);
                                    contact.setVhost(vhost);
                                    contact.setList(true);
                                    contact.setName(title);
                                    contact.setFlex1(group_name);
                                    contact.setLast_message(displayMessage.trim().isEmpty() ? message : displayMessage);
                                    contact.setStatusMessageTime(timeStamp);
                                    contact.setHasUnRead(hasUnread);
                                    contact.setUnreadCount(unreadCount);
                                    contact.setMuted(muted);

                                    // For lists and groups a receiver ack (2) is shown as sent
                                    // (1). Read receipt 3, 0 and -1 pass through unchanged.
                                    if (status == 2) {
                                        status = 1;
                                    }
                                    contact.setMessageStstus(status);
                                    contacts.add(contact);
                                }
                                try {
                                    listCursor.close();
                                } catch (Exception e) {
                                    AppLogger.log(e.getMessage(), e);
                                }
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            } finally {
                                // Releases the manager after the list lookup. The next conference
                                // chat opens it again before using it.
                                contactManager.releaseResources();
                            }
                        } else {
                            try {
                                ChatGroup group = contactManager.getGroup(jid);
                                if (group != null) {
                                    // counts as found even when building the contact fails
                                    contactFound = true;
                                    String displayName = group.getTitle();
                                    // The group's own JID is split at '@' for its name and vhost,
                                    // and a null title falls back to the part before '@'.
                                    String[] splitStrings = group.getJid().split("@");
                                    String photo = group.getImage();
                                    if (displayName == null) {
                                        displayName = splitStrings[0];
                                    }

                                    GimContact contact = new GimContact();
                                    contact.setPhoto(photo);
                                    contact.setEmail("");
                                    contact.setUserName(splitStrings[0]);
                                    contact.setVhost(splitStrings[1]);
                                    contact.setName(displayName);
                                    contact.setFlex1(group_name);
                                    contact.setMuted(group.isMuted());
                                    contact.setLast_message(displayMessage.trim().isEmpty() ? message : displayMessage);
                                    contact.setStatusMessageTime(timeStamp);
                                    contact.setHasUnRead(hasUnread);
                                    contact.setUnreadCount(unreadCount);

                                    if (status == 2) {
                                        status = 1;
                                    }
                                    contact.setMessageStstus(status);
                                    contacts.add(contact);
                                }
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        }
                    } else {
                        try {
                            // JIDs starting with cbot-chat.example get a bot entry from
                            // createBotContact with no delivery status. If the creation throws,
                            // contactFound stays false and the fallback entry is used.
                            if (jid.startsWith("cbot-chat.example")) {
                                GimContact contact = contactManager.createBotContact(jid);
                                contact.setLast_message(displayMessage.trim().isEmpty() ? message : displayMessage);
                                contact.setStatusMessageTime(timeStamp);
                                contact.setHasUnRead(hasUnread);
                                contact.setUnreadCount(unreadCount);
                                contacts.add(contact);
                                contactFound = true;
                            } else {
                                // A known person is always shown as not a list and not muted,
                                // whatever the stored flags say.
                                GimContact contact = contactManager.getContact(jid);
                                if (contact != null) {
                                    contactFound = true;
                                    contact.setLast_message(displayMessage.trim().isEmpty() ? message : displayMessage);
                                    contact.setStatusMessageTime(timeStamp);
                                    contact.setHasUnRead(hasUnread);
                                    contact.setList(false);
                                    contact.setUnreadCount(unreadCount);
                                    contact.setMuted(false);
                                    contact.setMessageStstus(status);
                                    contacts.add(contact);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);
                        }
                    }

                    if (!contactFound) {
                        String name = jid;
                        if (jid.toLowerCase().contains("@conference")) {
                            name = jid.split("@")[0];

                        }
                        String[] splitStrings = jid.split("@");
                        GimContact contact = new GimContact();
                        contact.setName(name);
                        contact.setUserName(splitStrings[0]);
                        contact.setVhost(splitStrings[1]);
                        contact.setLast_message(displayMessage.trim().isEmpty() ? message : displayMessage);
                        contact.setStatusMessageTime(timeStamp);
                        contact.setHasUnRead(hasUnread);
                        contact.setUnreadCount(unreadCount);
                        contacts.add(contact);
                    }
                } while (cursor.moveToNext());
            }

            try {
                // The recent-chats cursor is closed after the walk, in its own try, so a failure
                // to close is only logged.
                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLogger.log(e.getLocalizedMessage(), e);
        } finally {
            // Runs whether the load finished or stopped on an exception.
            chatStore.notifyDataChanged();
        }

        AppLogger.log("BEGIN-DBLOAD-W", null);
        return contacts;
    }

    /**
     * A non-empty query uses getNonMemberContacts; null or empty uses every contact. Unlike
     * loadContacts, this filter keeps the cbot.chat.example jid and the user's own id, and it
     * reads favourite, muted and mobile number as well.
     */
    public final List<GimContact> searchContacts(Context context, String searchQuery) {
        contacts = new ArrayList<>();

        ContactManager dbManager = new ContactManager(context);
        try {
            dbManager.openDatabase();
            Cursor cursor;
            if (searchQuery != null && !searchQuery.isEmpty()) {
                cursor = dbManager.getNonMemberContacts(searchQuery);
            } else {
                cursor = dbManager.getAllContactsCursor();
            }
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String depart = cursor.getString(cursor.getColumnIndex("dept"));
                    String depOffice = cursor.getString(cursor.getColumnIndex("office"));
                    String jid = cursor.getString(cursor.getColumnIndex("bid"));
                    String designation = cursor.getString(cursor.getColumnIndex("designation"));
                    String gender = cursor.getString(cursor.getColumnIndex("gender"));
                    String photo = cursor.getString(cursor.getColumnIndex("photo"));
                    String archiveYN = cursor.getString(cursor.getColumnIndex("archived_yn"));
                    String vhost = cursor.getString(cursor.getColumnIndex("vhost"));
                    // Skips null or empty jids, gim-system ids, apigateway vhosts and archived
                    // rows. A null vhost or archived_yn throws here and ends the loop, keeping the
                    // earlier rows.
                    boolean invalidJid = jid == null || jid.isEmpty() || jid.startsWith("gim-system") || vhost.startsWith("apigateway") || archiveYN.equalsIgnoreCase("Y");

                    if (!invalidJid) {
                        if (name == null) {
                            name = jid;
                        }

                        GimContact contact = new GimContact();
                        contact.setUserName(jid);
                        contact.setVhost(vhost);
                        contact.setName(name);
                        contact.setDep_office(depOffice);
                        contact.setMinistry(depart);
                        contact.setPhoto(photo);
                        // Favourite and muted are true when their columns contain Y. A null column
                        // throws and ends the loop.
                        boolean favourite = cursor.getString(cursor.getColumnIndex("favourite")).contains("Y");
                        boolean muted = cursor.getString(cursor.getColumnIndex("user_muted")).contains("Y");
                        contact.setGender(gender);
                        String unit = cursor.getString(cursor.getColumnIndex("unit"));
                        contact.setUnit(unit);
                        contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                        contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        contact.setMobileNo(cursor.getString(cursor.getColumnIndex("mobile_no")));
                        contact.setFavourite(favourite);
                        contact.setMuted(muted);
                        contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                        contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                        contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                        contact.setlName(cursor.getString(cursor.getColumnIndex("lname")));

                        // Only status U (any case) blanks the organisation fields here. Null and
                        // every other status keep them, the reverse of the V-only rule in
                        // loadContacts.
                        if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                            contact.setOffice("");
                            contact.setDep("");
                            contact.setDep_office("");
                            contact.setDesignation("");
                            contact.setUnit("");
                        }
                        contacts.add(contact);
                    }
                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            // Released in finally, so the connection is freed even when a row throws part-way
            // through.
            dbManager.releaseResources();
        }
        return contacts;
    }
}
