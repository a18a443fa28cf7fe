/*
 * Persists chat rows in an encrypted SQLCipher database shared by every instance through static
 * fields. Each public query method first calls openDatabase, which opens the file on demand, so
 * calls made after restoreBackup closes the handle reopen it. ChatClass objects go in through
 * toValues and come out through fromCursor, and chats are matched by splitting a JID into a
 * lower-cased local part and domain. One-to-one receipts set flags on the message row, while group
 * receipts get one row per member in the receipt table. Backup and restore copy the database file
 * under the class lock that openDatabase also takes.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The message database (file _db9i3NE.db): one row per chat message, call entry and info line
 * (table Gim3e55a9esChat), the per-member delivery and read receipts of group messages
 * (Gim3e55a9esReceipt), with backup to and restore from getExternalFilesDir("GIMS")/Backups.
 * A chat is keyed by chat_with@chat_with_vhost: the contact for one-to-one rows, the group or
 * broadcast list for group rows; author is the writer's JID.
 */
public class MessageStore2 {

    public static final String DATABASE_NAME = "_db9i3NE.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE = "Gim3e55a9esChat";
    public static final String RECEIPTS = "Gim3e55a9esReceipt";
    /**
     * An SQL expression, not a column: it rebuilds local@domain from the two stored parts for
     * queryRecentChats and getLatestUnreadChat.
     */
    public static final String CHAT_JID = "chat_with || '@' || chat_with_vhost";
    public static final String CHANGED_ACTION = "in.nic.gimkerala.gimpack.CHAT_STORE_CHANGED";

    /**
     * These are static, so every MessageStore2 shares one helper and one open handle.
     * closeDatabase sets both to null, and the next openDatabase rebuilds them.
     */
    private static DatabaseHelper helper;
    private static SQLiteDatabase database;

