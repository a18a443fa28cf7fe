/*
 * Builds the list of group chats from the rows that ContactManager's active-lists cursor returns.
 * Each row becomes a ChatList marked as a group and as loaded from the database. The shared groups
 * field is replaced on each load, and the constructor fills it at creation.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.util.ArrayList;
import java.util.List;

public class GroupLoader {

    public List<ChatList> groups = new ArrayList<ChatList>();

    /**
     * loadGroups already assigns groups itself; assigning its return value here stores the same
     * list.
     */
    public GroupLoader(Context context) {
        groups = loadGroups(context);
    }

    public List<ChatList> getGroups() {
        return groups;
    }

    public List<ChatList> loadGroups(Context context) {
        // A null context falls back to the application context, so callers may pass null.
        if (context == null)
            context = GIMApplication.getAppContext();
        groups = new ArrayList<>();
        ContactManager db = new ContactManager(context);
        try {

            db.openDatabase();
            Cursor res = db.getActiveListsCursor(false);

            // An empty cursor skips the loop and the method returns an empty list.
            if (res.moveToFirst()) {
                do {
                    ChatList group = new ChatList();
                    group.setDescription(res.getString(res.getColumnIndex("description")));
                    group.setGroup(true);
                    group.setImageUrl(res.getString(res.getColumnIndex("image")));
                    group.setMembers(res.getString(res.getColumnIndex("members")));
                    group.setLastMessage("");
                    // Any favourite value containing "Y" counts as a favourite; a null value
                    // throws, which ends loading and leaves only the rows added so far.
                    group.setFavourite(
                            res.getString(res.getColumnIndex("favourite")).contains("Y")
                                    ? true
                                    : false);
                    group.setIconUrl(res.getString(res.getColumnIndex("image")));
                    group.setTitle(res.getString(res.getColumnIndex("title")));
                    group.setGroupId(res.getString(res.getColumnIndex("gid")));
                    group.setVhost(res.getString(res.getColumnIndex("vhost")));
                    try {
                        // Subtracts one hour in milliseconds from the stored time, e.g. 7200000
                        // becomes 3600000.
                        group.setLastUpdated(
                                res.getLong(res.getColumnIndex("last_updated")) + (-3600000L));
                    } catch (Exception ex) {
                        // If the column cannot be read as a long, the current time is used
                        // instead.
                        group.setLastUpdated((System.currentTimeMillis()));
                    }
                    group.setFromDatabase(true);
                    groups.add(group);
                } while (res.moveToNext());

                res.close();

            }

        } catch (Exception ex) {
            // Errors are only logged, so callers always get a list back, possibly partial.
            AppLogger.error(ex.getMessage(), ex);
        } finally {
            // Runs on success and on failure, so the database resources are released either way.
            db.releaseResources();
        }

        return groups;
    }
}
