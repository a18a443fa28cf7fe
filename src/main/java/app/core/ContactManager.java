/*
 * Stores and reads contacts, groups, group members, lists and a time-limited table of pub contacts
 * in one SQLCipher-encrypted database, and turns rows into GimContact, ChatGroup and map objects
 * and back. Every instance shares a static DatabaseHelper and a static open database. The first
 * constructor creates the helper and opens the database with the helper's passphrase; most methods
 * call openDatabase again before querying, while a few assume it is already open. JIDs arrive as
 * 'name@vhost' and are split, so bid, gid, grp_jid and member_jid normally hold only the part
 * before '@' and the host goes into a separate vhost column. Writers such as saveContact,
 * syncContact, saveGroup and saveList look up an existing row by its key first and then update or
 * insert. DatabaseHelper owns the schema, steps older files forward to version 47, and re-keys the
 * file through migrateToCipher when opening fails.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;

import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages storing and retrieving contacts, groups and lists in the contact database
 */
public class ContactManager {

    /**
     * Shared by every ContactManager instance. openDatabase sets it once and nothing in this class
     * clears it, so methods that skip openDatabase rely on an earlier instance having opened it.
     */
    public static SQLiteDatabase database;

    /**
     * Static, so the helper is built once per process by the first constructor call that finds it
     * null.
     */
    public static DatabaseHelper helper;

    /**
     * Projection used wherever a full contact row is read, as in getContact, getContactCursor,
     * getContactsBatch, getContactsByIds, saveContact and syncContact. Every name listed here must
     * exist as a column in the contact table, otherwise those queries fail. A column added in
     * onUpgrade becomes readable through these methods only after it is added here.
     */
    public String contactColumns[] = {"gender", "archived_yn", "status_message", "status_message_time", "last_seen", "mobile_no",
            "ipphone_no", "user_blocked", "user_muted", "pub_k", "pvt_k", "favourite", "cover_photo", "id", "bid",
            "name", "photo", "designation", "dept", "office", "last_updated", "email", "synch_done_yn", "unit", "vhost",
            "app_type", "account_status", "user_type", "v5flex1", "v5flex2", "v5flex3", "account_type", "tags",
            "description", "category", "membership_type", "priority", "perms", "lname", "mobile_no_cc"};


    /**
     * Projection for group rows read by saveGroup, getGroupWithMembers and getGroupContact. It
     * leaves out the group flag columns such as hidden_yn, so only getGroup and getActiveGroups,
     * which select every column, can read those flags.
     */
    public String groupColumns[] = {"archived_yn", "last_updated", "user_blocked", "user_muted", "pub_k", "pvt_k", "id",
            "synch_done_yn", "active_yn", "gid", "favourite", "name", "description", "title", "image", "cover_image",
            "members", "vhost", "lname"};

    /**
     * Projection for list rows. It includes is_list, which exists only in the list table, and has
     * no lname, which onUpgrade adds only to the contact and group tables.
     */
    public String listColumns[] = {"archived_yn", "last_updated", "user_blocked", "user_muted", "pub_k", "pvt_k", "id",
            "synch_done_yn", "active_yn", "gid", "favourite", "name", "description", "title", "image", "cover_image",
            "members", "is_list", "vhost"};

    /**
     * Held per instance. The shared helper keeps the context of whichever instance created it.
     */
    public final Context context;

    /**
     * Only the call that finds helper null builds it and opens the database. Every later instance
     * reuses the static helper and database and only records its own context.
     */
    public ContactManager(Context c) {
        synchronized (this) {

            context = c;
            if (helper == null) {
                helper = new DatabaseHelper(c);
                this.openDatabase();
            }
        }
    }

    /**
     * Returns the same file name that DatabaseHelper passes to its superclass and to
     * migrateToCipher, so all three must change together.
     */
    public static String databaseFileName() {

        return "_db9i3_con.db";
    }

    /**
     * Opens the shared database lazily with the helper's static passphrase. Once database is set,
     * the call returns at once, so calling it before every query costs little. Returning this
     * allows calls to be chained.
     */
    public synchronized ContactManager openDatabase() {

        if (database == null) {
            database = helper.getWritableDatabase(DatabaseHelper.passphrase);
        }
        return this;
    }

    /**
     * Does nothing, so the finally blocks that call it leave the shared database open for the next
     * method.
     */
    public void releaseResources() {
    }

    /**
     * Lists every non-archived contact as 'bid@vhost', rebuilding the full JID from the two stored
     * parts. For example, bid 'u1' with vhost 'h1' gives 'u1@h1'. A row counts only when
     * archived_yn is exactly 'N'.
     */
    public List<String> getActiveContactIds() {

        List<String> aids = new ArrayList<String>();
        openDatabase();
        Cursor cursor = database.query("Gim3e55a9esCont01", new String[]{"bid", "vhost"}, "archived_yn=?",
                new String[]{"N"}, null, null, null);
        while (cursor.moveToNext()) {
            String bid = cursor.getString(cursor.getColumnIndex("bid"));
            aids.add(bid + "@" + cursor.getString(cursor.getColumnIndex("vhost")));

        }
        cursor.close();
        return aids;
    }

    /**
     * Writes a GimContact into the contact table, keyed by its user name in bid. The favourite
     * argument affects only the insert path: with no existing row and favourite true, nothing is
     * written but true is still returned. When a row exists, it is updated either way.
     * saveContactJson passes its updateOnly argument here, so updateOnly true means refresh only.
     * Any exception is logged and gives false.
     */
    public final boolean saveContact(GimContact contact, boolean favourite) {

        try {
            openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("bid", contact.getUserName());
            cv.put("name", contact.getName());
            cv.put("photo", contact.getPhoto());
            cv.put("designation", contact.getDesignation());
            cv.put("dept", contact.getDep());
            cv.put("office", contact.getDep_office());
            cv.put("gender", contact.getGender());
            cv.put("email", contact.getEmail());
            cv.put("unit", contact.getUnit());
            cv.put("cover_photo", contact.getCoverphoto());
            // Booleans are stored as 'Y' or 'N' text; the readers in this class test that text for
            // 'Y'.
            cv.put("synch_done_yn", contact.isSynched() ? "Y" : "N");
            cv.put("mobile_no", contact.getMobileNo());
            // Every save clears the archived flag, so a contact archived through archiveContact
            // reappears after its next save.
            cv.put("archived_yn", "N");
            cv.put("pub_k", contact.getPubKey());
            cv.put("v5flex3", contact.getE2ee_version());
            cv.put("vhost", contact.getVhost());
            cv.put("app_type", contact.getAppType());
            cv.put("account_status", contact.getAccountStatus());
            cv.put("user_type", contact.getUserType());
            cv.put("v5flex1", contact.getAccountActiveYN());
            // v5flex2 receives the save time in milliseconds. getContactsBatch filters on it when
            // its updatedBefore argument is positive.
            cv.put("v5flex2", System.currentTimeMillis());
            cv.put("account_type", contact.getAccountType());
            cv.put("tags",contact.getTags());
            cv.put("description",contact.getDescription());
            cv.put("category",contact.getCategory());
            cv.put("membership_type",contact.getMembershipType());
            cv.put("priority",contact.getPriority());
            cv.put("perms",contact.getPermissions());
            cv.put("mobile_no_cc",contact.getMobileNoCC());


            String existId = "0";

            boolean hasEntry = false;
            String[] column = contactColumns;


            // bid is declared unique in the contact table, so this finds at most one row, and that
            // row's id becomes the update key.
            Cursor cur = database.query("Gim3e55a9esCont01", column, "bid=?", new String[]{contact.getUserName()}, null, null, null);

            if (cur.moveToFirst() && cur.getCount() > 0) {
                existId = cur.getString(cur.getColumnIndex("id"));
                hasEntry = true;
            }
            cur.close();
            if (!hasEntry) {
                // last_updated and favourite are set only on insert. An update therefore keeps the
                // favourite stored through setFavourite and the stored last_updated.
                if (!favourite) {
                    cv.put("last_updated", 1);
                    cv.put("favourite", contact.isFavourite() ? "Y" : "N");
                    database.insert("Gim3e55a9esCont01", null, cv);
                }
                return true;
            } else {
                // The old row is read before the update so checkKeyChange can compare the stored
                // public key with the incoming one. After the update, both keys would be the same.
                GimContact oldContact = getContact(contact.getUserName());

                // Makes sure the database is open after the nested getContact call. With
                // releaseResources empty, this returns at once.
                openDatabase();

                // The key check runs only when both keys are present, because checkKeyChange trims
                // both and would throw on a null.
                if (oldContact.getPubKey() != null && contact.getPubKey() != null) {
                    checkKeyChange(contact, oldContact);
                }

                String[] whereArgs = {String.valueOf(existId)};
                database.update("Gim3e55a9esCont01", cv, "id=?", whereArgs);
            }

            return true;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            releaseResources();
        }
    }

    /**
     * Deletes one member row, matching the bare parts of both JIDs. When the removed member is the
     * signed-in user (compared ignoring case with UserSession.getUsername), the whole group is
     * marked inactive through deactivateGroup. For example, removing 'u1@h1' from 'g1@h1' deletes
     * the row with grp_jid 'g1' and member_jid 'u1'.
     */
    public boolean removeGroupMember(String gid, String mid) {

        try {
            // An id without '@' is kept whole, because split then returns a one-element array
            // holding the original string.
            mid = mid.split("@")[0];
            gid = gid.split("@")[0];
            openDatabase();
            database.delete("Gim3e55a9esCont_GROUP_MEMBER_01", "grp_jid=? AND member_jid=? ", new String[]{gid, mid});

            if (mid.equalsIgnoreCase(UserSession.getUsername())) {
                deactivateGroup(gid);

            }
        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            releaseResources();
        }

        return true;
    }

    /**
     * Refreshes the stored details for one member JID across every group the member belongs to,
     * because the update matches member_jid alone. The keys jid, name, organization and
     * designation are required. A missing key makes getString throw a JSONException, which is
     * logged and returns false. A jid without '@' fails at index 1 of the split and also returns
     * false.
     */
    public boolean updateGroupMember(JSONObject groupMember) {
        try {


            openDatabase();
            String mid = groupMember.getString("jid");
            // For 'u1@h1', index 1 gives vhost 'h1' and the next line reduces mid to 'u1'.
            String vhost = mid.split("@")[1];
            mid = mid.split("@")[0];

            ContentValues cv = new ContentValues();

            cv.put("member_jid", mid);
            cv.put("vhost", vhost);
            cv.put("name", groupMember.getString("name"));
            cv.put("organization", groupMember.getString("organization"));
            cv.put("designation", groupMember.getString("designation"));


            if (groupMember.has("affiliation"))
                cv.put("affiliation", groupMember.getString("affiliation"));

            if (groupMember.has("role"))
                cv.put("role", groupMember.getString("role"));

            if (groupMember.has("photo"))
                cv.put("photo", groupMember.getString("photo"));

            if (groupMember.has("account_status"))
                cv.put("account_status", groupMember.getString("account_status"));

            if (groupMember.has("user_type"))
                cv.put("user_type", groupMember.getString("user_type"));

            if (groupMember.has("app_type"))
                cv.put("app_type", groupMember.getString("app_type"));

            // An explicit vhost field overrides the host taken from the jid, because ContentValues
            // keeps the last value put under a key.
            if (groupMember.has("vhost"))
                cv.put("vhost", groupMember.getString("vhost"));

            if (groupMember.has("active"))
                cv.put("v5flex1", groupMember.getString("active"));

            cv.put("v5flex2", System.currentTimeMillis());

            // Each update marks the member active again with 'Y', the value that
            // getActiveGroupMemberCount counts and getNonMemberContacts checks.
            cv.put("active", "Y");

            // Matching zero rows is not an error: a JID that is in no group leaves the table
            // unchanged and still returns true.
            database.update("Gim3e55a9esCont_GROUP_MEMBER_01", cv, "member_jid = ?", new String[]{mid});

        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            releaseResources();
        }
        return true;
    }

    /**
     * Sets the favourite flag on the contact with the bare bid. It does not call openDatabase, so
     * the shared database must already be open; the first constructor does that.
     */
    public boolean setFavourite(String jid, boolean fav) {

        jid = jid.split("@")[0];
        ContentValues cv = new ContentValues();
        cv.put("favourite", fav ? "Y" : "N");
        database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{jid});