    public final Context context;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // stanza_id is UNIQUE, so inserting a known id fails; insertMessage, insertChat and
            // insertCallActivity rely on that. Flags are 'Y'/'N' text and timeStamp holds epoch
            // milliseconds.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " stanza_id TEXT NOT NULL UNIQUE, chat_with TEXT, chat_with_vhost TEXT, author TEXT,"
                    + " message TEXT, type TEXT, isGroup TEXT DEFAULT 'N', isList TEXT DEFAULT 'N',"
                    + " isMedia TEXT DEFAULT 'N', sent_yn TEXT DEFAULT 'N', timeStamp NUMBER,"
                    + " attachment_path TEXT, attachment_path_remote TEXT, file_upload_status TEXT,"
                    + " file_download_status TEXT, fileYN TEXT DEFAULT 'N', meReadYN TEXT DEFAULT 'N',"
                    + " sent_ackYN TEXT DEFAULT 'N', receiver_ackYN TEXT DEFAULT 'N',"
                    + " receivedReadReceiptYN TEXT DEFAULT 'N', sentReadReceiptYN TEXT DEFAULT 'N',"
                    + " boomerangYN TEXT DEFAULT 'N', tid TEXT, ssig TEXT, systemYN TEXT DEFAULT 'N',"
                    + " botYN TEXT DEFAULT 'N', delivery_receipt_id TEXT, message_tags TEXT, subject TEXT,"
                    + " broadcastYND TEXT DEFAULT 'N', broadcast_ref_id NUMBER DEFAULT -1,"
                    + " starYN TEXT DEFAULT 'N', file_signature TEXT, isDeleted TEXT DEFAULT 'N',"
                    + " call_room TEXT, call_status TEXT);");
            // Matches the per-chat filters and timeStamp ordering used by the load and count
            // queries.
            db.execSQL("CREATE INDEX idx_chat_1 ON " + TABLE + " (chat_with, chat_with_vhost, timeStamp);");
            // UNIQUE(stanza_id, member) allows one receipt row per member of each group message;
            // recordReceipt updates that row in place.
            db.execSQL("CREATE TABLE " + RECEIPTS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, stanza_id TEXT,"
                    + " chat_with TEXT, member TEXT, delivered_time NUMBER DEFAULT 0, read_time NUMBER DEFAULT 0,"
                    + " UNIQUE(stanza_id, member));");
        }

        /**
         * Empty: with only version 1 there is nothing to migrate, and raising DATABASE_VERSION
         * alone would change no tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public MessageStore2(Context context) {
        // A null context falls back to the application context, so callers without one can still
        // build a store.
        this.context = context == null ? GIMApplication.getAppContext() : context;
        openDatabase();
    }

    private static String passphrase() {
        String key = UserSession.getDatabaseKey();
        // The passphrase is at most 15 characters: a 20-character key uses its first 15, and a
        // 10-character key is used whole. A different passphrase would not open a file written
        // with this one.
        return key.length() > 15 ? key.substring(0, 15) : key;
    }

    public synchronized MessageStore2 openDatabase() {
        // The class lock, not the instance lock, keeps separate instances from opening twice;
        // runBackup and restoreBackup take the same lock.
        synchronized (MessageStore2.class) {
            if (helper == null) {
                // The helper is built on the application context when there is one, so the shared
                // helper holds no single screen's context.
                helper = new DatabaseHelper(context.getApplicationContext() == null ? context : context.getApplicationContext());
            }
            if (database == null) {
                // Opened writable once per process until closeDatabase; read-only queries use this
                // same handle.
                database = helper.getWritableDatabase(passphrase());
            }
        }
        return this;
    }

    /**
     * Same as openDatabase, returning this store for chaining.
     */
    public MessageStore2 open() {
        return openDatabase();
    }

    /** Kept open for the process: the handle is shared by every instance. */
    public void close() {
    }

    /**
     * Only restoreBackup calls this, inside its synchronized(MessageStore2.class) block; as a
     * static synchronized method it takes that same reentrant lock.
     */
    private static synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
        helper = null;
    }

    /** Tells the screens that hold message lists to reload (broadcast CHAT_STORE_CHANGED). */
    public void notifyDataChanged() {
        try {
            // setPackage keeps the broadcast inside this app, and the permission argument limits
            // delivery to receivers that hold it. A failure is logged, never thrown.
            Intent intent = new Intent(CHANGED_ACTION);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    private static String yn(boolean value) {
        // Flags are stored as 'Y' or 'N' text, and the read side compares against "Y".
        return value ? "Y" : "N";
    }

    /**
     * Drops any resource and splits at the first '@'. "user@host/phone" gives {"user", "host"},
     * "user" gives {"user", ""}, and null gives {"", ""}.
     */
    private static String[] split(String jid) {
        if (jid == null) {
            return new String[]{"", ""};
        }
        String bare = jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
        int at = bare.indexOf('@');
        return at < 0 ? new String[]{bare, ""} : new String[]{bare.substring(0, at), bare.substring(at + 1)};
    }

    private static String chatJidOf(ChatClass chat) {
        // Group rows are keyed by the group JID when it contains a domain; otherwise, and for
        // one-to-one chats, by the chat partner's JID.
        if (chat.isGroup() && chat.getGroup() != null && chat.getGroup().contains("@")) {
            return chat.getGroup();
        }
        return chat.getChatWithJid();
    }

    /**
     * Both chat parts are lower-cased here and in chatArgs, so stored rows and WHERE arguments
     * always match in case. toValues leaves call_room and call_status unset; insertCallActivity
     * adds them.
     */
    private static ContentValues toValues(ChatClass chat) {
        ContentValues cv = new ContentValues();
        String[] chatWith = split(chatJidOf(chat));
        cv.put("stanza_id", chat.getStanzaId());
        cv.put("chat_with", chatWith[0].toLowerCase(Locale.ENGLISH));
        cv.put("chat_with_vhost", chatWith[1].toLowerCase(Locale.ENGLISH));
        // With no author domain the bare user name is stored; otherwise the full author JID is.
        cv.put("author", chat.getAuthorVhost() == null || chat.getAuthorVhost().isEmpty()
                ? chat.getAuthorUserName() : chat.getAuthorJid());
        cv.put("message", chat.getMessage());
        cv.put("type", chat.getMessageType());
        cv.put("isGroup", yn(chat.isGroup()));
        cv.put("isList", yn(chat.isList()));
        cv.put("isMedia", yn(chat.isMedia()));
        cv.put("sent_yn", yn(chat.isSend()));
        // A zero or negative insert time is replaced by the current time.
        cv.put("timeStamp", chat.getInsert_time() > 0 ? chat.getInsert_time() : System.currentTimeMillis());
        cv.put("attachment_path", chat.getAttachmentPath());
        cv.put("attachment_path_remote", chat.getAttachmentPathRemote());
        cv.put("file_upload_status", chat.getFileuploadStatusString());
        cv.put("file_download_status", chat.getFiledownloadStatusString());
        cv.put("fileYN", chat.getFileYN());
        cv.put("meReadYN", chat.getMeReadYN());
        cv.put("sent_ackYN", chat.getSent_ackYN());
        cv.put("receiver_ackYN", chat.getReceiver_ackYN());
        cv.put("receivedReadReceiptYN", chat.getReceiver_readYN());
        cv.put("sentReadReceiptYN", chat.getSentReadReceiptYN());
        cv.put("boomerangYN", chat.getBoomerangYN());
        cv.put("tid", chat.getTid());
        cv.put("ssig", chat.getSsig());
        cv.put("systemYN", chat.getSystemYN());
        cv.put("botYN", chat.getBotYN());
        cv.put("delivery_receipt_id", chat.getDeliveryReceiptId());
        cv.put("message_tags", chat.getMessageTags());
        cv.put("subject", chat.getSubject());
        cv.put("broadcastYND", chat.getBroadcastYND());
        cv.put("broadcast_ref_id", chat.getBroadcastRefId());
        cv.put("starYN", chat.getStarYN());
        cv.put("file_signature", chat.getFileSignature());
        cv.put("isDeleted", chat.getDeleted() == null ? "N" : chat.getDeleted());
        return cv;
    }

    private static String str(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        // Returns null both for a missing column and for an SQL NULL, so the fallback form below
        // covers both cases.
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static String str(Cursor c, String column, String fallback) {
        String value = str(c, column);
        return value == null ? fallback : value;
    }

    /**
     * Expects every column, which callers get by querying with a null projection. id, timeStamp
     * and broadcast_ref_id are read by index without a presence check, unlike the str helpers,
     * which tolerate a missing column.
     */
    private static ChatClass fromCursor(Cursor c) {
        ChatClass chat = new ChatClass();
        chat.setId(c.getLong(c.getColumnIndex("id")));
        chat.setStanzaId(str(c, "stanza_id", ""));
        boolean group = "Y".equals(str(c, "isGroup"));
        // Rebuilds local@domain; a row with both parts empty gives "@".
        String chatJid = str(c, "chat_with", "") + "@" + str(c, "chat_with_vhost", "");
        chat.setIsGroup(group);
        chat.setGroupMessage(group);
        if (group) {
            chat.setGroupJid(chatJid);
        }
        chat.setChatWithUserName(chatJid);
        String author = str(c, "author", "");
        chat.setAuthorUserName(author);
        chat.setMessage(str(c, "message", ""));
        chat.setMessageType(str(c, "type", "N"));
        chat.setList("Y".equals(str(c, "isList")));
        chat.setMedia("Y".equals(str(c, "isMedia")));
        chat.setSend("Y".equals(str(c, "sent_yn")));
        chat.setInsert_time(c.getLong(c.getColumnIndex("timeStamp")));
        chat.setDatetime(new Date(chat.getInsert_time()));
        String attachmentPath = str(c, "attachment_path", "N");
        // 'N' is the stored marker for no local file; the chat object gets "" instead.
        chat.setAttachmentPath("N".equals(attachmentPath) ? "" : attachmentPath);
        chat.setAttachmentPathRemote(str(c, "attachment_path_remote", "N"));
        chat.setFileuploadStatus(str(c, "file_upload_status", "N"));
        chat.setFiledownloadStatus(str(c, "file_download_status", "N"));
        chat.setFileYN(str(c, "fileYN", "N"));
        chat.setMeReadYN(str(c, "meReadYN", "N"));
        chat.setSent_ackYN(str(c, "sent_ackYN", "N"));
        chat.setReceiver_ackYN(str(c, "receiver_ackYN", "N"));
        chat.setReceiver_readYN(str(c, "receivedReadReceiptYN", "N"));
        chat.setSentReadReceiptYN(str(c, "sentReadReceiptYN", "N"));
        chat.setBoomerangYN(str(c, "boomerangYN", "N"));
        chat.setTid(str(c, "tid", ""));
        chat.setSsig(str(c, "ssig", ""));
        chat.setSystemYN(str(c, "systemYN", "N"));
        chat.setBotYN(str(c, "botYN", "N"));
        chat.setDeliveryReceiptId(str(c, "delivery_receipt_id", "N"));
        chat.setMessageTags(str(c, "message_tags", ""));
        chat.setSubject(str(c, "subject", "N"));
        chat.setBroadcastYND(str(c, "broadcastYND", "N"));
        chat.setBroadcastRefId(c.getLong(c.getColumnIndex("broadcast_ref_id")));
        chat.setStarYN(str(c, "starYN", "N"));
        chat.setFileSignature(str(c, "file_signature", ""));
        chat.setDeleted(str(c, "isDeleted", "N"));
        return chat;
    }

    /**
     * The cursor is closed even if a row fails to convert, so callers hand over its ownership.
     */
    private static List<ChatClass> readAll(Cursor cursor) {
        List<ChatClass> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String[] chatArgs(String jid) {
        String[] parts = split(jid);
        // Parts are lower-cased the same way toValues stores them, so "User@Host/res" finds rows
        // stored as user and host.
        return new String[]{parts[0].toLowerCase(Locale.ENGLISH), parts[1].toLowerCase(Locale.ENGLISH)};
    }

    /**
     * Every per-chat query starts from this pair of placeholders, filled by chatArgs in this
     * order.
     */
    private static final String CHAT_WHERE = "chat_with=? AND chat_with_vhost=?";

    /** Stores a received (or info) message; returns its row id, or -1 when the stanza id is known. */
    public long insertMessage(ChatClass chat) {
        try {
            openDatabase();
            // insertOrThrow raises on the UNIQUE stanza_id conflict, and every failure, conflict
            // or otherwise, is logged and turned into -1.
            return database.insertOrThrow(TABLE, null, toValues(chat));
        } catch (Exception e) {
            AppLogger.log("insertMessage: " + e.getMessage(), null);
            return -1;
        }
    }

    /**
     * Stores a message written on this device. When its stanza id is stored already (a row
     * written before an upload), the values the caller set are merged into that row instead.
     */
    public long insertChat(ChatClass chat) {
        chat.setSend(true);
        // Messages written on this device start as read, so they never count as unread.
        if (chat.getMeReadYN() == null || "N".equals(chat.getMeReadYN())) {
            chat.setMeReadYN("Y");
        }
        long id = insertMessage(chat);
        // Any failed insert takes this path. If no row with the stanza id exists either, -1 is
        // returned and the chat's id is left unchanged.
        if (id <= 0) {
            ChatClass stored = findMessageByStanzaId(chat.getStanzaId());
            if (stored != null) {
                ContentValues values = toValues(chat);
                // A fresh ChatClass gives the values an untouched field produces. Columns equal to
                // those are dropped, so the update writes only what the caller set.
                ContentValues defaults = toValues(new ChatClass());
                for (String key : defaults.keySet()) {
                    Object value = values.get(key);
                    Object unset = defaults.get(key);
                    if (value == null ? unset == null : value.equals(unset)) {
                        values.remove(key);
                    }
                }
                // stanza_id is the WHERE key, and timeStamp always differs because toValues fills
                // in the current time. Both are removed to keep the stored row's identity and
                // position.
                values.remove("stanza_id");
                values.remove("timeStamp");
                // An empty chat_with means the caller gave no chat, so the stored chat stays.
                if ("".equals(values.get("chat_with"))) {
                    values.remove("chat_with");
                    values.remove("chat_with_vhost");
                }
                if (values.size() > 0) {
                    database.update(TABLE, values, "stanza_id=?", new String[]{chat.getStanzaId()});
                }
                id = stored.getId();
            }
        }
        if (id > 0) {
            chat.setId(id);
        }
        return id;
    }

    public boolean hasStanzaId(String stanzaId) {
        // Recalled rows do not count, so this is false for a recalled message.
        return getIdByStanzaId(stanzaId, false) > 0;
    }

    /**
     * Recalled rows (isDeleted 'Y') are skipped unless includeDeleted is set; a null id gives -1
     * without a query.
     */
    public long getIdByStanzaId(String stanzaId, boolean includeDeleted) {
        if (stanzaId == null) {
            return -1;
        }
        openDatabase();
        Cursor c = database.query(TABLE, new String[]{"id"}, includeDeleted ? "stanza_id=?" : "stanza_id=? AND isDeleted<>'Y'",
                new String[]{stanzaId}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Unlike getIdByStanzaId, this includes recalled rows; the UNIQUE stanza_id means there is at
     * most one match.
     */
    public ChatClass findMessageByStanzaId(String stanzaId) {
        if (stanzaId == null) {
            return null;
        }
        openDatabase();
        List<ChatClass> list = readAll(database.query(TABLE, null, "stanza_id=?", new String[]{stanzaId}, null, null, null));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest limit messages of a chat, oldest first. beforeTime > 0 keeps older messages only;
     * fromId > 0 loads every message from that row on (the limit then does not apply).
     */
    public List<ChatClass> loadMessages(String jid, int limit, long beforeTime, long fromId) {
        openDatabase();
        StringBuilder where = new StringBuilder(CHAT_WHERE + " AND isDeleted<>'Y'");
        List<String> args = new ArrayList<>();
        Collections.addAll(args, chatArgs(jid));
        // Used for paging back: pass the time of the oldest message shown to get the ones before
        // it.
        if (beforeTime > 0) {
            where.append(" AND timeStamp<?");
            args.add(String.valueOf(beforeTime));
        }
        if (fromId > 0) {
            where.append(" AND id>=?");
            args.add(String.valueOf(fromId));
        }
        // fromId > 0 or limit <= 0 gives no LIMIT clause, so every matching row is returned.
        String max = fromId > 0 || limit <= 0 ? null : String.valueOf(limit);
        // Rows come newest first so LIMIT keeps the latest, and are then reversed. For 100
        // messages with limit 20, rows 100 to 81 are fetched and 81 to 100 returned; id breaks
        // ties between equal timestamps.
        List<ChatClass> list = readAll(database.query(TABLE, null, where.toString(), args.toArray(new String[0]),
                null, null, "timeStamp DESC, id DESC", max));
        Collections.reverse(list);
        return list;
    }

    /** Messages of a chat stored after the given row id, oldest first. */
    public List<ChatClass> loadMessagesAfter(String jid, long afterId) {
        openDatabase();
        String[] chat = chatArgs(jid);
        // The order is already ascending, so no reverse is needed; recalled rows are left out.
        return readAll(database.query(TABLE, null, CHAT_WHERE + " AND id>? AND isDeleted<>'Y'",
                new String[]{chat[0], chat[1], String.valueOf(afterId)}, null, null, "timeStamp ASC, id ASC"));
    }

    /** Starred messages of every chat, newest first. */
    public List<ChatClass> loadMessagePage(int pageSize, int offset) {
        openDatabase();
        // SQLite reads "offset,count", so offset 40 and pageSize 20 return the 41st to 60th
        // starred message.
        return readAll(database.query(TABLE, null, "starYN='Y' AND isDeleted<>'Y'", null, null, null,
                "timeStamp DESC", offset + "," + pageSize));
    }

    /** Text messages whose body contains the query, newest first, as search entries. */
    public List<MediaEntry> searchMessages(String query, int maxResults, int offset) {
        openDatabase();
        List<MediaEntry> results = new ArrayList<>();
        // Matches only rows whose type starts with TEXT and that are not media; the query is
        // wrapped in % so it matches anywhere in the body.
        Cursor c = database.query(TABLE, null, "message LIKE ? AND isMedia<>'Y' AND isDeleted<>'Y' AND type LIKE 'TEXT%'",
                new String[]{"%" + query + "%"}, null, null, "timeStamp DESC", offset + "," + maxResults);
        try {
            while (c.moveToNext()) {
                ChatClass chat = fromCursor(c);
                MediaEntry entry = new MediaEntry(chat.getMessage(), true, chat.getMessageType(), chat.getStanzaId(),
                        String.valueOf(chat.getInsert_time()));
                // The author field carries the chat's JID, not the writer's.
                entry.setAuthor(chat.getChatWithJid());
                results.add(entry);
            }
        } finally {
            c.close();
        }
        return results;
    }

    /** One row per chat (column 0: the chat's JID), most recent chat first; limit <= 0: all. */
    public Cursor queryRecentChats(int limit) {
        openDatabase();
        // The caller owns the returned cursor and must close it. Rows with an empty chat_with are
        // left out; column 1, last, is the chat's newest timeStamp.
        return database.rawQuery("SELECT " + CHAT_JID + " AS jid, MAX(timeStamp) AS last FROM " + TABLE
                + " WHERE chat_with<>'' GROUP BY chat_with, chat_with_vhost ORDER BY last DESC"
                + (limit > 0 ? " LIMIT " + limit : ""), null);
    }

    public Cursor getLatestMessage(String jid, boolean isGroup) {
        openDatabase();
        String[] chat = chatArgs(jid);
        // Returns at most one row, with all columns; the caller closes the cursor.
        return database.query(TABLE, null, CHAT_WHERE + " AND isDeleted<>'Y'", chat, null, null, "timeStamp DESC, id DESC", "1");
    }

    /** Unread received messages in all chats. */
    public int getUnreadCount() {
        openDatabase();
        // Unread means received (sent_yn not 'Y'), not recalled, and meReadYN 'N'.
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE meReadYN='N' AND sent_yn<>'Y' AND isDeleted<>'Y'", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The chat of the latest unread received message: {its JID, isGroup Y/N}, or null. */
    public String[] getLatestUnreadChat() {
        openDatabase();
        Cursor c = database.rawQuery("SELECT " + CHAT_JID + ", isGroup FROM " + TABLE
                + " WHERE meReadYN='N' AND sent_yn<>'Y' AND isDeleted<>'Y' ORDER BY timeStamp DESC, id DESC LIMIT 1", null);
        try {
            // Column 1 is the stored isGroup flag, 'Y' or 'N'.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }

    public int getUnreadCount(String jid) {
        openDatabase();
        String[] chat = chatArgs(jid);
        // Same unread rule as getUnreadCount(), limited to one chat by its lower-cased parts.
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + CHAT_WHERE
                + " AND meReadYN='N' AND sent_yn<>'Y' AND isDeleted<>'Y'", chat);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public Integer countUnreadMessages(String jid) {
        // Boxes the per-chat count; it never returns null.
        return getUnreadCount(jid);
    }

    public void markChatRead(String jid) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("meReadYN", "Y");
        String[] chat = chatArgs(jid);
        // Marks every 'N' row of the chat, recalled ones included; rows written by insertChat are
        // already 'Y'.
        database.update(TABLE, cv, CHAT_WHERE + " AND meReadYN='N'", chat);
    }

    /** This device read a received message; the read receipt for it is sent by the caller. */
    public void updateMessageReadStatus(String stanzaId) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("meReadYN", "Y");
        // sentReadReceiptYN is set together with meReadYN, before the caller sends the receipt.
        cv.put("sentReadReceiptYN", "Y");
        database.update(TABLE, cv, "stanza_id=?", new String[]{stanzaId});
    }

    /**
     * A read receipt from reader for stanzaId in chat chatWith: own messages of that chat up to
     * that one are marked read (for a group, the reader's receipt is recorded). Returns how many
     * own messages changed to read.
     */
    public int markReadByReceipt(String chatWith, String reader, String stanzaId) {
        openDatabase();
        ChatClass read = findMessageByStanzaId(stanzaId);
        // A read receipt covers everything up to the read message. With that message's time T,
        // every own message of the chat with timeStamp <= T is marked. An unknown stanza id uses
        // the current time, so all own messages of chatWith are marked.
        long until = read != null ? read.getInsert_time() : System.currentTimeMillis();
        String[] chat = chatArgs(read != null ? chatJidOf(read) : chatWith);
        // Group messages are read per member: only the reader's receipt row changes, and 0 is
        // returned because no flag on the chat row is touched.
        if (read != null && read.isGroup()) {
            recordReceipt(stanzaId, chatJidOf(read), reader, true);
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("receivedReadReceiptYN", "Y");
        cv.put("receiver_ackYN", "Y");
        // receivedReadReceiptYN<>'Y' skips rows already read, so the count returned covers only
        // the newly read ones.
        return database.update(TABLE, cv, CHAT_WHERE + " AND sent_yn='Y' AND receivedReadReceiptYN<>'Y' AND timeStamp<=?",
                new String[]{chat[0], chat[1], String.valueOf(until)});
    }

    /** A delivery receipt (XEP-0184) for one of this device's messages; returns that message. */
    public ChatClass markDelivered(String stanzaId, String from, String member) {
        openDatabase();
        ChatClass chat = findMessageByStanzaId(stanzaId);
        if (chat == null) {
            return null;
        }
        // A group delivery also records the member; the message row's ack flags are set either
        // way.
        if (chat.isGroup() && member != null && !member.isEmpty()) {
            recordReceipt(stanzaId, chatJidOf(chat), member, false);
        }
        ContentValues cv = new ContentValues();
        cv.put("receiver_ackYN", "Y");
        cv.put("sent_ackYN", "Y");
        database.update(TABLE, cv, "stanza_id=?", new String[]{stanzaId});
        // Read again so the caller gets the flags just written.
        return findMessageByStanzaId(stanzaId);
    }

    private void recordReceipt(String stanzaId, String chatJid, String member, boolean read) {
        long now = System.currentTimeMillis();
        // Receipts are keyed by bare JID, so "m@h/phone" and "m@h/web" share one row.
        String bareMember = member.contains("/") ? member.substring(0, member.indexOf('/')) : member;
        Cursor c = database.query(RECEIPTS, new String[]{"id"}, "stanza_id=? AND member=?", new String[]{stanzaId, bareMember}, null, null, null);
        boolean exists;
        try {
            exists = c.moveToFirst();
        } finally {
            c.close();
        }
        ContentValues cv = new ContentValues();
        // A read receipt sets read_time and also overwrites delivered_time with the same moment; a
        // delivery receipt leaves read_time as it was.
        if (read) {
            cv.put("read_time", now);
        }
        cv.put("delivered_time", now);
        // Looking up first and then updating or inserting keeps a single UNIQUE(stanza_id, member)
        // row.
        if (exists) {
            database.update(RECEIPTS, cv, "stanza_id=? AND member=?", new String[]{stanzaId, bareMember});
        } else {
            cv.put("stanza_id", stanzaId);
            cv.put("chat_with", chatJid);
            cv.put("member", bareMember);
            database.insert(RECEIPTS, null, cv);
        }
    }

    /** Members of group groupJid who read (read = true) or only received a message. */
    public List<GimContact> getReceiptContacts(String groupJid, String stanzaId, boolean read) {
        openDatabase();
        List<GimContact> contacts = new ArrayList<>();
        // The read list takes rows with read_time > 0, and the delivered list takes rows delivered
        // but not read, so a member appears in only one list. Both are ordered by delivered_time.
        Cursor c = database.query(RECEIPTS, new String[]{"member", read ? "read_time" : "delivered_time"}, read ? "stanza_id=? AND read_time>0"
                : "stanza_id=? AND read_time=0 AND delivered_time>0", new String[]{stanzaId}, null, null, "delivered_time ASC");
        ContactManager contactManager = new ContactManager(context);
        try {
            while (c.moveToNext()) {
                String member = c.getString(0);
                // Looks up the member in the group by local part first, then as a contact by full
                // JID; members found by neither are left out.
                GimContact contact = contactManager.getGroupMember(groupJid, member.split("@")[0]);
                if (contact == null) {
                    contact = contactManager.getContact(member);
                }
                if (contact != null) {
                    // The receipt screen shows this time beside the member: when it was delivered or read.
                    contact.setLastMessageTime(c.getLong(1));
                    contacts.add(contact);
                }
            }
        } finally {
            c.close();
        }
        return contacts;
    }

    public void updateUploadStatus(String stanzaId, ChatClass.UploadDownloadStatus status, String remotePath) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("file_upload_status", status.toString());
        if (status == ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS) {
            // 'U' marks an uploaded file, and a null remotePath keeps the stored remote path.
            cv.put("fileYN", "U");
        }
        if (remotePath != null) {
            cv.put("attachment_path_remote", remotePath);
        }
        database.update(TABLE, cv, "stanza_id=?", new String[]{stanzaId});
    }

    public void updateDownloadStatus(String stanzaId, ChatClass.UploadDownloadStatus status, String localPath) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("file_download_status", status.toString());
        if (status == ChatClass.UploadDownloadStatus.DOWNLOAD_SUCCESS) {
            // 'Y' marks a downloaded file, and a null localPath keeps the stored local path.
            cv.put("fileYN", "Y");
        }
        if (localPath != null) {
            cv.put("attachment_path", localPath);
        }
        database.update(TABLE, cv, "stanza_id=?", new String[]{stanzaId});
    }

    /** A corrected message (XEP-0308) replaces the body of the one it corrects, if author matches. */
    public long updateMessage(ChatClass chat, String stanzaIdToReplace, String author) {
        openDatabase();
        ChatClass old = findMessageByStanzaId(stanzaIdToReplace);
        if (old == null) {
            // A correction for a message never stored is kept as a new row under the corrected id.
            chat.setStanzaId(stanzaIdToReplace);
            return insertMessage(chat);
        }
        // Compares the stored author with the local part of author, ignoring case, so
        // "user@host/res" compares as "user". A mismatch changes nothing and returns -1.
        if (author != null && !old.getAuthorUserName().equalsIgnoreCase(author.split("@")[0])) {
            return -1;
        }
        // Only body, type and media fields change; time, author, chat and stanza id stay those of
        // the original.
        ContentValues cv = new ContentValues();
        cv.put("message", chat.getMessage());
        cv.put("type", chat.getMessageType());
        cv.put("isMedia", yn(chat.isMedia()));
        cv.put("attachment_path_remote", chat.getAttachmentPathRemote());
        cv.put("file_download_status", chat.getFiledownloadStatusString());
        cv.put("fileYN", chat.getFileYN());
        database.update(TABLE, cv, "stanza_id=?", new String[]{stanzaIdToReplace});
        return old.getId();
    }

    /** Replaces a stored message with the recovered one, or stores it when it is new. */
    public long updateMessage2(ChatClass chat, String stanzaId, String groupJid) {
        openDatabase();
        ChatClass old = findMessageByStanzaId(stanzaId);
        if (old == null) {
            return insertMessage(chat);
        }
        // The whole row is rewritten from chat, except that the stored stanza id stays and the
        // original timeStamp is kept so the message keeps its place in time order.
        ContentValues cv = toValues(chat);
        cv.remove("stanza_id");
        cv.put("timeStamp", old.getInsert_time());
        database.update(TABLE, cv, "stanza_id=?", new String[]{stanzaId});
        return old.getId();
    }

    /** Toggles the star of each given message: all starred when any was not. */
    public void updateStarredStatus(List<ChatClass> messages) {
        openDatabase();
        // Stars all when at least one is unstarred, otherwise unstars all. [starred, unstarred]
        // become both starred, and [starred, starred] become both unstarred; an empty list updates
        // nothing.
        boolean star = false;
        for (ChatClass chat : messages) {
            if (!"Y".equals(chat.getStarYN())) {
                star = true;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("starYN", yn(star));
        for (ChatClass chat : messages) {
            database.update(TABLE, cv, "stanza_id=?", new String[]{chat.getStanzaId()});
        }
    }

    public void deleteMessages(List<ChatClass> messages) {
        openDatabase();
        for (ChatClass chat : messages) {
            // Removes the row and its group receipts; attachment files on disk are not touched.
            database.delete(TABLE, "stanza_id=?", new String[]{chat.getStanzaId()});
            database.delete(RECEIPTS, "stanza_id=?", new String[]{chat.getStanzaId()});
        }
    }

    /** Recall: the messages stay as deleted rows (shown as "message deleted"). */
    public void markMessagesDeleted(List<ChatClass> messages) {
        openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("isDeleted", "Y");
        // The body is cleared and the type set to RECALL_MESSAGE. The rows then fail the
        // isDeleted<>'Y' filters until deleteChatMessages purges them.
        cv.put("type", "RECALL_MESSAGE");
        cv.put("message", "");
        for (ChatClass chat : messages) {
            database.update(TABLE, cv, "stanza_id=?", new String[]{chat.getStanzaId()});
        }
    }

    /** The server retracted a message (its stanza id). */
    public void retractMessage(String stanzaId) {
        // Finds recalled rows too; listeners are notified only when the row exists.
        ChatClass chat = findMessageByStanzaId(stanzaId);
        if (chat != null) {
            List<ChatClass> list = new ArrayList<>();
            list.add(chat);
            markMessagesDeleted(list);
            notifyDataChanged();
        }
    }

    /** Purges a chat's rows marked deleted; ChatUI calls it each time the chat screen stops. */
    public void deleteChatMessages(String jid) {
        openDatabase();
        // Only rows already marked by markMessagesDeleted go; live messages stay.
        database.delete(TABLE, CHAT_WHERE + " AND isDeleted='Y'", chatArgs(jid));
    }

    /**
     * Clears a chat but its starred messages (the chat screen keeps them too); with deleteMedia the
     * cleared messages' files go as well, unless another message still refers to them.
     */
    public void clearChatMessages(String jid, boolean deleteMedia) {
        openDatabase();
        String[] chat = chatArgs(jid);
        // Starred rows are excluded from both the file list and the delete.
        String where = CHAT_WHERE + " AND starYN<>'Y'";
        List<String> files = new ArrayList<>();
        if (deleteMedia) {
            // Paths are collected before the delete, since the rows are gone afterwards.
            Cursor c = database.query(TABLE, new String[]{"attachment_path"}, where + " AND attachment_path NOT IN ('', 'N')", chat, null, null, null);
            while (c.moveToNext()) {
                files.add(c.getString(0));
            }
            c.close();
        }
        database.delete(TABLE, where, chat);
        for (String path : files) {
            // The cleared rows no longer exist here, so any match is another message, such as a
            // starred one or one in another chat. A failed File.delete is ignored.
            if (!isAttachmentShared("", path)) {
                new File(path).delete();
            }
        }
    }

    /** True when another message still refers to the same local file. */
    public boolean isAttachmentShared(String stanzaId, String attachmentPath) {
        // null, "" and the 'N' marker all mean no file, so nothing can be shared.
        if (attachmentPath == null || attachmentPath.isEmpty() || "N".equals(attachmentPath)) {
            return false;
        }
        openDatabase();
        Cursor c = database.query(TABLE, new String[]{"id"}, "attachment_path=? AND stanza_id<>?",
                new String[]{attachmentPath, stanzaId}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * A call entry in the chat with jid: subType A (audio) or V (video), direction O or I,
     * status (A answered, R ringing, M missed), groupYN Y for a group call.
     */
    public long insertCallActivity(String jid, String roomId, String subType, String direction, String status,
                                   String text, long time, String groupYN) {
        openDatabase();
        ChatClass chat = new ChatClass();
        // The stanza id is built from room, jid and time: room r1, jid a@h and time 1000 give
        // C_r1_a@h_1000. The same entry inserted twice hits UNIQUE and returns -1.
        chat.setStanzaId("C_" + roomId + "_" + jid + "_" + time);
        chat.setChatWithUserName(jid);
        // Outgoing calls are authored by the own JID, incoming ones by the partner.
        chat.setAuthorUserName("O".equals(direction) ? UserSession.getUserJid() : jid);
        chat.setSend("O".equals(direction));
        chat.setMessage(text);
        chat.setMessageType("INFO_CALL_ACTIVITY");
        chat.setInsert_time(time);
        chat.setMeReadYN("Y");
        chat.setSystemYN("Y");
        chat.setSubject(subType);
        chat.setIsGroup(false);
        ContentValues cv = toValues(chat);
        cv.put("call_room", roomId);
        cv.put("call_status", status);
        // Replaces the message_tags value from toValues to tell group calls from one-to-one calls.
        cv.put("message_tags", "Y".equals(groupYN) ? "GROUP_CALL" : "CALL");
        try {
            return database.insertOrThrow(TABLE, null, cv);
        } catch (Exception e) {
            AppLogger.log("insertCallActivity: " + e.getMessage(), null);
            return -1;
        }
    }

    /** Updates the status of the call entries of a room with jid (null status: ended). */
    public void updateCallStatus(String jid, String roomId, String status, long timestamp) {
        openDatabase();
        ContentValues cv = new ContentValues();
        // A null status is stored as "E", and a positive timestamp also moves the entries to that
        // time.
        cv.put("call_status", status == null ? "E" : status);
        if (timestamp > 0) {
            cv.put("timeStamp", timestamp);
        }
        // jid may list several chats separated by commas, such as "a@h, b@h"; each one is trimmed
        // and updated.
        for (String one : jid.split(",")) {
            String[] chat = chatArgs(one.trim());
            database.update(TABLE, cv, CHAT_WHERE + " AND call_room=?", new String[]{chat[0], chat[1], roomId});
        }
    }

    /** After a group moved to another host: its rows follow the new JID. */
    public void migrateChatVhost(String jid) {
        openDatabase();
        String[] chat = chatArgs(jid);
        ContentValues cv = new ContentValues();
        cv.put("chat_with_vhost", chat[1]);
        // Matches group rows by local part only, so rows under any old domain move to the new one.
        database.update(TABLE, cv, "chat_with=? AND isGroup='Y'", new String[]{chat[0]});
    }

    /** Removes group rows that belong to no chat (left from older versions). */
    public void cleanupGroupChatRows() {
        openDatabase();
        database.delete(TABLE, "isGroup='Y' AND (chat_with IS NULL OR chat_with='' OR chat_with_vhost IS NULL OR chat_with_vhost='')", null);
    }

    private static File backupDir(Context context) {
        return new File(context.getExternalFilesDir("GIMS") + "/Backups/");
    }

    /**
     * Copies the database to the Backups folder (dir when given) as GIM_&lt;type&gt;_&lt;time&gt;.bak;
     * with notify, a broadcast BACKUP_DONE follows. Returns false when nothing was copied.
     */
    public boolean runBackup(boolean notify, String dir, int type) {
        // The raw database file is copied; a store that was never opened has no file, so nothing
        // is backed up.
        File source = context.getDatabasePath(DATABASE_NAME);
        if (!source.exists()) {
            return false;
        }
        File folder = dir == null ? backupDir(context) : new File(dir);
        // Fails when the folder is missing and cannot be created.
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        String name = "GIM_" + type + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".bak";
        File target = new File(folder, name);
        // The file is copied byte for byte under the class lock, so restoreBackup cannot replace
        // it mid-copy; the shared handle stays open meanwhile.
        synchronized (MessageStore2.class) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            } catch (IOException e) {
                AppLogger.log("Backup failed: " + e.getMessage(), e);
                return false;
            }
        }
        if (notify) {
            Intent intent = new Intent("in.nic.gimkerala.gimpack.BACKUP_DONE");
            intent.setPackage(context.getPackageName());
            // b_body carries the backup's absolute path to the receiver.
            intent.putExtra("b_body", target.getAbsolutePath());
            context.sendBroadcast(intent, "in.nic.gimkerala.GIMPERMISSION");
        }
        return true;
    }

    /** The newest file in dir, or null. */
    public static File findLatestFile(String dir) {
        File[] files = new File(dir).listFiles();
        File latest = null;
        if (files != null) {
            for (File f : files) {
                // Any regular file counts, not only .bak files, and on equal times the first
                // listed wins. A missing or unreadable folder gives null.
                if (f.isFile() && (latest == null || f.lastModified() > latest.lastModified())) {
                    latest = f;
                }
            }
        }
        return latest;
    }

    /** Replaces the database with the backup at uri (a content or file URI; null: the latest backup). */
    public Boolean restoreBackup(Uri uri) {
        if (uri == null) {
            // With no uri, the newest file in the Backups folder is restored; an empty folder
            // returns false.
            File latest = findLatestFile(backupDir(context).getPath());
            if (latest == null) {
                return false;
            }
            uri = Uri.fromFile(latest);
        }
        File target = context.getDatabasePath(DATABASE_NAME);
        synchronized (MessageStore2.class) {
            // The shared handle is closed before the file is overwritten. On failure it stays
            // closed until the next query method's openDatabase reopens the file.
            closeDatabase();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                        : context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    return false;
                }
                // Creates the databases folder when no database existed yet.
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                copy(in, out);
            } catch (IOException e) {
                AppLogger.log("Restore failed: " + e.getMessage(), e);
                return false;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
        // Reopens with the current passphrase, outside the lock, then tells screens to reload.
        openDatabase();
        notifyDataChanged();
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Stops at end of stream, when read returns -1; with a non-empty buffer, read does not
        // return 0.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    public static void closeQuietly(Closeable closeable) {
        // null is ignored and a failed close is only logged, so cleanup never throws.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                AppLogger.log(e.getMessage(), e);
            }
        }
    }

    /**
     * Both of these only call closeQuietly.
     */
    public static void closeFileInputStream(InputStream in) {
        closeQuietly(in);
    }

    public static void closeOutputStream(OutputStream out) {
        closeQuietly(out);
    }
}