        return false;
    }


    /**
     * Moves status_message_time forward only. If the stored time is greater than the new one,
     * nothing is written. For example, with 2000 stored, 1500 is ignored and 2500 is written; an
     * equal time rewrites the same value. Both cases return true, and false comes only from an
     * exception, which is not logged here.
     */
    public boolean setStatusMessageTime(String bid, long time) {


        try {
            bid = bid.split("@")[0];
            this.openDatabase();
            String[] id = {"status_message_time"};
            Cursor cursor = database.query("Gim3e55a9esCont01", id, "bid=?", new String[]{bid}, null, null, null);
            if (cursor.moveToFirst()) {

                long pTime = cursor.getLong(cursor.getColumnIndex("status_message_time"));
                if (pTime > time) {
                    // Closed here because the early return skips the close further down.
                    cursor.close();
                    return true;
                }

            }
            cursor.close();
            ContentValues cv = new ContentValues();

            cv.put("status_message_time", time);
            database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{bid});

        } catch (Exception e) {
            return false;
        } finally {
            this.releaseResources();
        }

        return true;
    }


    /**
     * Writes lname for the bare bid. getLastName reads it back without splitting, so its callers
     * pass an id that is already bare.
     */
    public boolean setLastName(String bid, String lName) {


        try {
            bid = bid.split("@")[0];
            this.openDatabase();
            ContentValues cv = new ContentValues();

            cv.put("lname", lName);
            database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{bid});

        } catch (Exception e) {
            return false;
        } finally {
            this.releaseResources();
        }

        return true;
    }

    /**
     * Maps a field name, ignoring case, to a group column. 'photo' goes to image and 'e2ee' to
     * end_to_end_encrypted, while description, title and cover_image keep their names. Any other
     * name puts nothing into the values before the update. The group is matched by its bare gid.
     */
    public boolean updateGroupField(String jid, String fieldName, String value) {

        try {


            String bid = jid.split("@")[0];
            this.openDatabase();
            // Returns false before any write when no field name is given.
            if (bid == null || fieldName == null) return false;

            ContentValues cv = new ContentValues();
            if (fieldName.equalsIgnoreCase("description")) cv.put("description", value);
            else if (fieldName.equalsIgnoreCase("title")) cv.put("title", value);
            else if (fieldName.equalsIgnoreCase("photo")) cv.put("image", value);
            else if (fieldName.equalsIgnoreCase("cover_image")) cv.put("cover_image", value);
            else if (fieldName.equalsIgnoreCase("e2ee")) cv.put("end_to_end_encrypted", value);

            database.update("Gim3e55a9esCont_Group_01", cv, "gid = ?", new String[]{bid});

        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

            return false;

        } finally {
            this.releaseResources();
        }

        return true;
    }


    /**
     * Stores a new status message and reports whether its text changed. The comparison ignores
     * case and treats a stored null as empty. So stored 'Busy' against 'busy' counts as unchanged:
     * only status_message_time is refreshed and false is returned. When no contact row matches,
     * nothing is written and the result is false. Errors are logged and also give false.
     */
    public boolean setStatusMessage(String bid, String statusMessage) {

        boolean statusChanged = false;

        try {
            bid = bid.split("@")[0];
            this.openDatabase();
            String[] id = {"status_message"};
            // bid is unique, so only the first row matters.
            Cursor cursor = database.query("Gim3e55a9esCont01", id, "bid=?", new String[]{bid}, null, null, null);
            if (cursor.moveToFirst()) {

                String pMsg = cursor.getString(cursor.getColumnIndex("status_message"));
                if (pMsg == null) pMsg = "";
                if (!pMsg.equalsIgnoreCase(statusMessage)) {
                    ContentValues cv = new ContentValues();

                    cv.put("status_message", statusMessage);
                    // Unlike setStatusMessageTime, both branches stamp the current clock rather
                    // than a time supplied by the caller.
                    cv.put("status_message_time", System.currentTimeMillis());
                    database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{bid});
                    statusChanged = true;
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("status_message_time", System.currentTimeMillis());
                    database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{bid});


                }

            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

        } finally {
            this.releaseResources();
        }
        return statusChanged;
    }


    /**
     * True when an active group row with the bare gid exists. It does not call openDatabase, so
     * the shared database must already be open.
     */
    public boolean isGroupActive(String jid) {

        String groupId = jid.split("@")[0];

        int count = 0;
        // count(id) always returns exactly one row. moveToFirst therefore succeeds, and getInt(0)
        // reads zero when nothing matches.
        Cursor cursor = database.rawQuery("select count(id) from Gim3e55a9esCont_Group_01 where gid=? AND active_yn = 'Y'", new String[]{groupId});
        cursor.moveToFirst();
        count = cursor.getInt(0);

        try {
            cursor.close();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);
        }
        return (count > 0);
    }

    /**
     * Collects every public key stored for one bare JID. The contact row's pub_k is labelled with
     * the contact's name followed by ' as a contact'. Each member row's key1 is labelled with its
     * group's description. Each result is an object with D1 for the label and D2 for the key.
     * UNION removes repeated label-and-key pairs, so identical pairs from two groups appear once.
     * Errors are logged and whatever was collected is returned.
     */
    public JSONArray getChatKeys(String bid) {

        JSONArray jsonArray = new JSONArray();
        try {
            bid = bid.split("@")[0];

            this.openDatabase();
            // The same bare id is bound twice, once for each half of the union.
            Cursor cursor = database.rawQuery("SELECT NAME||' as a contact' as d1,pub_k as d2 FROM Gim3e55a9esCont01 where bid= ? union SELECT G.description AS d1,GM.key1 AS d2 FROM Gim3e55a9esCont_Group_01 G,Gim3e55a9esCont_GROUP_MEMBER_01 GM where G.gid =GM.grp_jid AND GM.member_jid = ?", new String[]{bid,bid});
            while (cursor.moveToNext()) {
                String d1 = cursor.getString(cursor.getColumnIndex("d1"));
                String d2 = cursor.getString(cursor.getColumnIndex("d2"));
                JSONObject aJson = new JSONObject();
                aJson.put("D1", d1);
                aJson.put("D2", d2);
                jsonArray.put(aJson);

            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            releaseResources();
        }
        return jsonArray;

    }


    /**
     * Stamps last_updated on the group with the bare gid. Like setFavourite, it does not call
     * openDatabase and has no try, so exceptions reach the caller.
     */
    public boolean setGroupLastUpdated(String bid, Long lastUpdated) {

        bid = bid.split("@")[0];
        ContentValues cv = new ContentValues();
        cv.put("last_updated", lastUpdated);
        database.update("Gim3e55a9esCont_Group_01", cv, "gid = ?", new String[]{bid});

        return false;
    }


    /**
     * Builds an in-memory contact for two built-in bot JIDs: any JID that starts with a fixed
     * service prefix, and one fixed JID compared ignoring case. Any other JID gives null, which
     * getContact, getGroupMemberContact and findContact treat as not a bot before they go to the
     * database. Nothing is stored.
     */
    public GimContact createBotContact(String jid) {

        String botName = "";

        if (jid.startsWith("cbot-service.example@")) {
            botName = "Info Service";
        } else if (jid.equalsIgnoreCase("b36162a4f4ee6622@6b4d3185.messaging.example")) {
            botName = "Admin Bot";

        } else {

            return null;
        }


        // The base URL is read from PreferenceStore2 on every call, so a changed base URL shows up
        // in the next bot contact built.
        String botPhot0 = PreferenceStore2.getBaseUrl(GIMApplication.getInstance()) + "/resources/img/profile1.jpeg";


        GimContact contact = new GimContact();

        // Both accepted JID forms contain '@', so index 1 of the split exists here.
        contact.setUserName(jid.split("@")[0]);
        contact.setVhost(jid.split("@")[1]);
        contact.setName(botName);
        contact.setDep_office("");
        contact.setMinistry("");
        contact.setPhoto(botPhot0);
        contact.setActive(true);
        contact.setFavourite(false);
        contact.setMuted(false);
        contact.setList(false);
        contact.setUnit("");
        contact.setDesignation("Sandes Chat Bot");

        contact.setEmail("");
        contact.setStatusMessage("Available");
        contact.setMobileNo("");
        // The status time is the current clock, so it differs on every call.
        contact.setStatusMessageTime(System.currentTimeMillis());


        return contact;
    }

    /**
     * Returns the lname of the row whose bid equals the argument exactly, with no splitting. The
     * result is '' when no row matches and null when the row has no lname. getGroupMembers and
     * getGroupMemberMap pass the stored member_jid, which is already bare.
     */
    public String getLastName(String bid){
        String lName="";
        Cursor cursor = database.query("Gim3e55a9esCont01", new String[]{"lname"}, "bid=?", new String[]{bid}, null, null, null);
        if (cursor.moveToNext()) {
            lName = cursor.getString(cursor.getColumnIndex("lname"));

        }
        cursor.close();

        return lName;
    }
    /**
     * Returns an open cursor over the full contact projection for the bare bid. The caller owns
     * the cursor and must close it. The database must already be open, because this does not call
     * openDatabase.
     */
    public Cursor getContactCursor(String bid) {

        bid = bid.split("@")[0];

        Cursor cursor = database.query("Gim3e55a9esCont01", contactColumns, "bid=?", new String[]{bid}, null, null, null);

        return cursor;
    }

    /**
     * Resolves a JID to a contact: bots first through createBotContact, then the contact table by
     * bare bid. With no matching row, the result is null. The favourite and muted flags are true
     * when their stored text contains 'Y'. If reading fails partway, the exception is logged and
     * the partly filled contact is returned.
     */
    public GimContact getContact(String bid) {

        GimContact contact = createBotContact(bid);
        if (contact != null) return contact;

        try {
            Cursor cursor;
            try {
                bid = bid.split("@")[0];
                this.openDatabase();
                cursor = database.query("Gim3e55a9esCont01", contactColumns, "bid=?", new String[]{bid}, null, null, null);

                if (cursor.moveToFirst()) {

                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String ministry = cursor.getString(cursor.getColumnIndex("dept"));
                    String dep_office = cursor.getString(cursor.getColumnIndex("office"));
                    String jid = cursor.getString(cursor.getColumnIndex("bid"));
                    String photo = cursor.getString(cursor.getColumnIndex("photo"));

                    // For example, a row with bid 'u1' and a null name gives a contact named 'u1'.
                    if (name == null) name = jid;

                    contact = new GimContact();


                    contact.setUserName(jid);

                    contact.setName(name);
                    contact.setlName(cursor.getString(cursor.getColumnIndex("lname")));
                    contact.setDep_office(dep_office);
                    contact.setMinistry(ministry);
                    contact.setPhoto(photo);
                    contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                    // Active is set true for each stored contact, and archived rows are returned
                    // as well, because the query does not filter on archived_yn.
                    contact.setActive(true);
                    contact.setFavourite(cursor.getString(cursor.getColumnIndex("favourite")).contains("Y"));
                    contact.setMuted(cursor.getString(cursor.getColumnIndex("user_muted")).contains("Y"));
                    contact.setList(false);
                    contact.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
                    contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                    contact.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                    contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    contact.setStatusMessage(cursor.getString(cursor.getColumnIndex("status_message")));
                    contact.setMobileNo(cursor.getString(cursor.getColumnIndex("mobile_no")));
                    contact.setStatusMessageTime(cursor.getLong(cursor.getColumnIndex("status_message_time")));
                    contact.setPubKey(cursor.getString(cursor.getColumnIndex("pub_k")));
                    contact.setE2ee_version(cursor.getString(cursor.getColumnIndex("v5flex3")));
                    contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                    contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                    contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                    contact.setlName(cursor.getString(cursor.getColumnIndex("lname")));
                    contact.setPermissions(cursor.getString(cursor.getColumnIndex("perms")));
                    contact.setMobileNoCC(cursor.getString(cursor.getColumnIndex("mobile_no_cc")));

                    // For account status 'U', compared ignoring case, the office, department,
                    // designation and unit fields are blanked. The same rule is repeated in each
                    // reader here that builds contacts, and hasUnregisteredMember searches member
                    // rows for the same value.
                    if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                        contact.setOffice("");
                        contact.setDep("");
                        contact.setDep_office("");
                        contact.setDesignation("");
                        contact.setUnit("");
                    }

                }
            } catch (Exception e) {
                AppLogger.log(e.getMessage(),e);
                return contact;
            }
            try {
                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(),e);

            }
        } finally {
            this.releaseResources();
        }
        return contact;
    }

    /**
     * Falls back through three sources: a bot contact, then the contact table through getContact,
     * then the first member row with this bare member_jid in any group. The member table has no
     * lname, and its organization column fills both office and unit. The result is null only when
     * none of the three knows the JID.
     */
    public GimContact getGroupMemberContact(String mid) {

        GimContact contact = createBotContact(mid);
        if (contact != null) return contact;

        contact = getContact(mid);
        if (contact != null) return contact;

        try {

            mid = mid.split("@")[0];
            this.openDatabase();
            // There is no grp_jid filter, so for a member of several groups the first row returned
            // is used.
            Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", null, "member_jid=? ", new String[]{mid}, null, null, null);
            if (cursor.moveToNext()) {
                contact = new GimContact();
                contact.setUserName(cursor.getString(cursor.getColumnIndex("member_jid")));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                contact.setMobileNo(cursor.getString(cursor.getColumnIndex("mobile")));
                contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                contact.setDep_office(cursor.getString(cursor.getColumnIndex("organization")));
                contact.setUnit(cursor.getString(cursor.getColumnIndex("organization")));
                contact.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                contact.setGroupAffiliation(cursor.getString(cursor.getColumnIndex("affiliation")));
                contact.setGroupRole(cursor.getString(cursor.getColumnIndex("role")));
                // Only 'Y' in active, compared ignoring case, makes the member active; null or 'N'
                // gives inactive.
                contact.setActive("Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("active"))));


                contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                contact.setPubKey(cursor.getString(cursor.getColumnIndex("key1")));
                contact.setE2ee_version(cursor.getString(cursor.getColumnIndex("v5flex3")));

                if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                    contact.setOffice("");
                    contact.setDep("");
                    contact.setDep_office("");
                    contact.setDesignation("");
                    contact.setUnit("");
                }

            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(),e);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

        } finally {
            this.releaseResources();
        }
        return contact;
    }

    /**
     * True when an active group already uses this exact title. SQLite's default comparison is
     * case-sensitive, so 'Team' and 'team' count as different titles. Inactive groups do not block
     * a title.
     */
    public boolean isGroupTitleTaken(String title) {

        boolean hasEntry = false;
        try {
            this.openDatabase();
            String[] columns = {"id"};
            // The title is bound as a parameter, so a title containing quotes needs no escaping.
            Cursor cur = database.query("Gim3e55a9esCont_Group_01", columns, "title=? AND active_yn = ? ", new String[]{title, "Y"}, null, null, null);
            if (cur.moveToFirst()) {
                if (cur.getCount() > 0) {
                    hasEntry = true;
                    cur.getString(cur.getColumnIndex("id"));
                }
            }
            cur.close();

        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

        } finally {
            this.releaseResources();
        }
        return hasEntry;
    }

    /**
     * Builds one contact for each member row of the bare group id, inactive members included. It
     * runs one extra getLastName query per member to take lname from the contact table; that gives
     * '' for members who are not stored contacts. An error partway returns the members read so
     * far.
     */
    public List<GimContact> getGroupMembers(String gJid) {

        List<GimContact> contacts = new ArrayList<GimContact>();

        try {

            gJid = gJid.split("@")[0];
            this.openDatabase();
            // No ORDER BY is given, so the order of members is whatever the database returns.
            Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", null, "grp_jid=? ", new String[]{gJid}, null, null, null);
            while (cursor.moveToNext()) {
                GimContact contact = new GimContact();
                contact.setUserName(cursor.getString(cursor.getColumnIndex("member_jid")));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                contact.setMobileNo(cursor.getString(cursor.getColumnIndex("mobile")));
                contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                contact.setDep_office(cursor.getString(cursor.getColumnIndex("organization")));
                contact.setUnit(cursor.getString(cursor.getColumnIndex("organization")));
                contact.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                contact.setGroupAffiliation(cursor.getString(cursor.getColumnIndex("affiliation")));
                contact.setGroupRole(cursor.getString(cursor.getColumnIndex("role")));
                contact.setActive("Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("active"))));
                contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                contact.setlName(getLastName(contact.getUserName()));


                if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                    contact.setOffice("");
                    contact.setDep("");
                    contact.setDep_office("");
                    contact.setDesignation("");
                    contact.setUnit("");
                }

                contacts.add(contact);

            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(),e);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

        } finally {
            this.releaseResources();
        }
        return contacts;

    }

    /**
     * Hides a contact by setting archived_yn to 'Y'. The row stays, so getContact still finds it,
     * while getActiveContactIds, getAllContactsCursor and getActiveContactCount skip it.
     * saveContact clears the flag again.
     */
    public boolean archiveContact(String bid) {

        try {
            bid = bid.split("@")[0];
            this.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("archived_yn", "Y");
            database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{bid});

        } catch (Exception e) {
            return false;
        } finally {
            this.releaseResources();
        }

        return true;
    }

    /**
     * Returns contacts, archived ones included, whose bid is not an active member of the given
     * group. Member rows with active 'N' do not exclude a contact, so such members still appear.
     * The caller must close the cursor.
     */
    public Cursor getNonMemberContacts(final String gJid) {

        this.openDatabase();
        // The group id is reduced to its bare part before binding, matching how addGroupMember
        // stores grp_jid.
        return database.query("Gim3e55a9esCont01", null, "bid NOT IN (SELECT member_jid FROM Gim3e55a9esCont_GROUP_MEMBER_01 WHERE grp_jid=? AND active<>'N')", new String[]{gJid.split("@")[0]}, null, null, null);


    }


    /**
     * Writes user_muted to the group table by gid when isGroup is true, and to the contact table
     * by bid otherwise. The same bare id is used in both cases.
     */
    public boolean setMuted(String jid, boolean muted, boolean isGroup) {

        String id = "";
        try {
            jid = jid.split("@")[0];
            id = jid;

            this.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("user_muted", muted ? "Y" : "N");
            if (isGroup) {
                database.update("Gim3e55a9esCont_Group_01", cv, "gid = ?", new String[]{id});
            } else {
                database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{id});

            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

            return false;
        } finally {
            this.releaseResources();
        }

        return true;
    }

    /**
     * Returns member JIDs with their keys (key1) and v5flex3 for one group. First it asks
     * GroupManager.syncGroupDetails to sync the group, passing the full JID and 0L. Type 1 reads
     * all members; type 2 reads only memberJid; any other type runs no query. An empty result, an
     * unknown type and an error all return null rather than an empty list, so callers must check
     * for null.
     */
    public List<GimContact> getGroupMemberPublicKeys(String jid, String memberJid, int type) {
        AppLogger.log("E2EE:- Group $$$  1 fetchPublicKeysOfMembers", null);

        try {
            GroupManager groupManager = new GroupManager();
            // A failing sync is logged and the local rows are still read.
            groupManager.syncGroupDetails(jid, 0L);

        } catch (Exception e) {
            AppLogger.log("groupManager.updateGroupDetails failed", null);
        }

        List<GimContact> contactList = new ArrayList<GimContact>();


        try {

            // memberJid is shortened only when it is non-empty and contains '@'. Type 1 ignores
            // it.
            if (!memberJid.isEmpty() && memberJid.contains("@")) {
                memberJid = (String.valueOf(memberJid.split("@")[0]));
            }
            if (jid.contains("@")) {
                jid = (String.valueOf(jid.split("@")[0]));
            }
            Cursor cursor = null;
            this.openDatabase();
            if (type == 1) {
                String cols[] = {"member_jid", "vhost", "key1", "v5flex3"};
                cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", cols, "grp_jid=?", new String[]{jid}, null, null, null);

            } else if (type == 2) {
                String cols[] = {"member_jid", "vhost", "key1", "v5flex3"};
                cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", cols, "grp_jid=? AND member_jid=?", new String[]{jid, memberJid}, null, null, null);

            }

            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                // moveToFirst has already placed the cursor on the first row, so the loop runs
                // exactly getCount times and advances at the end of each pass.
                for (int i = 0; i < cursor.getCount(); i++) {
                    try {

                        GimContact contact = new GimContact();
                        contact.setUserName(cursor.getString(cursor.getColumnIndex("member_jid")));
                        contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                        contact.setPubKey(cursor.getString(cursor.getColumnIndex("key1")));
                        contact.setE2ee_version(cursor.getString(cursor.getColumnIndex("v5flex3")));
                        contactList.add(contact);
                        cursor.moveToNext();
                    } catch (Exception e) {
                        AppLogger.log("Error fetching functions", e);
                    }
                }
            }
            if (cursor != null) cursor.close();
            if (contactList.isEmpty()) {

                AppLogger.log("E2EE:- Group member pubkey empty list returned:", null);
                return null;
            }
            return contactList;
        } catch (Exception e) {
            AppLogger.log("E2EE:- Exception in getting group member pubkey:" + e.getMessage(), null);
            return null;
        } finally {
            this.releaseResources();
        }
    }

    /**
     * Reads members the same way as getGroupMembers but collects them into a map keyed by each
     * contact's getJid value. Two rows that give the same key leave only the last one. Unlike
     * getGroupMembers, it does not copy organization into unit. Errors return the entries gathered
     * so far.
     */
    public final Map<String, GimContact> getGroupMemberMap(String gJid) {

        Map<String, GimContact> contacts = new HashMap<String, GimContact>();

        try {


            gJid = gJid.split("@")[0];
            this.openDatabase();
            Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", null, "grp_jid=? ", new String[]{gJid}, null, null, null);
            while (cursor.moveToNext()) {
                GimContact contact = new GimContact();
                contact.setUserName(cursor.getString(cursor.getColumnIndex("member_jid")));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                contact.setMobileNo(cursor.getString(cursor.getColumnIndex("mobile")));
                contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                contact.setDep_office(cursor.getString(cursor.getColumnIndex("organization")));
                contact.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                contact.setGroupAffiliation(cursor.getString(cursor.getColumnIndex("affiliation")));
                contact.setGroupRole(cursor.getString(cursor.getColumnIndex("role")));
                contact.setActive("Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("active"))));
                contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                contact.setlName(getLastName(contact.getUserName()));

                if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                    contact.setOffice("");
                    contact.setDep("");
                    contact.setDep_office("");
                    contact.setDesignation("");
                    contact.setUnit("");
                }
                contacts.put(contact.getJid(), contact);

            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(),e);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

        } finally {
            this.releaseResources();
        }
        return contacts;
    }

    /**
     * Resolves a JID to a minimal contact used for key lookups. It tries a bot first, then the
     * contact table (bid, vhost, pub_k, v5flex3, account_type), then any member row with that
     * member_jid. From a member row, key1 becomes the public key and app_type fills the account
     * type. The result is null when nothing matches or on error.
     */
    public GimContact findContact(String jid) {

        GimContact botContact = createBotContact(jid);
        if (botContact != null) return botContact;

        // The JID is split only when it contains '@'. This gives the same result as the plain
        // split used elsewhere, since split keeps a string without '@' whole.
        if (jid.contains("@"))
            jid = (String.valueOf(jid.split("@")[0]));

        GimContact contact = null;


        try {
            this.openDatabase();
            String cols[] = {"bid", "vhost", "pub_k", "v5flex3", "account_type"};
            Cursor cursor = database.query("Gim3e55a9esCont01", cols, "bid=?", new String[]{jid}, null, null, null);

            if (cursor.moveToFirst()) {

                contact = new GimContact();
                contact.setUserName(cursor.getString(cursor.getColumnIndex("bid")));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                contact.setPubKey(cursor.getString(cursor.getColumnIndex("pub_k")));
                contact.setE2ee_version(cursor.getString(cursor.getColumnIndex("v5flex3")));
                contact.setAccountType(cursor.getString(cursor.getColumnIndex("account_type")));

            } else {
                String cols2[] = {"member_jid", "vhost", "key1", "v5flex3", "app_type"};
                // Reached only when the contact table has no row. The member cursor is closed
                // inside this branch and the contact cursor after it.
                Cursor cursorGroupMember = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", cols2, "member_jid=?", new String[]{jid}, null, null, null);

                if (cursorGroupMember.moveToFirst()) {

                    contact = new GimContact();
                    contact.setUserName(cursorGroupMember.getString(cursorGroupMember.getColumnIndex("member_jid")));
                    contact.setVhost(cursorGroupMember.getString(cursorGroupMember.getColumnIndex("vhost")));
                    contact.setPubKey(cursorGroupMember.getString(cursorGroupMember.getColumnIndex("key1")));
                    contact.setE2ee_version(cursorGroupMember.getString(cursorGroupMember.getColumnIndex("v5flex3")));
                    contact.setAccountType(cursorGroupMember.getString(cursorGroupMember.getColumnIndex("app_type")));


                }
                cursorGroupMember.close();
            }

            cursor.close();
        } catch (Exception e) {

            AppLogger.log(e.getMessage(),e);
        } finally {
            this.releaseResources();
        }
        return contact;
    }

    /**
     * Reads one member of one group, with both ids reduced to their bare parts. The result is null
     * when that pairing is absent. The UNIQUE (grp_jid, member_jid) constraint allows at most one
     * row.
     */
    public GimContact getGroupMember(String gJid, String bid) {
        GimContact contact = null;
        try {
            gJid = gJid.split("@")[0];
            bid = bid.split("@")[0];


            this.openDatabase();
            Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", null, "grp_jid=? AND member_jid=? ", new String[]{gJid, bid}, null, null, null);
            if (cursor.moveToNext()) {
                contact = new GimContact();
                contact.setUserName(cursor.getString(cursor.getColumnIndex("member_jid")));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                contact.setMobileNo(cursor.getString(cursor.getColumnIndex("mobile")));
                contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                contact.setDep_office(cursor.getString(cursor.getColumnIndex("organization")));
                contact.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                contact.setGroupAffiliation(cursor.getString(cursor.getColumnIndex("affiliation")));
                contact.setGroupRole(cursor.getString(cursor.getColumnIndex("role")));
                contact.setActive("Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("active"))));
                contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));

                if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                    contact.setOffice("");
                    contact.setDep("");
                    contact.setDep_office("");
                    contact.setDesignation("");
                    contact.setUnit("");
                }

            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(),e);

        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);

        } finally {
            this.releaseResources();
        }
        return contact;
    }

    /**
     * Rewrites stored ids that still hold a full JID into a bare id plus vhost, for the contact,
     * group member, group and list tables in that order. Each table runs in its own transaction. A
     * failure is logged and ends that table's transaction without setTransactionSuccessful, so
     * only that table's changes roll back, and the next table still runs. For example, bid 'u1@h1'
     * becomes bid 'u1' with vhost 'h1'. The method returns true even when a pass failed.
     */
    public boolean migrateLegacyJids() {

        // for contact table
        try {
            openDatabase();
            database.beginTransaction();
            // '%@%' matches any bid containing '@', so only rows still holding a full JID are
            // visited.
            Cursor cursor = database.query("Gim3e55a9esCont01", new String[]{"id", "bid"}, "bid LIKE '%@%'", null, null, null, null);
            while (cursor.moveToNext()) {
                String bid = cursor.getString(cursor.getColumnIndex("bid"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                String vhost = "";
                if (!bid.contains("@"))
                    continue;
                if (bid.contains("@")) {
                    vhost = bid.split("@")[1];
                    bid = bid.split("@")[0];

                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("bid", bid);
                contentValues.put("vhost", vhost);
                // Rows are updated by id, so each rewrite touches exactly the row that was read,
                // even while bid values change.
                database.update("Gim3e55a9esCont01", contentValues, "id = ?", new String[]{id});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);

        } finally {
            try {
                // endTransaction has its own try, so a failure there cannot stop the passes for
                // the remaining tables.
                database.endTransaction();
            } catch (Exception e) {
            }
            releaseResources();
        }

        // for group member table
        try {
            openDatabase();
            database.beginTransaction();
            // A row is picked when either column holds '@'. The group id is cut to its bare part
            // in the same update as the member id and host.
            Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", new String[]{"id", "member_jid", "grp_jid"}, "member_jid LIKE '%@%' OR grp_jid LIKE '%@%' ", null, null, null, null);
            while (cursor.moveToNext()) {
                String mJid = cursor.getString(cursor.getColumnIndex("member_jid"));
                String id = cursor.getString(cursor.getColumnIndex("id"));
                // For example, grp_jid 'g1@h1' becomes 'g1'.
                String gidJid = cursor.getString(cursor.getColumnIndex("grp_jid")).split("@")[0];

                String mJiVhost = "";
                if (!mJid.contains("@"))
                    continue;
                if (mJid.contains("@")) {
                    mJiVhost = mJid.split("@")[1];
                    mJid = mJid.split("@")[0];

                }

                ContentValues contentValues = new ContentValues();
                contentValues.put("member_jid", mJid);
                contentValues.put("vhost", mJiVhost);
                contentValues.put("grp_jid", gidJid);
                database.update("Gim3e55a9esCont_GROUP_MEMBER_01", contentValues, "id = ?", new String[]{id});
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);

        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
            releaseResources();
        }


        // for group table
        try {
            openDatabase();
            database.beginTransaction();
            // Groups get the same rewrite, moving the host from gid into the vhost column added in
            // onUpgrade case 41.
            Cursor cursor = database.query("Gim3e55a9esCont_Group_01", new String[]{"id", "gid"}, "gid LIKE '%@%' ", null, null, null, null);
            while (cursor.moveToNext()) {
                String gid = cursor.getString(cursor.getColumnIndex("gid"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                String gidVhost = "";
                if (!gid.contains("@"))
                    continue;
                if (gid.contains("@")) {
                    gidVhost = gid.split("@")[1];
                    gid = gid.split("@")[0];

                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("gid", gid);
                contentValues.put("vhost", gidVhost);
                database.update("Gim3e55a9esCont_Group_01", contentValues, "id = ?", new String[]{id});

            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);

        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
            releaseResources();
        }

        // for list
        try {
            openDatabase();
            database.beginTransaction();
            // Lists use gid in the same way as groups, so the same rewrite applies.
            Cursor cursor = database.query("Gim3e55a9esCont_LIST_01", new String[]{"id", "gid"}, "gid LIKE '%@%' ", null, null, null, null);
            while (cursor.moveToNext()) {
                String gid = cursor.getString(cursor.getColumnIndex("gid"));
                String id = cursor.getString(cursor.getColumnIndex("id"));

                String gidVhost = "";
                if (!gid.contains("@"))
                    continue;
                if (gid.contains("@")) {
                    gidVhost = gid.split("@")[1];
                    gid = gid.split("@")[0];

                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("gid", gid);
                contentValues.put("vhost", gidVhost);
                database.update("Gim3e55a9esCont_LIST_01", contentValues, "id = ?", new String[]{id});

            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);

        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
            releaseResources();
        }

        return true;
    }

    /**
     * Pages through contacts in id order, 50 rows per call, starting after lastId. The caller
     * passes the largest id it has seen to get the next page and stops on an empty cursor.
     * unsyncedOnly takes priority. Otherwise updatedBefore filters on the v5flex2 save time, but
     * only when it is positive. With dense ids, lastId 0 returns ids 1 to 50 and lastId 50 the
     * next 50. The caller closes the cursor, and the database must already be open.
     */
    public Cursor getContactsBatch(long lastId, boolean unsyncedOnly, long updatedBefore) {
        if (unsyncedOnly) {
            // The limit is passed as a string, as the query method takes it.
            return database.query("Gim3e55a9esCont01", contactColumns, "id > ? AND synch_done_yn ='N'", new String[]{"" + lastId}, null, null, "id", String.valueOf(50));
        }
        if (updatedBefore > 0L) {
            return database.query("Gim3e55a9esCont01", contactColumns, "id > ? AND v5flex2 < ?", new String[]{"" + lastId, "" + updatedBefore}, null, null, "id", String.valueOf(50));
        }
        return database.query("Gim3e55a9esCont01", contactColumns, "id > ? ", new String[]{"" + lastId}, null, null, "id", String.valueOf(50));
    }

    /**
     * Lists active groups of type 'G', sorted by title. Each group triggers one
     * hasUnregisteredMember query. A last_updated value that cannot be read as a long falls back
     * to 0.
     */
    public List<ChatGroup> getActiveGroups(boolean unused) {

        List<ChatGroup> groups = new ArrayList<ChatGroup>();
        try {
            this.openDatabase();
            Cursor cursor = database.query("Gim3e55a9esCont_Group_01", null, "active_yn=? AND type=? ", new String[]{"Y", "G"}, null, null, "title ASC");
            while (cursor.moveToNext()) {
                ChatGroup group = new ChatGroup();
                group.setId(cursor.getLong(cursor.getColumnIndex("id")));
                group.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                group.setActive(true);
                group.setCoverImage(cursor.getString(cursor.getColumnIndex("image")));
                group.setMembers(cursor.getString(cursor.getColumnIndex("members")));
                group.setName("");
                group.setFavourite(cursor.getString(cursor.getColumnIndex("favourite")).contains("Y"));
                group.setImage(cursor.getString(cursor.getColumnIndex("image")));
                group.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                group.setGid(cursor.getString(cursor.getColumnIndex("gid")));
                group.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                // Name is first set to empty and then to the title, so the returned name equals
                // the title.
                group.setName(group.getTitle());
                group.setHiddenYN(cursor.getString(cursor.getColumnIndex("hidden_yn")));
                group.setMemberOnlyYN(cursor.getString(cursor.getColumnIndex("member_only_yn")));
                group.setMemberModeratedYN(cursor.getString(cursor.getColumnIndex("member_moderated_yn")));
                group.setPasswordProtectedYN(cursor.getString(cursor.getColumnIndex("password_protected_yn")));
                group.setGroupType(cursor.getString(cursor.getColumnIndex("group_type")));
                group.setGroupPurpose(cursor.getString(cursor.getColumnIndex("group_purpose")));
                group.setGroupCreation(cursor.getString(cursor.getColumnIndex("group_creation")));
                group.setEndToEndEncrypted(cursor.getString(cursor.getColumnIndex("end_to_end_encrypted")));
                group.setHasUnregisteredMember(hasUnregisteredMember(group.getGid()));
                try {
                    group.setLastUpdated(cursor.getLong(cursor.getColumnIndex("last_updated")));
                } catch (Exception e) {
                    group.setLastUpdated(0L);
                }
                groups.add(group);
            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return groups;
    }

    /**
     * Returns active pub contact rows updated within the window, as maps with id, service_type,
     * ref_id and jid. Older rows are skipped here but not deleted.
     */
    public List<Map<String, String>> getRecentPubContacts() {

        List<Map<String, String>> pubContacts = new ArrayList<Map<String, String>>();
        try {
            this.openDatabase();
            // entries updated within the last eight hours
            long since = System.currentTimeMillis() - 28800000L;
            // The cutoff is bound as a string built from the millisecond value.
            Cursor cursor = database.query("Gim3edsdf9pub_CNT_00", null, "is_active='Y' AND last_updated> ?", new String[]{"" + since}, null, null, null);
            while (cursor.moveToNext()) {
                Map<String, String> pubContact = new HashMap<String, String>();
                pubContact.put("id", "" + cursor.getLong(cursor.getColumnIndex("id")));
                pubContact.put("service_type", cursor.getString(cursor.getColumnIndex("service_type")));
                pubContact.put("ref_id", cursor.getString(cursor.getColumnIndex("ref_id")));
                pubContact.put("jid", cursor.getString(cursor.getColumnIndex("jid")));
                pubContacts.add(pubContact);
            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return pubContacts;
    }

    /**
     * Compares the trimmed old and new public keys. When they differ, it deletes the stored
     * session for the user name through E2eeStore with the 'S' argument, logs the change and
     * returns true. Callers check both keys for null first; a null key throws here, which is
     * logged and gives false.
     */
    public boolean checkKeyChange(GimContact contact, GimContact oldContact) {

        boolean keyChanged = false;
        try {
            // Trimming first means keys that differ only by surrounding whitespace count as
            // unchanged.
            if (!oldContact.getPubKey().trim().equals(contact.getPubKey().trim())) {
                new E2eeStore(GIMApplication.getInstance()).deleteSession(contact.getUserName(), 'S');
                AppLogger.log("E2EE:- DEL-" + contact.getJid() + " S", null);
                keyChanged = true;
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return keyChanged;
    }

    /**
     * Upserts a list row keyed by gid, stored as given without splitting. It does not call
     * openDatabase, so the shared database must already be open. A failed insert is logged and
     * returns false. The update path has no try, so an update failure reaches the caller.
     */
    public boolean saveList(ChatList list) {

        ContentValues cv = new ContentValues();
        cv.put("gid", list.getGid());
        cv.put("vhost", list.getVhost());
        cv.put("name", list.getName());
        cv.put("description", list.getDescription());
        cv.put("title", list.getTitle());
        cv.put("image", list.getImage());
        cv.put("cover_image", list.getCoverImage());
        cv.put("members", list.getMembers());
        cv.put("active_yn", list.isActive() ? "Y" : "N");
        cv.put("synch_done_yn", list.isSynched() ? "Y" : "N");
        cv.put("favourite", list.isFavourite() ? "Y" : "N");

        Cursor cur = database.query("Gim3e55a9esCont_LIST_01", listColumns, "gid=?", new String[]{list.getGid()}, null, null, null);
        String existId = "0";
        boolean hasEntry = false;
        if (cur.moveToFirst() && cur.getCount() > 0) {
            existId = cur.getString(cur.getColumnIndex("id"));
            hasEntry = true;
        }
        cur.close();
        if (!hasEntry) {
            try {
                // insertOrThrow reports a failed insert as an exception, which the catch turns
                // into false. Plain insert would return -1 instead.
                database.insertOrThrow("Gim3e55a9esCont_LIST_01", null, cv);
                return true;
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
                return false;
            }
        }
        String[] whereArgs = {String.valueOf(existId)};
        database.update("Gim3e55a9esCont_LIST_01", cv, "id=?", whereArgs);
        return true;
    }

    /**
     * Counts lists whose active_yn is exactly 'Y'. Errors are logged and give 0.
     */
    public int getActiveListCount() {

        int count = 0;
        try {
            this.openDatabase();
            Cursor cursor = database.rawQuery("select count(id) from Gim3e55a9esCont_LIST_01 where active_yn=?", new String[]{"Y"});
            cursor.moveToFirst();
            count = cursor.getInt(0);
            try {
                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return count;
    }

    /**
     * Inserts or replaces one member row from a JSON string, storing the bare group id and member
     * id. The keys jid, name, organization, designation, affiliation, role and photo are required;
     * the others are copied only when present. The insert uses CONFLICT_REPLACE on the (grp_jid,
     * member_jid) pair, so an existing row is deleted and rebuilt. Columns not set here, such as
     * key1, email and mobile, therefore come back empty.
     */
    public boolean addGroupMember(String memberJson, String gJid) {
        try {
            String gid = gJid.split("@")[0];
            openDatabase();
            JSONObject groupMember = new JSONObject(memberJson);
            String jid = groupMember.getString("jid");
            String mid = jid.split("@")[0];
            // A jid without '@' fails here and the generic catch returns false.
            String vhost = jid.split("@")[1];

            ContentValues cv = new ContentValues();
            cv.put("grp_jid", gid);
            cv.put("member_jid", mid);
            cv.put("vhost", vhost);
            cv.put("name", groupMember.getString("name"));
            cv.put("organization", groupMember.getString("organization"));
            cv.put("designation", groupMember.getString("designation"));
            cv.put("affiliation", groupMember.getString("affiliation"));
            cv.put("role", groupMember.getString("role"));
            cv.put("photo", groupMember.getString("photo"));

            if (groupMember.has("account_status"))
                cv.put("account_status", groupMember.getString("account_status"));

            if (groupMember.has("user_type"))
                cv.put("user_type", groupMember.getString("user_type"));

            if (groupMember.has("app_type"))
                cv.put("app_type", groupMember.getString("app_type"));

            // An explicit vhost field overrides the host taken from the jid.
            if (groupMember.has("vhost"))
                cv.put("vhost", groupMember.getString("vhost"));

            if (groupMember.has("active"))
                cv.put("v5flex1", groupMember.getString("active"));

            cv.put("v5flex2", System.currentTimeMillis());
            cv.put("active", "Y");

            database.insertWithOnConflict("Gim3e55a9esCont_GROUP_MEMBER_01", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (JSONException e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            releaseResources();
        }
        return true;
    }

    /**
     * Marks a list inactive but keeps its row. isList still counts it, while getActiveListCount,
     * getActiveListIds and getActiveListsCursor skip it.
     */
    public boolean deactivateList(String jid) {

        try {
            String gid = jid.split("@")[0];
            this.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("active_yn", "N");
            database.update("Gim3e55a9esCont_LIST_01", cv, "gid = ?", new String[]{gid});

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            this.releaseResources();
        }
        return true;
    }

    /**
     * Splits the JID and sets vhost on every member row whose grp_jid equals the bare part. For
     * example, 'g1@h2' gives every member of 'g1' the vhost 'h2'. Errors, including a JID without
     * '@' failing at parts[1], are logged.
     */
    public boolean updateGroupMemberVhost(String jid) {

        String[] parts = jid.split("@");
        try {
            this.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("vhost", parts[1]);
            String[] whereArgs = {parts[0]};
            database.update("Gim3e55a9esCont_GROUP_MEMBER_01", cv, "grp_jid=?", whereArgs);

        } catch (Exception e) {
            AppLogger.log("eeeee--" + e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return false;
    }

    /**
     * Returns every non-archived contact, favourites first because 'Y' sorts after 'N' in
     * descending order, then by name. A row with a null archived_yn is also left out, because a
     * comparison with NULL is never true. The caller closes the cursor.
     */
    public Cursor getAllContactsCursor() {
        this.openDatabase();
        return database.query("Gim3e55a9esCont01", null, "archived_yn<>'Y' ", null, null, null, "favourite DESC ,name ASC");
    }

    /**
     * Stores a new key for a bare JID in both places keys are kept. If a contact row exists, pub_k
     * is set on it; key1, with v5flex3 set to 'v2', is set on every member row of that JID. The
     * return value is the total number of rows changed. For example, a contact who is in two
     * groups gives 1 + 2 = 3, and 0 means neither table holds the JID.
     */
    public int updatePublicKey(String jid, String pubKey) {

        int updated = 0;
        if (jid.contains("@")) {
            jid = jid.split("@")[0];
        }
        try {
            this.openDatabase();
            String[] cols = {"bid", "vhost", "pub_k", "v5flex3"};
            // The cursor only tests whether a contact row exists; its columns are not read.
            Cursor cursor = database.query("Gim3e55a9esCont01", cols, "bid=?", new String[]{jid}, null, null, null);
            if (cursor.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("pub_k", pubKey);
                int contactUpdated = database.update("Gim3e55a9esCont01", cv, "bid=?", new String[]{jid});

                ContentValues memberValues = new ContentValues();
                memberValues.put("key1", pubKey);
                memberValues.put("v5flex3", "v2");
                // v5flex3 becomes the literal 'v2' on member rows only; the contact row's v5flex3
                // is left as it was.
                updated = contactUpdated + database.update("Gim3e55a9esCont_GROUP_MEMBER_01", memberValues, "member_jid=?", new String[]{jid});
            } else {
                ContentValues memberValues = new ContentValues();
                memberValues.put("key1", pubKey);
                memberValues.put("v5flex3", "v2");
                updated = database.update("Gim3e55a9esCont_GROUP_MEMBER_01", memberValues, "member_jid=?", new String[]{jid});
            }
            cursor.close();

        } catch (Exception e) {
            AppLogger.log("E2EE:- error in updating group contact" + e.getMessage(), e);
        } catch (Throwable t) {
            // errors are swallowed and the current count is returned
        } finally {
            this.releaseResources();
        }
        return updated;
    }

    /**
     * Returns active groups of type 'G' as full JIDs. A gid that still holds '@' is used as it is;
     * otherwise the vhost is appended, so 'g1' with vhost 'h1' becomes 'g1@h1'.
     */
    public List<String> getActiveGroupIds() {

        List<String> gids = new ArrayList<String>();
        openDatabase();
        Cursor cursor = database.query("Gim3e55a9esCont_Group_01", new String[]{"gid", "vhost"}, "active_yn=? AND type=?", new String[]{"Y", "G"}, null, null, null);
        while (cursor.moveToNext()) {
            String gid = cursor.getString(cursor.getColumnIndex("gid"));
            if (!gid.contains("@")) {
                gid = gid + "@" + cursor.getString(cursor.getColumnIndex("vhost"));
            }
            gids.add(gid);
        }
        cursor.close();
        return gids;
    }

    /**
     * Gives callers direct access to the shared static database; anything they do with it affects
     * every ContactManager.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * True when the bare id is either a stored contact or a member of any group. Only existence is
     * checked, so archived contacts and inactive members both count.
     */
    public boolean contactExists(final String jid) {
        String bid = jid.split("@")[0];

        try {
            this.openDatabase();
            String[] id = {"status_message_time"};
            // Only whether a row exists matters; a single column is projected to keep the read
            // small.
            Cursor cursor = database.query("Gim3e55a9esCont01", id, "bid=?", new String[]{bid}, null, null, null);
            if (cursor.moveToFirst()) {

                cursor.close();
                return true;

            }
            cursor.close();
            cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", new String[]{"id"}, "member_jid=?", new String[]{bid}, null, null, null);

            if (cursor.moveToFirst()) {

                cursor.close();
                return true;
            }
            cursor.close();


        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);
            return false;

        } finally {
            this.releaseResources();
        }
        return false;
    }

    /**
     * True when a list row with the bare gid exists, active or not. Like isGroupActive, it does
     * not call openDatabase, so the database must already be open.
     */
    public boolean isList(String bid) {


        String groupId = bid.split("@")[0];

        int count = 0;
        Cursor cursor = database.rawQuery("select count(id) from Gim3e55a9esCont_LIST_01 where gid=?", new String[]{groupId});
        cursor.moveToFirst();
        count = cursor.getInt(0);

        try {
            cursor.close();
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);
        }
        return (count > 0);
    }

    /**
     * Maps a list row to a GimContact marked as a list: the title becomes the name, image the
     * photo and active_yn 'Y' makes it active. The result is null when no row matches, and errors
     * are logged.
     */
    public GimContact getList(String bid) {

        GimContact contact = null;
        try {
            bid = bid.split("@")[0];

            this.openDatabase();
            Cursor cursor = database.query("Gim3e55a9esCont_LIST_01", listColumns, "gid=?", new String[]{bid}, null, null, null);
            if (cursor.moveToFirst()) {

                contact = new GimContact();
                contact.setList(true);
                if (cursor.getString(cursor.getColumnIndex("active_yn")).equals("Y"))
                    contact.setActive(true);
                else
                    contact.setActive(false);
                contact.setName(cursor.getString(cursor.getColumnIndex("title")));
                contact.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                contact.setPhoto(cursor.getString(cursor.getColumnIndex("image")));
            }
            try {

                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(),e);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(),e);
        } finally {
            this.releaseResources();
        }

        return contact;
    }

    /**
     * Returns an open cursor over the list projection for the bare gid. The caller closes it, and
     * the database must already be open.
     */
    public Cursor getListCursor(String bid) {
        bid = bid.split("@")[0];
        Cursor cursor = database.query("Gim3e55a9esCont_LIST_01", listColumns, "gid=?", new String[]{bid}, null, null, null);
        return cursor;
    }

    /**
     * Inserts or refreshes a contact.
     *
     * @return 0 when inserted, 1 when updated, -1 on error
     */
    public int syncContact(GimContact contact) {

        // Unlike saveContact, a row already marked synched ('Y' in synch_done_yn) keeps its stored
        // values, and only its archived flag is cleared. A row not yet synched receives all the
        // new values. A new row gets last_updated 1, and archived_yn takes the column default.
        try {
            openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("bid", contact.getUserName());
            cv.put("name", contact.getName());
            cv.put("photo", contact.getPhoto());
            cv.put("designation", contact.getDesignation());
            cv.put("dept", contact.getDep());
            cv.put("office", contact.getDep_office());
            cv.put("gender", contact.getGender());
            cv.put("email", contact.getEmail());
            cv.put("unit", contact.getUnit());
            cv.put("cover_photo", contact.getCoverphoto());
            // Unlike saveContact, favourite is part of the values for both insert and update.
            cv.put("favourite", contact.isFavourite() ? "Y" : "N");
            cv.put("synch_done_yn", contact.isSynched() ? "Y" : "N");
            cv.put("mobile_no", contact.getMobileNo());
            cv.put("pub_k", contact.getPubKey());
            cv.put("v5flex3", contact.getE2ee_version());
            cv.put("vhost", contact.getVhost());
            cv.put("app_type", contact.getAppType());
            cv.put("account_status", contact.getAccountStatus());
            cv.put("user_type", contact.getUserType());

            Cursor cur = database.query("Gim3e55a9esCont01", contactColumns, "bid=?", new String[]{contact.getUserName()}, null, null, null);
            String existId = "0";
            String synched = "Z";
            boolean hasEntry = false;
            if (cur.moveToFirst() && cur.getCount() > 0) {
                existId = cur.getString(cur.getColumnIndex("id"));
                synched = cur.getString(cur.getColumnIndex("synch_done_yn"));
                hasEntry = true;
            }
            cur.close();

            if (!hasEntry) {
                cv.put("last_updated", 1);
                database.insert("Gim3e55a9esCont01", null, cv);
                return 0;
            }

            // As in saveContact, the old key is read and compared before anything is written.
            GimContact oldContact = getContact(contact.getUserName());
            openDatabase();
            if (oldContact.getPubKey() != null && contact.getPubKey() != null) {
                checkKeyChange(contact, oldContact);
            }
            String[] whereArgs = {String.valueOf(existId)};
            // For example, stored synch_done_yn 'N' gets the full update, while stored 'Y' only
            // gets archived_yn 'N'. A null stored value makes contains throw, which the catch
            // turns into -1.
            if (!synched.contains("Y")) {
                database.update("Gim3e55a9esCont01", cv, "id=?", whereArgs);
            } else {
                ContentValues archiveValues = new ContentValues();
                archiveValues.put("archived_yn", "N");
                database.update("Gim3e55a9esCont01", archiveValues, "id=?", whereArgs);
            }
            return 1;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return -1;
        } finally {
            releaseResources();
        }
    }

    /**
     * Returns active lists sorted by title. It does not call openDatabase, and the caller closes
     * the cursor.
     */
    public Cursor getActiveListsCursor(boolean unused) {
        return database.query("Gim3e55a9esCont_LIST_01", null, "active_yn=? ", new String[]{"Y"}, null, null, "title ASC");
    }

    /**
     * Returns a two-element array. Index 0 holds the group as a GimContact, or null when the row
     * is absent. Index 1 holds the member map from getGroupMemberMap, which is built even when the
     * group row is missing. The member lookup receives the id already reduced to its bare part.
     */
    public Object[] getGroupWithMembers(String jid) {

        GimContact contact = null;
        try {
            jid = jid.split("@")[0];
            this.openDatabase();
            Cursor cursor = database.query("Gim3e55a9esCont_Group_01", groupColumns, "gid=?", new String[]{jid}, null, null, null);
            if (cursor.moveToFirst()) {
                contact = new GimContact();
                if (cursor.getString(cursor.getColumnIndex("active_yn")).equals("Y"))
                    contact.setActive(true);
                else
                    contact.setActive(false);
                contact.setName(cursor.getString(cursor.getColumnIndex("title")));
                cursor.getString(cursor.getColumnIndex("members"));
                contact.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                contact.setUserName(cursor.getString(cursor.getColumnIndex("gid")));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                contact.setMuted(cursor.getString(cursor.getColumnIndex("user_muted")).contains("Y"));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                    contact.setOffice("");
                    contact.setDep("");
                    contact.setDep_office("");
                    contact.setDesignation("");
                    contact.setUnit("");
                }
                contact.setPhoto(image);
            }
            try {
                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        // The member map is read after this method's own cleanup, using the bare id.
        return new Object[]{contact, getGroupMemberMap(jid)};
    }

    /**
     * Builds the full ChatGroup for a bare gid, including the flag columns that groupColumns
     * leaves out. A last_updated value that cannot be read falls back to the current time here,
     * whereas getActiveGroups uses 0. Muted is true when user_muted equals 'Y', ignoring case. The
     * result is null when the gid is unknown.
     */
    public ChatGroup getGroup(String jid) {

        ChatGroup group = null;
        try {
            String gid = jid.split("@")[0];
            this.openDatabase();
            // gid is unique, so the title ordering has no effect on the single row.
            Cursor cursor = database.query("Gim3e55a9esCont_Group_01", null, "gid=? ", new String[]{gid}, null, null, "title ASC");
            if (cursor.moveToNext()) {
                group = new ChatGroup();
                group.setId(cursor.getLong(cursor.getColumnIndex("id")));
                group.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                group.setActive(true);
                group.setCoverImage(cursor.getString(cursor.getColumnIndex("cover_image")));
                group.setMembers(cursor.getString(cursor.getColumnIndex("members")));
                group.setName("");
                group.setFavourite(cursor.getString(cursor.getColumnIndex("favourite")).contains("Y"));
                group.setImage(cursor.getString(cursor.getColumnIndex("image")));
                group.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                group.setGid(cursor.getString(cursor.getColumnIndex("gid")));
                group.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                group.setHasUnregisteredMember(hasUnregisteredMember(group.getGid()));
                try {
                    group.setLastUpdated(cursor.getLong(cursor.getColumnIndex("last_updated")));
                } catch (Exception e) {
                    group.setLastUpdated(System.currentTimeMillis());
                }
                group.setHiddenYN(cursor.getString(cursor.getColumnIndex("hidden_yn")));
                group.setMemberOnlyYN(cursor.getString(cursor.getColumnIndex("member_only_yn")));
                group.setMemberModeratedYN(cursor.getString(cursor.getColumnIndex("member_moderated_yn")));
                group.setPasswordProtectedYN(cursor.getString(cursor.getColumnIndex("password_protected_yn")));
                group.setGroupType(cursor.getString(cursor.getColumnIndex("group_type")));
                group.setGroupPurpose(cursor.getString(cursor.getColumnIndex("group_purpose")));
                group.setGroupCreation(cursor.getString(cursor.getColumnIndex("group_creation")));
                group.setEndToEndEncrypted(cursor.getString(cursor.getColumnIndex("end_to_end_encrypted")));
                group.setMuted(cursor.getString(cursor.getColumnIndex("user_muted")).equalsIgnoreCase("Y"));
            }
            cursor.close();

        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return group;
    }

    /**
     * True when any member row of the gid has account_status 'U'. The gid is bound unchanged, so
     * it must already be bare. It does not call openDatabase.
     */
    public final boolean hasUnregisteredMember(String gid) {
        Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", null, "grp_jid=? AND account_status=? ", new String[]{gid, "U"}, null, null, null);
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    /**
     * Takes a comma-separated JID string and returns, in input order, the contacts that exist.
     * Blank entries and unknown ids are skipped, so 'u1@h1,,u2@h1' with only u1 stored gives one
     * contact. Null input gives an empty list. Here the unit comes from the office column. An
     * error ends the loop and returns the contacts built so far.
     */
    public List<GimContact> getContactsByIds(String jids) {

        List<GimContact> contacts = new ArrayList<GimContact>();
        if (jids == null) {
            releaseResources();
            return contacts;
        }
        try {
            String[] ids = jids.split(",");
            this.openDatabase();
            for (String id : ids) {
                // Whitespace-only entries are skipped, but other entries are not trimmed, so '
                // u1@h1' looks up ' u1'.
                if (id != null && !id.trim().isEmpty()) {
                    String bid = id.split("@")[0];
                    Cursor cursor = database.query("Gim3e55a9esCont01", contactColumns, "bid=?", new String[]{bid}, null, null, null);
                    if (cursor.moveToFirst()) {
                        GimContact contact = new GimContact();
                        contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
                        contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        contact.setUserName(cursor.getString(cursor.getColumnIndex("bid")));
                        contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                        contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                        contact.setUnit(cursor.getString(cursor.getColumnIndex("office")));
                        contact.setDesignation(cursor.getString(cursor.getColumnIndex("designation")));
                        contact.setAppType(cursor.getString(cursor.getColumnIndex("app_type")));
                        contact.setAccountStatus(cursor.getString(cursor.getColumnIndex("account_status")));
                        contact.setUserType(cursor.getString(cursor.getColumnIndex("user_type")));
                        contact.setlName(cursor.getString(cursor.getColumnIndex("lname")));
                        contact.setMobileNoCC(cursor.getString(cursor.getColumnIndex("mobile_no_cc")));
                        contact.setPermissions(cursor.getString(cursor.getColumnIndex("perms")));
                        if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
                            contact.setOffice("");
                            contact.setDep("");
                            contact.setDep_office("");
                            contact.setDesignation("");
                            contact.setUnit("");
                        }
                        contacts.add(contact);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return contacts;
        } finally {
            this.releaseResources();
        }
        return contacts;
    }

    /**
     * Presents a group as a GimContact: title as name, gid as user name, image as photo and the
     * fixed gender 'O'. Active and muted come from active_yn and user_muted. The result is null
     * when the gid is unknown.
     */
    public GimContact getGroupContact(String jid) {

        GimContact contact = null;
        try {
            String gid = jid.split("@")[0];
            this.openDatabase();
            Cursor cursor = database.query("Gim3e55a9esCont_Group_01", groupColumns, "gid=?", new String[]{gid}, null, null, null);
            if (cursor.moveToFirst()) {
                contact = new GimContact();
                if (cursor.getString(cursor.getColumnIndex("active_yn")).equals("Y"))
                    contact.setActive(true);
                else
                    contact.setActive(false);
                contact.setName(cursor.getString(cursor.getColumnIndex("title")));
                contact.setUserName(cursor.getString(cursor.getColumnIndex("gid")));
                contact.setVhost(cursor.getString(cursor.getColumnIndex("vhost")));
                contact.setGender("O");
                contact.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                contact.setMuted(cursor.getString(cursor.getColumnIndex("user_muted")).contains("Y"));
                contact.setPhoto(image);
            }
            try {
                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return contact;
    }

    /**
     * Writes one pub contact stamped with the current time. The table's UNIQUE (service_type, jid)
     * with ON CONFLICT REPLACE means a second save for the same pair replaces the first row and
     * restarts its eight-hour window.
     */
    public boolean savePubContact(String serviceType, String refId, String jid, String isActive) {

        try {
            this.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("service_type", serviceType);
            cv.put("jid", jid);
            cv.put("ref_id", refId);
            cv.put("is_active", isActive);
            cv.put("last_updated", System.currentTimeMillis());
            database.insertWithOnConflict("Gim3edsdf9pub_CNT_00", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            this.releaseResources();
        }
        return true;
    }

    /**
     * Returns the pub contact for this service type and JID as a map. The map is empty when no row
     * falls within the window, and null is returned on error, so callers see three distinct
     * outcomes. The unique pair means the loop sees at most one row.
     */
    public Map<String, String> getPubContact(String serviceType, String jid) {

        try {
            Map<String, String> pubContact = new HashMap<String, String>();
            this.openDatabase();
            // entries updated within the last eight hours
            long since = System.currentTimeMillis() - 28800000L;
            // A row saved nine hours ago is skipped here even though it is still stored.
            Cursor cursor = database.query("Gim3edsdf9pub_CNT_00", null, "service_type = ? AND jid=?  AND last_updated> ?", new String[]{serviceType, jid, "" + since}, null, null, null);
            while (cursor.moveToNext()) {
                pubContact.put("id", "" + cursor.getLong(cursor.getColumnIndex("id")));
                pubContact.put("service_type", cursor.getString(cursor.getColumnIndex("service_type")));
                pubContact.put("ref_id", cursor.getString(cursor.getColumnIndex("ref_id")));
                pubContact.put("jid", cursor.getString(cursor.getColumnIndex("jid")));
            }
            cursor.close();
            return pubContact;
        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
            return null;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return null;
        } finally {
            this.releaseResources();
        }
    }

    /**
     * Counts contacts whose archived_yn is exactly 'N'. An error in the query returns 0, and an
     * error while closing the cursor is ignored.
     */
    public int getActiveContactCount() {

        int count = 0;
        try {
            Cursor cursor;
            try {
                this.openDatabase();
                cursor = database.rawQuery("select count(id) from Gim3e55a9esCont01 where archived_yn=?", new String[]{"N"});
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
                return count;
            }
            try {
                cursor.close();
            } catch (Exception e) {
            }
        } finally {
            this.releaseResources();
        }
        return count;
    }

    /**
     * Counts only members of the bare group id whose active is exactly 'Y'. Errors are logged and
     * give 0.
     */
    public int getActiveGroupMemberCount(String jid) {

        int count = 0;
        try {
            String gid = jid.split("@")[0];
            this.openDatabase();
            Cursor cursor = database.rawQuery("SELECT  count(member_jid) FROM Gim3e55a9esCont_GROUP_MEMBER_01 WHERE grp_jid=?  AND active= 'Y'", new String[]{gid});
            if (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return count;
    }

    /**
     * Upserts a group and reconciles its member rows in one transaction. A failure anywhere,
     * including invalid members JSON or a member jid without '@', rolls back both the group row
     * and the member changes and returns false.
     */
    public boolean saveGroup(ChatGroup group) {

        try {
            openDatabase();
            database.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("gid", group.getGid());
            cv.put("vhost", group.getVhost());
            cv.put("name", group.getName());
            cv.put("description", group.getDescription());
            cv.put("title", group.getTitle());
            cv.put("image", group.getImage());
            cv.put("cover_image", group.getCoverImage());
            cv.put("members", group.getMembers());
            cv.put("active_yn", group.isActive() ? "Y" : "N");
            cv.put("synch_done_yn", group.isSynched() ? "Y" : "N");
            cv.put("favourite", group.isFavourite() ? "Y" : "N");
            cv.put("end_to_end_encrypted", group.getEndToEndEncrypted());
            cv.put("type", group.getType());
            // These optional flags are written only when non-empty. On update, an empty value
            // keeps the stored flag; on insert, the column default applies.
            if (group.getHiddenYN() != null && !group.getHiddenYN().isEmpty()) {
                cv.put("hidden_yn", group.getHiddenYN());
            }
            if (group.getMemberOnlyYN() != null && !group.getMemberOnlyYN().isEmpty()) {
                cv.put("member_only_yn", group.getMemberOnlyYN());
            }
            if (group.getMemberModeratedYN() != null && !group.getMemberModeratedYN().isEmpty()) {
                cv.put("member_moderated_yn", group.getMemberModeratedYN());
            }
            if (group.getPasswordProtectedYN() != null && !group.getPasswordProtectedYN().isEmpty()) {
                cv.put("password_protected_yn", group.getPasswordProtectedYN());
            }
            if (group.getGroupType() != null && !group.getGroupType().isEmpty()) {
                cv.put("group_type", group.getGroupType());
            }
            if (group.getGroupPurpose() != null && !group.getGroupPurpose().isEmpty()) {
                cv.put("group_purpose", group.getGroupPurpose());
            }
            if (group.getGroupCreation() != null && !group.getGroupCreation().isEmpty()) {
                cv.put("group_creation", group.getGroupCreation());
            }

            // gid is unique, so at most one row is found and its id becomes the update key.
            Cursor cur = database.query("Gim3e55a9esCont_Group_01", groupColumns, "gid=?", new String[]{group.getGid()}, null, null, null);
            String existId = "0";
            boolean hasEntry = false;
            if (cur.moveToFirst() && cur.getCount() > 0) {
                existId = cur.getString(cur.getColumnIndex("id"));
                hasEntry = true;
            }
            cur.close();

            if (!hasEntry) {
                // A new group gets its own last_updated when that is positive, otherwise the
                // current time minus 100 ms. An update leaves last_updated as stored.
                cv.put("last_updated", group.getLastUpdated() > 0L ? Long.valueOf(group.getLastUpdated()) : Long.valueOf(System.currentTimeMillis() - 100L));
                database.insertOrThrow("Gim3e55a9esCont_Group_01", null, cv);
            } else {
                String[] whereArgs = {String.valueOf(existId)};
                database.update("Gim3e55a9esCont_Group_01", cv, "id=?", whereArgs);
                AppLogger.log("GRP__MIG: update Group data JID(n): " + group.getJid(), null);
            }

            // The members column text is parsed again as a JSON array; the same text was already
            // stored in the group row above.
            JSONArray members = new JSONArray(group.getMembers());
            // Starts with every member stored for the group. Each member found in the JSON is
            // removed from this list, and whatever remains is deleted below. For example, stored
            // a, b, c with JSON b, d: b is replaced, d is inserted, and a and c are deleted.
            List<String> staleMembers = new ArrayList<String>();
            Cursor cursor = database.query("Gim3e55a9esCont_GROUP_MEMBER_01", new String[]{"member_jid"}, "grp_jid=? ", new String[]{group.getGid()}, null, null, null);
            while (cursor.moveToNext()) {
                staleMembers.add(cursor.getString(cursor.getColumnIndex("member_jid")));
            }
            cursor.close();

            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                String jid = member.getString("jid");
                String mid = jid.split("@")[0];
                // Every member jid must contain '@'; one without it fails the whole save and rolls
                // it back.
                String vhost = jid.split("@")[1];
                ContentValues memberValues = new ContentValues();
                memberValues.put("grp_jid", group.getGid());
                memberValues.put("member_jid", mid);
                memberValues.put("vhost", vhost);
                memberValues.put("name", member.getString("name"));
                if (member.has("organization")) {
                    memberValues.put("organization", member.getString("organization"));
                }
                memberValues.put("designation", member.getString("designation"));
                memberValues.put("affiliation", member.getString("affiliation"));
                memberValues.put("role", member.getString("role"));
                memberValues.put("photo", member.getString("photo"));
                if (member.has("account_status")) {
                    memberValues.put("account_status", member.getString("account_status"));
                }
                if (member.has("user_type")) {
                    memberValues.put("user_type", member.getString("user_type"));
                }
                if (member.has("app_type")) {
                    memberValues.put("app_type", member.getString("app_type"));
                }
                if (member.has("vhost")) {
                    memberValues.put("vhost", member.getString("vhost"));
                }
                if (member.has("puk")) {
                    memberValues.put("key1", member.getString("puk"));
                }
                if (member.has("e2ee")) {
                    memberValues.put("v5flex3", member.getString("e2ee"));
                }
                memberValues.put("active", "Y");
                // REPLACE rebuilds an existing member row, so key1 and v5flex3 keep a value only
                // when puk and e2ee are present in the JSON.
                database.insertWithOnConflict("Gim3e55a9esCont_GROUP_MEMBER_01", null, memberValues, SQLiteDatabase.CONFLICT_REPLACE);
                staleMembers.remove(mid);
            }

            // members no longer present in the group are removed
            for (String mid : staleMembers) {
                database.delete("Gim3e55a9esCont_GROUP_MEMBER_01", "grp_jid=? AND member_jid=? ", new String[]{group.getGid(), mid});
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. The return
            // false in each catch still passes through here first.
            database.endTransaction();
            releaseResources();
        }
        return true;
    }

    /**
     * Stamps last_updated on the contact with the bare bid. It does not call openDatabase and has
     * no try, so exceptions reach the caller.
     */
    public boolean setContactLastUpdated(String bid, Long lastUpdated) {

        bid = bid.split("@")[0];
        ContentValues cv = new ContentValues();
        cv.put("last_updated", lastUpdated);
        database.update("Gim3e55a9esCont01", cv, "bid = ?", new String[]{bid});

        return false;
    }

    /**
     * Deletes the pub contact for the exact service type and JID. A missing row is not an error.
     */
    public boolean deletePubContact(String serviceType, String jid) {

        try {
            this.openDatabase();
            database.delete("Gim3edsdf9pub_CNT_00", "service_type = ? AND jid=?  ", new String[]{serviceType, jid});
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            this.releaseResources();
        }
        return true;
    }

    /**
     * Marks the group inactive and leaves its member rows in place. removeGroupMember calls this
     * when the signed-in user is removed.
     */
    public boolean deactivateGroup(String jid) {

        try {
            String gid = jid.split("@")[0];
            this.openDatabase();
            ContentValues cv = new ContentValues();
            cv.put("active_yn", "N");
            database.update("Gim3e55a9esCont_Group_01", cv, "gid = ?", new String[]{gid});

        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return false;
        } finally {
            this.releaseResources();
        }
        return true;
    }

    /**
     * Counts active groups of every type, unlike getActiveGroups and getActiveGroupIds, which also
     * require type 'G'.
     */
    public int getActiveGroupCount() {

        int count = 0;
        try {
            this.openDatabase();
            Cursor cursor = database.rawQuery("select count(id) from Gim3e55a9esCont_Group_01 where active_yn=?", new String[]{"Y"});
            cursor.moveToFirst();
            count = cursor.getInt(0);
            try {
                cursor.close();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        } finally {
            this.releaseResources();
        }
        return count;
    }

    /**
     * Returns active lists as 'gid@vhost', always joining the two stored parts.
     */
    public List<String> getActiveListIds() {

        List<String> gids = new ArrayList<String>();
        openDatabase();
        Cursor cursor = database.query("Gim3e55a9esCont_LIST_01", new String[]{"gid", "vhost"}, "active_yn=?", new String[]{"Y"}, null, null, null);
        while (cursor.moveToNext()) {
            gids.add(cursor.getString(cursor.getColumnIndex("gid")) + "@" + cursor.getString(cursor.getColumnIndex("vhost")));
        }
        cursor.close();
        return gids;
    }

    /**
     * Turns a contact JSON into a GimContact, saves it through saveContact and then refreshes this
     * JID's member rows through updateGroupMember. The jid must contain '@'. The keys name,
     * designation, email, puk_v2, e2ee, photo, gender, organization, mobile, app_type,
     * account_status, user_type and active are all required; a missing one throws a JSONException,
     * which is logged before anything is saved. updateOnly becomes saveContact's favourite
     * argument, so true never inserts a new contact.
     */
    public boolean saveContactJson(JSONObject contactJson, boolean synched, boolean updateOnly) {

        if (contactJson == null) {
            return false;
        }
        try {
            String jid = contactJson.getString("jid");
            if (jid == null || jid.isEmpty() || !jid.contains("@")) {
                return false;
            }
            GimContact contact = new GimContact();
            contact.setName(contactJson.getString("name"));
            contact.setDesignation(contactJson.getString("designation"));
            contact.setEmail(contactJson.getString("email"));
            contact.setPubKey(contactJson.getString("puk_v2"));
            contact.setE2ee_version(contactJson.getString("e2ee"));
            contact.setPhoto(contactJson.getString("photo"));
            contact.setGender(contactJson.getString("gender"));
            contact.setUnit(contactJson.getString("organization"));
            contact.setMobileNo(contactJson.getString("mobile"));
            contact.setSynched(synched);
            String[] parts = jid.split("@");
            contact.setUserName(parts[0]);
            contact.setVhost(parts[1]);
            contact.setAppType(contactJson.getString("app_type"));
            contact.setAccountStatus(contactJson.getString("account_status"));
            contact.setUserType(contactJson.getString("user_type"));
            contact.setAccountActiveYN(contactJson.getString("active"));
            // When account_type is absent, the value 'U' is used.
            contact.setAccountType(contactJson.has("account_type") ? contactJson.getString("account_type") : "U");
            if (contactJson.has("tags")) {
                contact.setAccountType(contactJson.getString("tags"));
            }
            if (contactJson.has("description")) {
                contact.setDescription(contactJson.getString("description"));
            }
            if (contactJson.has("category")) {
                contact.setCategory(contactJson.getString("category"));
            }
            if (contactJson.has("membership_type")) {
                contact.setMembershipType(contactJson.getString("membership_type"));
            }
            if (contactJson.has("priority")) {
                contact.setPriority(contactJson.getString("priority"));
            }
            if (contactJson.has("permission")) {
                contact.setPermissions(contactJson.getString("permission"));
            }
            if (contactJson.has("mobile_cc")) {
                contact.setMobileNoCC(contactJson.getString("mobile_cc"));
            }
            saveContact(contact, updateOnly);
            // Runs whatever saveContact returned, so member rows are refreshed even when no
            // contact row was inserted.
            updateGroupMember(contactJson);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Opens the encrypted contact database at schema version 47, creating tables in onCreate and
     * stepping older files forward in onUpgrade. When opening fails, it re-keys the file with
     * migrateToCipher and tries once more.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Computed once, when the class loads, as the first 15 characters of the session's
         * database key. The key must be at least that long, or class initialisation fails.
         */
        public static final String passphrase = UserSession.getDatabaseKey().substring(0, 15);
        public Context context;

        public DatabaseHelper(Context c) {
            // Version 47 is the target of the onUpgrade switch; raising it needs a matching new
            // case there.
            super(c, "_db9i3_con.db", null, 47);
            this.context = c;
        }

        /**
         * Re-keys the database file when it exists. The file is opened with password, exported
         * into a temporary file attached under newPassword, the schema version is copied, and the
         * temporary file is moved over the original. With no file, nothing happens. Being static
         * and synchronized, two migrations cannot run at the same time.
         */
        public static synchronized void migrateToCipher(final Context context, final String databaseName, String password, final String newPassword) throws IOException {

            newPassword.isEmpty();

            // Get the original database file path.
            final File originalFile = context.getDatabasePath(databaseName);
            // Check if there is a database that we can migrate.
            if (originalFile.exists()) {

                // We'll put the newly encrypted DB here before replacing the existing one
                final File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());

                // Open the database using SQLCipher
                SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), password, null, SQLiteDatabase.OPEN_READWRITE);

                // Export the contents into the encrypted copy.
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(), newPassword));
                // Copies the schema and rows of the main database into the attached encrypted
                // file.
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                db.rawExecSQL("DETACH DATABASE encrypted;");

                // Read before close, because the new file must be stamped with this same version.
                final int version = db.getVersion();
                db.close();

                // Carry the schema version over to the encrypted copy.
                final SQLiteDatabase initialize = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), newPassword, null, SQLiteDatabase.OPEN_READWRITE);
                initialize.setVersion(version);
                initialize.close();

                // Delete the old database to prepare for replacement.
                originalFile.delete();

                // Move the new database to replace the old database.
                newFile.renameTo(originalFile);
            }
        }

        /**
         * Get a readable database, migrating the file to the passphrase if opening fails
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase(String password) {
            // On a first failure, re-keys the file with an empty old password and the static
            // passphrase, ignoring an IOException, then retries with the caller's password. The
            // retry can succeed only when that password equals the passphrase. A second failure
            // propagates.
            SQLiteDatabase db = null;
            try {
                db = super.getReadableDatabase(password);
            } catch (Exception e) {
                try {
                    migrateToCipher(context, "_db9i3_con.db", "", passphrase);
                } catch (IOException e1) {
                }
                db = super.getReadableDatabase(password);
            }

            return db;
        }


        /**
         * Get a writable database, migrating the file to the passphrase if opening fails.
         * A file that is not a database logs the user out.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase(String password) {

            // Same retry as the readable variant, except that migration failures are logged and
            // one kind of failure also signs the user out before the retry.
            SQLiteDatabase db = null;
            try {

                db = super.getWritableDatabase(password);
            } catch ( Exception e ) {

                try {
                    migrateToCipher(context, "_db9i3_con.db", "", passphrase);
                } catch ( IOException e1 ) {
                    AppLogger.log(e1.getMessage(), e1);
                } catch ( SQLiteException e1 ) {
                    AppLogger.log(e1.getMessage(), e1);

                    // A message beginning with 'file is not a database' clears both preference
                    // stores, the user session and the PREF_GIM shared preferences, then shows a
                    // logged-out notification that opens SplashscreenActivity. Errors from the
                    // notification are ignored.
                    if(e1.getMessage().startsWith("file is not a database")){

                        PreferenceStore2.clear();
                        PreferenceStore.clear();
                        UserSession.clearSession();
                        // commit writes synchronously, so the cleared preferences are on disk
                        // before the notification is shown.
                        GIMApplication.getInstance().getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE).edit().clear().commit();

                        try {


                            Intent notificationIntent = new Intent(GIMApplication.getInstance(), SplashscreenActivity.class);
                            NotificationHelper.clearUnreadNotifications(GIMApplication.getInstance());
                            NotificationHelper.showMessageNotification(GIMApplication.getInstance(), "Sandes", "You have been logged out of Sandes. Please login again.", "You will not get any messages."
                                    , "You have been logged out of Sandes. Please login again.", 1092, notificationIntent, true);
                        } catch ( Exception e3 ) { }
                    }
                }
                // The retry runs even after the session was cleared, and a failure here reaches
                // the caller.
                db = super.getWritableDatabase(password);
            }

            return db;
        }

        /**
         * Performs the same rewrite as migrateLegacyJids, but on the database handed to onUpgrade
         * and over every row, since the empty selection means no WHERE clause. Rows without '@'
         * are skipped by the continue. It uses only the db argument, the handle onUpgrade receives
         * while the file is being opened. It returns true even when a pass failed.
         */
        public final boolean migrateJids(SQLiteDatabase db) {

            // for contact table
            try {
                db.beginTransaction();
                Cursor cursor = db.query("Gim3e55a9esCont01", new String[]{"id", "bid"}, "", null, null, null, null);
                while (cursor.moveToNext()) {
                    String bid = cursor.getString(cursor.getColumnIndex("bid"));
                    String id = cursor.getString(cursor.getColumnIndex("id"));

                    String vhost = "";
                    if (!bid.contains("@"))
                        continue;
                    if (bid.contains("@")) {
                        vhost = bid.split("@")[1];
                        bid = bid.split("@")[0];

                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("bid", bid);
                    contentValues.put("vhost", vhost);
                    db.update("Gim3e55a9esCont01", contentValues, "id = ?", new String[]{id});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);

            } finally {
                // A pass that threw ends without success, so only that table's rewrites roll back.
                db.endTransaction();
            }

            // for group member table
            try {
                db.beginTransaction();
                Cursor cursor = db.query("Gim3e55a9esCont_GROUP_MEMBER_01", new String[]{"id", "member_jid", "grp_jid"}, "", null, null, null, null);
                while (cursor.moveToNext()) {
                    String mJid = cursor.getString(cursor.getColumnIndex("member_jid"));
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    // The group id is cut to its bare part here, for example 'g1@h1' to 'g1', and
                    // written only for rows whose member_jid holds '@'.
                    String gidJid = cursor.getString(cursor.getColumnIndex("grp_jid")).split("@")[0];

                    String mJiVhost = "";
                    if (!mJid.contains("@"))
                        continue;
                    if (mJid.contains("@")) {
                        mJiVhost = mJid.split("@")[1];
                        mJid = mJid.split("@")[0];

                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("member_jid", mJid);
                    contentValues.put("vhost", mJiVhost);
                    contentValues.put("grp_jid", gidJid);
                    db.update("Gim3e55a9esCont_GROUP_MEMBER_01", contentValues, "id = ?", new String[]{id});
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);

            } finally {
                db.endTransaction();
            }

            // for group table
            try {
                db.beginTransaction();
                Cursor cursor = db.query("Gim3e55a9esCont_Group_01", new String[]{"id", "gid"}, "", null, null, null, null);
                while (cursor.moveToNext()) {
                    String gid = cursor.getString(cursor.getColumnIndex("gid"));
                    String id = cursor.getString(cursor.getColumnIndex("id"));

                    String gidVhost = "";
                    if (!gid.contains("@"))
                        continue;
                    if (gid.contains("@")) {
                        gidVhost = gid.split("@")[1];
                        gid = gid.split("@")[0];

                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("gid", gid);
                    contentValues.put("vhost", gidVhost);
                    db.update("Gim3e55a9esCont_Group_01", contentValues, "id = ?", new String[]{id});

                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);

            } finally {
                db.endTransaction();
            }

            // for list table
            try {
                db.beginTransaction();
                Cursor cursor = db.query("Gim3e55a9esCont_LIST_01", new String[]{"id", "gid"}, "", null, null, null, null);
                while (cursor.moveToNext()) {
                    String gid = cursor.getString(cursor.getColumnIndex("gid"));
                    String id = cursor.getString(cursor.getColumnIndex("id"));

                    String gidVhost = "";
                    if (!gid.contains("@"))
                        continue;
                    if (gid.contains("@")) {
                        gidVhost = gid.split("@")[1];
                        gid = gid.split("@")[0];

                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("gid", gid);
                    contentValues.put("vhost", gidVhost);
                    db.update("Gim3e55a9esCont_LIST_01", contentValues, "id = ?", new String[]{id});

                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);

            } finally {
                db.endTransaction();
            }

            return true;
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // All six statements share one try, so a failure is logged and the statements after it
            // are skipped.
            try {

                // gid is unique, which lets saveGroup, getGroup and the other group readers treat
                // a gid as naming one row.
                String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS Gim3e55a9esCont_Group_01 (id INTEGER PRIMARY KEY AUTOINCREMENT, synch_done_yn TEXT DEFAULT 'N' ,active_yn TEXT DEFAULT 'Y' ,favourite TEXT DEFAULT 'N' ,gid TEXT  not null unique ,name TEXT ,description TEXT ,title TEXT ,last_updated TEXT ,image TEXT ,cover_image TEXT ,end_to_end_encrypted TEXT DEFAULT 'N',user_blocked TEXT DEFAULT 'N',user_muted TEXT DEFAULT 'N',pub_k TEXT ,pvt_k TEXT ,members TEXT ,archived_yn TEXT DEFAULT 'N', type TEXT DEFAULT 'G', refreshPendingYN TEXT DEFAULT 'N', hidden_yn TEXT DEFAULT 'N', member_only_yn TEXT DEFAULT 'N', member_moderated_yn TEXT DEFAULT 'N', password_protected_yn TEXT DEFAULT 'N', group_type TEXT DEFAULT '2', group_purpose TEXT DEFAULT '1', group_creation TEXT DEFAULT '1',vhost TEXT, lname TEXT );";


                // bid is unique, which is why saveContact and syncContact can look up a single row
                // by it.
                String CREATE_CONTACT_TABLE = "CREATE TABLE  IF NOT EXISTS Gim3e55a9esCont01 (id INTEGER PRIMARY KEY AUTOINCREMENT, designation TEXT,bid TEXT not null unique ,name INTEGER ,photo TEXT ,dept TEXT,office TEXT,gender TEXT,last_updated INT ,email TEXT ,favourite TEXT DEFAULT 'N',unit TEXT ,cover_photo TEXT ,user_blocked TEXT DEFAULT 'N',user_muted TEXT DEFAULT 'N',end_to_end_encrypted TEXT DEFAULT 'N',pub_k TEXT ,pvt_k TEXT ,synch_done_yn TEXT ,archived_yn TEXT DEFAULT 'N',status_message TEXT ,status_message_time NUMBER ,last_seen NUMBER, mobile_no TEXT, ipphone_no TEXT, vhost TEXT, app_type TEXT, account_status TEXT, user_type TEXT, v5flex1 TEXT, v5flex2 TEXT, v5flex3 TEXT, account_type TEXT, tags TEXT, description TEXT, category TEXT, membership_type TEXT, priority TEXT, perms TEXT, lname TEXT, mobile_no_cc TEXT );";

                String CREATE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS Gim3e55a9esCont_LIST_01 (id INTEGER PRIMARY KEY AUTOINCREMENT, synch_done_yn TEXT DEFAULT 'N' ,active_yn TEXT DEFAULT 'Y' ,favourite TEXT DEFAULT 'N' ,gid TEXT  not null unique ,name TEXT ,description TEXT ,title TEXT ,last_updated TEXT ,image TEXT ,cover_image TEXT ,end_to_end_encrypted TEXT DEFAULT 'N',user_blocked TEXT DEFAULT 'N',user_muted TEXT DEFAULT 'N',pub_k TEXT ,pvt_k TEXT ,members TEXT ,is_list TEXT DEFAULT 'N',archived_yn TEXT DEFAULT 'N',vhost TEXT );";


                // The UNIQUE (grp_jid, member_jid) ON CONFLICT REPLACE clause makes even a plain
                // insert replace an existing pair, matching the CONFLICT_REPLACE that
                // addGroupMember and saveGroup pass.
                String CREATE_GROUP_MEMBER_TABLE = "CREATE TABLE IF NOT EXISTS  Gim3e55a9esCont_GROUP_MEMBER_01 (id INTEGER PRIMARY KEY AUTOINCREMENT, grp_jid TEXT not null,member_jid TEXT not null ,name TEXT  ,photo TEXT ,designation TEXT  ,organization TEXT ,affiliation TEXT ,role TEXT ,email TEXT ,mobile TEXT ,gender TEXT ,key1 TEXT ,key2 TEXT ,active TEXT   DEFAULT 'Y', vhost TEXT, app_type TEXT, account_status TEXT, user_type TEXT, v5flex1 TEXT, v5flex2 TEXT, v5flex3 TEXT,  UNIQUE(grp_jid, member_jid ) ON CONFLICT REPLACE );";


                // Index on (grp_jid, member_jid), which serves member queries that filter on
                // grp_jid alone or on both columns.
                String CREATE_INDEX_GROUPMEMBER = "CREATE INDEX IF NOT EXISTS idx_group_member_1  ON Gim3e55a9esCont_GROUP_MEMBER_01 (grp_jid,member_jid)";


                // Unlike the other tables, this one has no IF NOT EXISTS, so the statement fails
                // on a file that already has it.
                String CREATE_TABLE_GIM_PUB = "CREATE TABLE Gim3edsdf9pub_CNT_00 (id INTEGER PRIMARY KEY AUTOINCREMENT, service_type TEXT,  jid TEXT , ref_id TEXT  , is_active TEXT default 'Y' , last_updated NUMBER, UNIQUE(service_type,jid ) ON CONFLICT REPLACE    )";


                db.execSQL(CREATE_GROUP_TABLE);
                db.execSQL(CREATE_CONTACT_TABLE);
                db.execSQL(CREATE_LIST_TABLE);
                db.execSQL(CREATE_GROUP_MEMBER_TABLE);
                db.execSQL(CREATE_INDEX_GROUPMEMBER);


                db.execSQL(CREATE_TABLE_GIM_PUB);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(),e);

            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases have no break, so an upgrade starts at the case for oldVersion and runs
            // every later step down to 47. For example, a file at version 40 gets the steps for 40
            // through 46. newVersion is not read. Most statements sit in their own try, so a step
            // that was already applied is logged and the rest continue.
            switch (oldVersion) {
                case 35:


                    try {

                        // Adds the list table to files created before it existed. IF NOT EXISTS
                        // lets the step run when the table is already there.
                        String CREATE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS Gim3e55a9esCont_LIST_01 (id INTEGER PRIMARY KEY AUTOINCREMENT, synch_done_yn TEXT DEFAULT 'N' ,active_yn TEXT DEFAULT 'Y' ,favourite TEXT DEFAULT 'N' ,gid TEXT  not null unique ,name TEXT ,description TEXT ,title TEXT ,last_updated TEXT ,image TEXT ,cover_image TEXT ,end_to_end_encrypted TEXT DEFAULT 'N',user_blocked TEXT DEFAULT 'N',user_muted TEXT DEFAULT 'N',pub_k TEXT ,pvt_k TEXT ,members TEXT ,is_list TEXT DEFAULT 'N',archived_yn TEXT DEFAULT 'N',vhost TEXT );";

                        db.execSQL(CREATE_LIST_TABLE);
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }


                // The first five statements share one try, so the first that fails skips the rest
                // of those five. The group archived_yn column is added outside that try.
                case 36:
                    final String ALTER_TABLE_CONTACT_ADD_ARCHIVED_YN = "ALTER TABLE Gim3e55a9esCont01  ADD  archived_yn  TEXT DEFAULT 'N'";
                    final String ALTER_TABLE_CONTACT_ADD_STATUS_MESSAGE = "ALTER TABLE Gim3e55a9esCont01  ADD  status_message  TEXT";
                    final String ALTER_TABLE_CONTACT_ADD_STATUS_MESSAGE_TIME = "ALTER TABLE Gim3e55a9esCont01  ADD  status_message_time  NUMBER";
                    final String ALTER_TABLE_CONTACT_ADD_LAST_SEEN = "ALTER TABLE Gim3e55a9esCont01  ADD  last_seen  NUMBER";
                    final String LIST_COL_ARCHIVED_YN = "ALTER TABLE Gim3e55a9esCont_LIST_01  ADD  archived_yn  TEXT DEFAULT 'N'";
                    final String ALTER_TABLE_GROUP_ADD_ARCHIVED_YN = "ALTER TABLE Gim3e55a9esCont_Group_01  ADD  archived_yn  TEXT DEFAULT 'N'";
                    try {
                        db.execSQL(ALTER_TABLE_CONTACT_ADD_ARCHIVED_YN);
                        db.execSQL(ALTER_TABLE_CONTACT_ADD_STATUS_MESSAGE);
                        db.execSQL(ALTER_TABLE_CONTACT_ADD_STATUS_MESSAGE_TIME);
                        db.execSQL(ALTER_TABLE_CONTACT_ADD_LAST_SEEN);
                        db.execSQL(LIST_COL_ARCHIVED_YN);
                    } catch (Exception ex) {
                        AppLogger.log(" LIST_COL_ARCHIVED_YN exists", ex);
                    }


                    db.execSQL(ALTER_TABLE_GROUP_ADD_ARCHIVED_YN);

                case 37:
                    try {
                        // mobile_no and ipphone_no share one try, so if the first column exists
                        // the second is not added.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  mobile_no  TEXT");
                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  ipphone_no  TEXT");

                    } catch (Exception ex) {
                        AppLogger.log(ex.getMessage(), ex);
                    }

                case 38:


                    try {
                        // IF NOT EXISTS lets this step run on a file that already has the member
                        // table.
                        String CREATE_GROUP_MEMBER_TABLE = "CREATE TABLE IF NOT EXISTS  Gim3e55a9esCont_GROUP_MEMBER_01 (id INTEGER PRIMARY KEY AUTOINCREMENT, grp_jid TEXT not null,member_jid TEXT not null ,name TEXT  ,photo TEXT ,designation TEXT  ,organization TEXT ,affiliation TEXT ,role TEXT ,email TEXT ,mobile TEXT ,gender TEXT ,key1 TEXT ,key2 TEXT ,active TEXT   DEFAULT 'Y', vhost TEXT, app_type TEXT, account_status TEXT, user_type TEXT, v5flex1 TEXT, v5flex2 TEXT, v5flex3 TEXT,  UNIQUE(grp_jid, member_jid ) ON CONFLICT REPLACE );";
                        db.execSQL(CREATE_GROUP_MEMBER_TABLE);
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }

                    try {
                        String CREATE_INDEX_GROUPMEMBER = "CREATE INDEX IF NOT EXISTS idx_group_member_1  ON Gim3e55a9esCont_GROUP_MEMBER_01 (grp_jid,member_jid)";
                        db.execSQL(CREATE_INDEX_GROUPMEMBER);
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(),e);
                    }

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  type  TEXT  DEFAULT 'G' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  refreshPendingYN  TEXT  DEFAULT 'N' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}

                    try{

                        // Sets type 'G' on every existing group. getActiveGroups and
                        // getActiveGroupIds return only type 'G'.
                        db.execSQL("UPDATE Gim3e55a9esCont_Group_01  SET  type= 'G' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}


                case 39 :


                    try{

                        // Each new group flag has its own try, so an existing column skips only
                        // that statement. The defaults match those in onCreate.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  hidden_yn TEXT DEFAULT 'N' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  member_only_yn TEXT DEFAULT 'N' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  member_moderated_yn TEXT DEFAULT 'N' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  password_protected_yn TEXT DEFAULT 'N' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  group_type TEXT DEFAULT '2' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  group_purpose TEXT DEFAULT '1' ");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  group_creation TEXT DEFAULT '1'");
                    }catch (Exception e){ AppLogger.log(e.getMessage(),e);}

                    // Marks every existing group with refreshPendingYN 'Y' once the new columns
                    // are in place.
                    try{db.execSQL("UPDATE Gim3e55a9esCont_Group_01 SET refreshPendingYN = 'Y'");}catch(Exception e){AppLogger.log(e.getMessage(),e);}


                case 40 :

                    try{

                        // Adds vhost and the related columns to contacts and members. Each
                        // statement has its own try, so an existing column skips only itself.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  vhost  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  app_type  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  account_status  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  user_type  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  v5flex1  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  v5flex2  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  v5flex3  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  vhost  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  app_type  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  account_status  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  user_type  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  v5flex1  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  v5flex2  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_GROUP_MEMBER_01  ADD  v5flex3  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                case 41 :

                    try{

                        // Adds vhost to groups and lists, so that migrateJids in the next step has
                        // a column to write the host into.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  vhost  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont_LIST_01  ADD  vhost  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                // migrateJids runs only after cases 40 and 41 have added vhost to every table it
                // writes, which is why it sits at this point in the chain.
                case 42 :

                    // migrate the jids
                    migrateJids(db);


                case 43 :

                    try{

                        // Columns for account type, tags, description, category, membership type,
                        // priority and perms, each added in its own try.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  account_type  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  tags  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  description  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  category  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  membership_type  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  priority  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  perms  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        // Every contact first gets account_type 'U'. Then rows whose vhost starts
                        // with a fixed prefix get 'A' and perms 'N'. The order matters, because
                        // the second update overrides the first.
                        db.execSQL("UPDATE Gim3e55a9esCont01 SET account_type='U'");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}
                    try{

                        db.execSQL("UPDATE Gim3e55a9esCont01 SET account_type='A', perms='N'  WHERE vhost LIKE 'apigateway%'");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                case 44 :



                    try {

                        String CREATE_TABLE_GIM_PUB = "CREATE TABLE Gim3edsdf9pub_CNT_00 (id INTEGER PRIMARY KEY AUTOINCREMENT, service_type TEXT,  jid TEXT , ref_id TEXT  , is_active TEXT default 'Y' , last_updated NUMBER, UNIQUE(service_type,jid ) ON CONFLICT REPLACE    )";
                        // Same statement as in onCreate. On a file that already has the table, it
                        // fails and the catch logs it.
                        db.execSQL(CREATE_TABLE_GIM_PUB);

                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                case 45 :

                    try{

                        // Both lname columns share one try, so if the contact column already
                        // exists the group column is not added.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  lname  TEXT");
                        db.execSQL("ALTER TABLE Gim3e55a9esCont_Group_01  ADD  lname  TEXT");
                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}


                case 46 :

                    try{

                        // Adds the column that saveContact fills from getMobileNoCC and getContact
                        // reads back.
                        db.execSQL("ALTER TABLE Gim3e55a9esCont01  ADD  mobile_no_cc  TEXT");

                    }catch (Exception ex){ AppLogger.log(ex.getMessage(),ex);}

                case 47 :

                    // Version 47 is current, so reaching this case ends the chain with nothing to
                    // do.
                    break;


            }
        }

    }
}
