/*
 * Keeps end-to-end encryption state in a SQLCipher database. That state covers one-to-one
 * sessions, group sessions, per-sequence message-key caches for both, and a store of message
 * records that are waiting to be resent or decrypted. All instances share one static helper and
 * one static database handle: the constructor creates the helper once, and each public method
 * calls ensureDatabase before using the handle. Writes run inside beginTransaction,
 * setTransactionSuccessful and endTransaction, so an exception thrown inside a try skips the
 * success mark and endTransaction rolls the work back. Errors caught in the try blocks are logged
 * through AppLogger and turned into null, 0, false or a silent return, not rethrown. Lookups
 * report "no row" as null rather than as an empty object.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Instances hold only a context and the column arrays; every query goes through the static handle,
 * so all instances read and write the same tables.
 */
public class E2eeStore {
    /**
     * Used only when this instance is the first to build the shared helper; later instances keep
     * their context but the helper keeps the first one.
     */
    public Context context;
    /**
     * Shared by every instance and created lazily by the first constructor call; ensureDatabase
     * depends on it being non-null.
     */
    public static DatabaseHelper helper;
    /**
     * Opened lazily by ensureDatabase and then reused by every method of every instance, which is
     * why transactions from different methods all run on one connection.
     */
    public static SQLiteDatabase database;
    /**
     * One-to-one session rows; channel_type holds a single character written with
     * String.valueOf(char), and sequence is the send counter that fetchOtoSessionAndBumpSeq
     * increments.
     */
    public static String sessionTableSql = "CREATE TABLE e2ee_session(id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT ," +
            " device_id TEXT,channel_type TEXT,jid TEXT,vhost TEXT,root_key TEXT,sequence NUMBER,is_current NUMBER,timeStamp NUMBER);";
    /**
     * Column order is part of the contract: the session readers take values by position (0 for
     * session_id up to 8 for timeStamp), so inserting or reordering an entry shifts every
     * getString or getLong index that follows.
     */
    public String[] sessionColumns = new String[]{"session_id", "device_id", "channel_type", "jid", "vhost",
            "root_key", "sequence", "is_current", "timeStamp"};

    /**
     * Group session rows keyed in practice by group_jid plus occupant_jid; sender_key and sequence
     * are rewritten by the updateGroupSession family.
     */
    public static String groupSessionTableSql = "CREATE TABLE e2ee_group_session(id INTEGER PRIMARY KEY AUTOINCREMENT, group_jid TEXT," +
            "occupant_jid TEXT,session_id TEXT,sender_key TEXT,sequence NUMBER,sign_pub_key TEXT,sign_pri_key TEXT," +
            "is_current NUMBER,timeStamp NUMBER);";
    /**
     * The group readers read positions 0 to 4, 7 and 8 by index and skip 5 and 6 (the signing
     * keys), so the order must stay in step with those index reads.
     */
    public String[] groupSessionColumns = new String[]{"group_jid", "occupant_jid", "session_id", "sender_key",
            "sequence", "sign_pub_key", "sign_pri_key", "is_current", "timeStamp"};

    /**
     * Holds one row per precomputed one-to-one message key, indexed by sequence; getMsgCacheKey
     * finds a key by jid and sequence.
     */
    public static String msgCacheTableSql = "CREATE TABLE msg_cache(id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT," +
            "jid TEXT,vhost TEXT,session_id TEXT,sequence NUMBER,message_key TEXT,timeStamp NUMBER);";

    /**
     * The group counterpart of msg_cache, looked up by group, occupant and sequence in
     * fetchSenderKeyCache.
     */
    public static String groupSenderKeyCacheTableSql = "CREATE TABLE group_sender_key_cache(id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " group_jid TEXT,occupant_jid TEXT,session_id TEXT,sequence NUMBER,message_key TEXT,timeStamp NUMBER);";

    /**
     * Message records awaiting resend or decryption; type, sent_received, server_received and
     * decryption_status hold short text codes that the queries below compare literally.
     */
    public static String storeTableSql = "CREATE TABLE e2ee_store(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,session_id TEXT," +
            "sequence NUMBER,stanzaID TEXT,message_body TEXT,digest TEXT,chat_with TEXT,chat_with_vhost TEXT,author TEXT," +
            "author_vhost TEXT,decryption_status TEXT,server_received TEXT,server_recv_time TEXT,sent_received TEXT," +
            "public_key TEXT,message_time NUMBER,resend_msg_stz_id TEXT,flex1 TEXT,flex2 TEXT,flex3 TEXT,flex4 TEXT,flex5 TEXT," +
            "reset_message_count NUMBER);";
    /**
     * Used only to run existence and count queries against e2ee_store, so it leaves out columns
     * such as decryption_status and reset_message_count that no caller reads from those cursors.
     */
    public String[] storeColumns = new String[]{"type", "session_id", "sequence", "stanzaID", "message_body", "digest",
            "chat_with", "chat_with_vhost", "author",
            "author_vhost", "server_received", "server_recv_time", "sent_received", "public_key", "message_time", "resend_msg_stz_id"
    };

    /**
     * A SQLCipher open helper that creates the schema on first open and runs the migration chain
     * when the stored version is lower than the one passed to super.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {


        public DatabaseHelper(Context context) {

            // Raising this version number is what makes onUpgrade run on existing installs; the
            // database file name is fixed, so every instance opens the same file.
            super(context, "E2EEState.db", null, 11);
        }

        /**
         * A fresh install gets all five tables at the current schema straight from the constants,
         * including reset_message_count in e2ee_store, so none of the upgrade steps run for it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // create tables


            db.execSQL(msgCacheTableSql);
            db.execSQL(sessionTableSql);
            db.execSQL(groupSessionTableSql);

            db.execSQL(groupSenderKeyCacheTableSql);
            db.execSQL(storeTableSql);

        }

        /**
         * Runs only for existing databases whose stored version is lower than 11; the switch
         * starts at the old version and relies on fall-through to apply every later step.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Exceptions are swallowed here, so onUpgrade returns normally and the helper records
            // the new version whether or not every statement succeeded.
            try {
                AppLogger.log("E2EE:- DB : oldVersion: " + oldVersion + " new version: " + newVersion, null);

                // cases fall through so that each older schema runs every later migration step
                switch (oldVersion) {
                    // Version 4 databases have no group tables, so both are created before falling
                    // into the later steps.
                    case 4:
                        db.execSQL(groupSessionTableSql);
                        db.execSQL(groupSenderKeyCacheTableSql);

                    case 5:

                        // Dropping e2ee_store discards every stored message record; the table is
                        // then recreated from the current definition.
                        db.execSQL("DROP TABLE IF EXISTS e2ee_store");
                        db.execSQL(storeTableSql);

                    // For a version 7 start, this recreates e2ee_store at the current definition
                    // before falling through to the version 8 step.
                    case 7:
                        db.execSQL("DROP TABLE IF EXISTS e2ee_store");
                        db.execSQL(storeTableSql);
                    case 8:

                        // Upgrading from version 8 or lower discards all cached one-to-one message
                        // keys and then, two statements later, all one-to-one sessions.
                        db.execSQL("DROP TABLE IF EXISTS msg_cache");
                        db.execSQL(msgCacheTableSql);

                        db.execSQL("DROP TABLE IF EXISTS e2ee_session");

                        db.execSQL(sessionTableSql);
                    // Version 9 needs no schema change; the case exists so that a version 9 start
                    // still falls through to the version 10 step.
                    case 9:
                        AppLogger.log("E2EE:- Database ver 9", null);
                    case 10:
                        // Adds the retry counter used by fetchPendingDecryptionMessages and
                        // updateResendCount; for a version 10 start this ALTER is the only schema
                        // change.
                        db.execSQL("ALTER TABLE e2ee_store ADD  reset_message_count NUMBER");
                        break;
                }

            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }

        }
    }

    /**
     * The first store built creates the shared helper from its context; later constructions find
     * helper set and reuse it.
     */
    public E2eeStore(Context context) {
        synchronized (this) {
            this.context = context;
            if (helper == null) {
                helper = new DatabaseHelper(this.context);
            }
        }
    }

    /**
     * Opens the writable SQLCipher database once through the shared helper and caches it in the
     * static field. Returns this so a call can be chained, although every method below calls it as
     * a plain statement.
     */
    public E2eeStore ensureDatabase() {
        if (database == null) {
            database = helper.getWritableDatabase("");
        }
        return this;
    }

    public void releaseDatabase() {

    }

    /**
     * Returns every e2ee_store row matching all six filters, or null when none match or the query
     * fails. The arguments bind by position: sessionId to session_id, stanzaId to chat_with,
     * chat_with to author, chat_with_vhost to author_vhost, then type and sent_received.
     */
    public List<E2eeMessageRecord> fetchStoreMessages(String sessionId, String stanzaId, String chat_with, String chat_with_vhost, String type, String sent_received) {

        List<E2eeMessageRecord> listMetaData = new ArrayList<>();
        String[] columns = new String[]{"id", "type", "session_id", "sequence", "stanzaID", "message_body", "digest", "chat_with",
                "chat_with_vhost", "author",
                "author_vhost", "server_received", "server_recv_time", "sent_received", "public_key", "message_time",
                "resend_msg_stz_id"
        };
        // This call sits outside the try, so a failure to open the database reaches the caller
        // instead of becoming null.
        ensureDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("e2ee_store", columns,
                    "session_id=? and chat_with=? and author=? and author_vhost=? and type=? and sent_received=?",
                    new String[]{sessionId, stanzaId, chat_with, chat_with_vhost, type, sent_received},
                    null, null, null);

            // The loop runs exactly getCount times from the first row; for example, 3 matches give
            // 3 records, and the final moveToNext simply steps past the last row.
            int result_count = cursor.getCount();
            if (result_count > 0) {
                Boolean validityflag;

                if (cursor.moveToFirst()) {
                    for (int i = 0; i < result_count; i++) {
                        E2eeMessageRecord metaData = new E2eeMessageRecord();

                        metaData.setType(cursor.getString(cursor.getColumnIndex("type")));

                        metaData.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                        metaData.setAuthorVhost(cursor.getString(cursor.getColumnIndex("author_vhost")));

                        metaData.setChatWith(cursor.getString(cursor.getColumnIndex("chat_with")));
                        metaData.setChatWithVhost(cursor.getString(cursor.getColumnIndex("chat_with_vhost")));
                        metaData.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
                        metaData.setSequence(cursor.getLong(cursor.getColumnIndex("sequence")));
                        metaData.setStanzaId(cursor.getString(cursor.getColumnIndex("stanzaID")));
                        metaData.setMessageBody(cursor.getString(cursor.getColumnIndex("message_body")));
                        metaData.setDigest(cursor.getString(cursor.getColumnIndex("digest")));
                        metaData.setServerReceived(cursor.getString(cursor.getColumnIndex("server_received")));
                        metaData.setServerRecvTime(cursor.getLong(cursor.getColumnIndex("server_recv_time")));
                        metaData.setSentReceived(cursor.getString(cursor.getColumnIndex("sent_received")));
                        metaData.setPublicKey(cursor.getString(cursor.getColumnIndex("public_key")));
                        metaData.setMessageTime(cursor.getLong(cursor.getColumnIndex("message_time")));
                        metaData.setId(cursor.getLong(cursor.getColumnIndex("id")));
                        metaData.setResendMsgStzId(cursor.getString(cursor.getColumnIndex("resend_msg_stz_id")));

                        // Every record returned here is marked not valid, the same value
                        // fetchStoreMessageByStanza uses for a record it has filled.
                        validityflag = false;

                        metaData.setValid(validityflag);
                        cursor.moveToNext();

                        listMetaData.add(metaData);
                    }
                }
            }


        } catch (Exception e) {
            AppLogger.log("E2EE:- fetche2ee store:" + e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
        // An empty result is reported as null, not as an empty list, so callers must test for null
        // and not for size zero.
        if (listMetaData.isEmpty()) {
            return null;
        }


        return listMetaData;
    }

    /**
     * Looks up one session row matching jid, vhost, channel type, is_current and session_id, and
     * returns null when there is no match or on error. The char channel type is turned into a
     * one-character string, the same form insertOrReplaceSession stores.
     */
    public PublicKeyInfo fetchSessionByIsCurrent(String jid, String vhost, char channelType, int is_current, String session_id) {
        PublicKeyInfo getKey = new PublicKeyInfo();
        Cursor cursor = null;
        try {
            ensureDatabase();
            // is_current is passed as text ("0" or "1"); SQLite's numeric affinity on the NUMBER
            // column lets it compare equal to the stored integer.
            cursor = database.query("e2ee_session", sessionColumns,
                    "jid=? AND vhost=? AND channel_type=? AND is_current=? AND session_id=?",
                    new String[]{jid, vhost, String.valueOf(channelType), String.valueOf(is_current), session_id},
                    null, null, null);
            // Only the first matching row is read, and the indexes 0 to 8 follow sessionColumns.
            if (cursor != null && cursor.moveToFirst()) {
                getKey.setSessionId(cursor.getString(0));
                getKey.setDeviceId(cursor.getString(1));
                getKey.setChannelType(cursor.getString(2));
                getKey.setJid(cursor.getString(3));
                getKey.setVhost(cursor.getString(4));
                getKey.setRootKey(cursor.getString(5));
                getKey.setSequence(cursor.getLong(6));
                // is_current is read back as text, so a stored 1 comes back as "1".
                getKey.setIsCurrent(cursor.getString(7));
                getKey.setTimeStamp(cursor.getLong(8));

            } else {
                return null;
            }

        } catch (Exception ex) {
            AppLogger.log(ex.getMessage(), ex);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
        return getKey;

    }

    /**
     * Looks up the record for a stanza and direction, and never returns null: the valid flag on
     * the returned record reports the outcome. With one or two matching rows the fields are filled
     * and valid is false; with zero or three or more rows nothing is copied and valid is true.
     */
    public E2eeMessageRecord fetchStoreMessageByStanza(String stanza_id, String sent_received) {

        E2eeMessageRecord metaData = new E2eeMessageRecord();
        String[] columns = new String[]{"type", "author", "author_vhost", "session_id", "sequence", "stanzaID", "chat_with", "chat_with_vhost"};
        Boolean validityflag;
        try {
            ensureDatabase();
            Cursor cursor = database.query("e2ee_store", columns,
                    "stanzaID=? and sent_received=?",
                    new String[]{stanza_id, sent_received},
                    null, null, null);

            // getCount chooses the branch: 1 reads the only row, 2 chooses between the two rows,
            // and any other count leaves the record empty.
            int result_count = cursor.getCount();
            if (result_count == 1) {

                cursor.moveToFirst();

                metaData.setType(cursor.getString(cursor.getColumnIndex("type")));
                metaData.setChatWith(cursor.getString(cursor.getColumnIndex("chat_with")));
                metaData.setChatWithVhost(cursor.getString(cursor.getColumnIndex("chat_with_vhost")));
                metaData.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                metaData.setAuthorVhost(cursor.getString(cursor.getColumnIndex("author_vhost")));
                metaData.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
                metaData.setSequence(cursor.getLong(cursor.getColumnIndex("sequence")));
                metaData.setStanzaId(cursor.getString(cursor.getColumnIndex("stanzaID")));
                validityflag = false;
            } else if (result_count == 2) {
                validityflag = false;
                // With two rows, the first row is used unless its session_id is a single blank, in
                // which case the second row is used instead.
                cursor.moveToFirst();

                // skip the row whose session id is a single blank
                if (cursor.getString(cursor.getColumnIndex("session_id")).equals(" ")) {
                    // For example, rows (" ", seq 0) and ("s1", seq 4) yield session s1 and
                    // sequence 4, while ("s1", 4) and (" ", 0) also yield s1, because the first
                    // row is kept.
                    cursor.moveToNext();
                }
                metaData.setType(cursor.getString(cursor.getColumnIndex("type")));
                metaData.setChatWith(cursor.getString(cursor.getColumnIndex("chat_with")));
                metaData.setChatWithVhost(cursor.getString(cursor.getColumnIndex("chat_with_vhost")));
                metaData.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                metaData.setAuthorVhost(cursor.getString(cursor.getColumnIndex("author_vhost")));
                metaData.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
                metaData.setSequence(cursor.getLong(cursor.getColumnIndex("sequence")));
                metaData.setStanzaId(cursor.getString(cursor.getColumnIndex("stanzaID")));


            } else {
                // This is the only branch that sets valid to true, and it is also the only one
                // that copies no fields.
                validityflag = true;
            }

            metaData.setValid(validityflag);

        } catch (Exception e) {
            AppLogger.log("E2EE:- Error fetchE2EEStoreTwo_V5" + e.getMessage(), e);

        } finally {
            releaseDatabase();
        }
        // An exception inside the try is logged and the partly filled record is still returned
        // here.
        return metaData;

    }

    /**
     * Collects the rows that have server_received 'N', sent_received 'S' and type OR or GR, and
     * returns null when there are none or on error. Only some of the selected columns are copied:
     * digest, server_received, server_recv_time, sent_received and message_time stay unset on the
     * returned records.
     */
    public List<E2eeMessageRecord> fetchUnsentMessages() {

        List<E2eeMessageRecord> listMetaData;

        String[] columns = new String[]{"id", "type", "session_id", "sequence", "stanzaID", "message_body", "digest",
                "chat_with", "author", "server_received",  "server_recv_time", "sent_received",
                "public_key", "message_time", "resend_msg_stz_id", "author_vhost", "chat_with_vhost"};
        Cursor cursor = null;
        try {
            ensureDatabase();

            Boolean validityflag;
            cursor = database.query("e2ee_store", columns,
                    "server_received=? and sent_received=? and type in ('OR','GR')",
                    new String[]{"N", "S"},
                    null, null, null);
            listMetaData = new ArrayList<>();
            // A null cursor or a zero count both produce null, so the list built below is never
            // returned empty.
            if (cursor != null) {

                int result_count = cursor.getCount();
                if (result_count > 0) {

                    cursor.moveToFirst();
                    for (int i = 0; i < result_count; i++) {
                        E2eeMessageRecord metaData = new E2eeMessageRecord();
                        metaData.setId(cursor.getLong(cursor.getColumnIndex("id")));
                        metaData.setType(cursor.getString(cursor.getColumnIndex("type")));
                        metaData.setChatWith(cursor.getString(cursor.getColumnIndex("chat_with")));
                        metaData.setChatWithVhost(cursor.getString(cursor.getColumnIndex("chat_with_vhost")));
                        metaData.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                        metaData.setAuthorVhost(cursor.getString(cursor.getColumnIndex("author_vhost")));
                        metaData.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
                        metaData.setSequence(cursor.getLong(cursor.getColumnIndex("sequence")));
                        metaData.setStanzaId(cursor.getString(cursor.getColumnIndex("stanzaID")));
                        metaData.setMessageBody(cursor.getString(cursor.getColumnIndex("message_body")));
                        metaData.setPublicKey(cursor.getString(cursor.getColumnIndex("public_key")));
                        metaData.setResendMsgStzId(cursor.getString(cursor.getColumnIndex("resend_msg_stz_id")));
                        validityflag = false;
                        metaData.setValid(validityflag);

                        listMetaData.add(metaData);

                        // Moving happens after the add, so each of the result_count iterations
                        // reads a distinct row, starting from the first.
                        cursor.moveToNext();

                    }
                } else {
                    return null;
                }

            } else {
                return null;
            }

            if (listMetaData.isEmpty()) {
                return null;
            }
            AppLogger.log("Retrieve unsent success", null);
        } catch (Exception e) {
            AppLogger.log("E2EE resend pending error" + e.getMessage(), e);
            return null;

        } finally {
            if (cursor != null) cursor.close();
            releaseDatabase();
        }

        return listMetaData;
    }

    /**
     * Collects the DFG rows for one chat_with that have decryption_status equal to the text
     * 'false' and fewer than 2 resets, ordered by id, that is, in insertion order. The result is
     * null when there is no such row or on error.
     */
    public List<E2eeMessageRecord> fetchPendingDecryptionMessages(String msgNode) {
        msgNode.split("@");
        List<E2eeMessageRecord> listMetaData;
        Cursor cursor = null;
        ensureDatabase();
        try {
            String[] columns = new String[]{"id", "type", "session_id", "sequence", "stanzaID", "message_body", "digest", "chat_with",
                    "chat_with_vhost", "author",
                    "author_vhost", "server_received", "server_recv_time", "sent_received", "public_key", "message_time",
                    "reset_message_count"
            };

            // Rows with reset_message_count 0 or 1 qualify and rows with 2 or more drop out. A
            // NULL count, which saveStoredMessage leaves on rows it inserts, makes the comparison
            // unknown, so those rows are excluded as well.
            cursor = database.query("e2ee_store", columns,
                    "type=? and chat_with=? and decryption_status=? and reset_message_count <?",
                    new String[]{"DFG", msgNode, "false", "2"},
                    null, null, "id");

            // The count is logged before the branch, so a zero here also appears in the log even
            // though the method then returns null.
            int result_count = cursor.getCount();
            AppLogger.log("E2EE:- Checking decryption pending messages: " + result_count, null);
            if (result_count > 0) {
                listMetaData = new ArrayList<>();
                Boolean validityflag;

                if (cursor.moveToFirst()) {
                    for (int i = 0; i < result_count; i++) {
                        E2eeMessageRecord metaData = new E2eeMessageRecord();

                        metaData.setType(cursor.getString(cursor.getColumnIndex("type")));

                        metaData.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
                        metaData.setAuthorVhost(cursor.getString(cursor.getColumnIndex("author_vhost")));

                        metaData.setChatWith(cursor.getString(cursor.getColumnIndex("chat_with")));
                        metaData.setChatWithVhost(cursor.getString(cursor.getColumnIndex("chat_with_vhost")));
                        metaData.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
                        metaData.setSequence(cursor.getLong(cursor.getColumnIndex("sequence")));
                        metaData.setStanzaId(cursor.getString(cursor.getColumnIndex("stanzaID")));
                        metaData.setMessageBody(cursor.getString(cursor.getColumnIndex("message_body")));
                        metaData.setDigest(cursor.getString(cursor.getColumnIndex("digest")));
                        metaData.setServerReceived(cursor.getString(cursor.getColumnIndex("server_received")));
                        metaData.setServerRecvTime(cursor.getLong(cursor.getColumnIndex("server_recv_time")));
                        metaData.setSentReceived(cursor.getString(cursor.getColumnIndex("sent_received")));
                        metaData.setPublicKey(cursor.getString(cursor.getColumnIndex("public_key")));
                        metaData.setMessageTime(cursor.getLong(cursor.getColumnIndex("message_time")));
                        metaData.setId(cursor.getLong(cursor.getColumnIndex("id")));
                        // The retry counter is copied so a caller can pass an incremented value to
                        // updateResendCount; once it reaches 2, the query above stops returning
                        // the row.
                        metaData.setResetMessageCount(cursor.getLong(cursor.getColumnIndex("reset_message_count")));
                        validityflag = false;

                        metaData.setValid(validityflag);
                        cursor.moveToNext();
                        listMetaData.add(metaData);
                    }

                } else {
                    return null;
                }

            } else {
                return null;
            }

        } catch (Exception e) {
            AppLogger.log("E2EE:- fetchDecryptionPendig :" + e.getLocalizedMessage(), e);
            return null;

        } finally {
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
        if (listMetaData.isEmpty()) {
            return null;
        }

        return listMetaData;
    }

    /**
     * Replaces the group session for a group and occupant: it deletes every existing row for that
     * pair and then inserts one new row, inside a single transaction. The signing key columns are
     * not written, so the new row holds NULL in both.
     */
    public void insertGroupSession(E2eeGroupSession group) {
        Cursor cursor = null;
        try {
            ensureDatabase();
            database.beginTransaction();
            boolean existFlag = false;
            cursor = database.query("e2ee_group_session", groupSessionColumns,
                    "group_jid=? and occupant_jid=?",
                    new String[]{group.getGroupJid(), group.getOccupantJid()},
                    null, null, null);
            // moveToFirst succeeds only when at least one row exists, so existFlag becomes true
            // exactly when a row for the pair is already stored.
            if (cursor.moveToFirst()) {
                int result_count = cursor.getCount();

                if (result_count > 0) {
                    existFlag = true;
                }
            }
            if (existFlag) {
                // delete current

                database.delete("e2ee_group_session",
                        "group_jid=? AND occupant_jid=?",
                        new String[]{group.getGroupJid(), group.getOccupantJid()});
            }
            // insert new
            {
                ContentValues values = new ContentValues();
                values.put("group_jid", group.getGroupJid());
                values.put("occupant_jid", group.getOccupantJid());
                values.put("session_id", group.getSessionId());
                values.put("sender_key", group.getSenderKey());
                values.put("sequence", group.getSequence());
                values.put("is_current", group.getIsCurrent());
                values.put("timeStamp", group.getTimeStamp());
                database.insert("e2ee_group_session", null, values);
            }

            // If anything above throws, this mark is skipped and endTransaction in the finally
            // rolls back the delete together with the insert.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            AppLogger.log("E2EE:- insertGroupE2EESession error " + e.getMessage(), e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
            releaseDatabase();
        }

    }

    /**
     * Stores a one-to-one session under the instance lock. The existing rows for jid and channel
     * type are removed only when at least one of them has is_current 0; vhost plays no part in the
     * check or the delete.
     */
    public synchronized void insertOrReplaceSession(E2eeSession e2eeSession) {
        Cursor cursor = null;
        try {
            this.ensureDatabase();
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("session_id", e2eeSession.getSessionId());
            values.put("device_id", e2eeSession.getDeviceId());
            values.put("channel_type", String.valueOf(e2eeSession.getChannelType()));
            values.put("jid", e2eeSession.getJid());
            values.put("vhost", e2eeSession.getVhost());
            values.put("root_key", e2eeSession.getRootKey());
            values.put("sequence", e2eeSession.getSequence());
            values.put("is_current", e2eeSession.getIsCurrent());
            values.put("timeStamp", e2eeSession.getTimeStamp());
            // For example, if the pair has a single row with is_current 1, this query finds
            // nothing, the else branch inserts, and the table then holds two rows for that jid and
            // channel.
            cursor = this.database.query("e2ee_session", this.sessionColumns, "jid=? AND channel_type=? AND is_current=?", new String[]{e2eeSession.getJid(), String.valueOf(e2eeSession.getChannelType()), String.valueOf(0)}, null, null, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // When a non-current row exists, the delete removes every row for the pair,
                    // current rows included, before the new values are inserted.
                    database.delete("e2ee_session", "jid=? AND channel_type=?", new String[]{e2eeSession.getJid(), String.valueOf(e2eeSession.getChannelType())});
                    database.insert("e2ee_session", null, values);
                }
            } else {
                database.insert("e2ee_session", null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("E2EE:- Insert session error " + e.getMessage(), e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
    }

    /**
     * Stores a received one-to-one session by removing every row for the jid and channel type,
     * whatever its is_current value, and then inserting the new row in the same transaction.
     */
    public void insertIncomingSession(IncomingSession obj) {
        try {
            ensureDatabase();
            database.beginTransaction();
            String[] column = {"jid"};
            ContentValues values = new ContentValues();
            values.put("session_id", obj.getSessionId());
            values.put("device_id", obj.getDeviceId());
            values.put("channel_type", String.valueOf(obj.getChannelType()));
            values.put("jid", obj.getJid());
            values.put("vhost", obj.getVhost());
            values.put("root_key", obj.getRootKey());
            values.put("sequence", obj.getSequence());
            values.put("is_current", obj.getIsCurrent());
            values.put("timeStamp", obj.getTimeStamp());


            Cursor cursor = database.query("e2ee_session", column,
                    "jid=? AND channel_type=?",
                    new String[]{obj.getJid(), String.valueOf(obj.getChannelType())},
                    null, null, null);
            // Both branches end in the single insert below; the branch only decides whether old
            // rows are deleted first and which message is logged.
            if (cursor.getCount() > 0) {
                // delete current
                database.delete("e2ee_session",
                        "jid=? and channel_type=?",
                        new String[]{obj.getJid(), String.valueOf(obj.getChannelType())});
                AppLogger.log("E2EE:- R: DELETE recv sessions ", null);
                // insert new
                AppLogger.log("E2EE:- R: insert new", null);
            } else {
                // insert new
                AppLogger.log("E2EE:- R: Inserted new session", null);
            }
            database.insert("e2ee_session", null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("E2EE:- R: Insert session error " + e.getMessage(), e);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Appends a group session row without deleting earlier rows for the same group and occupant.
     * Readers such as fetchGroupSession then take whichever matching row SQLite returns first,
     * because their queries have no ORDER BY.
     */
    public void insertReceivingGroupSession(E2eeGroupSession group) {

        try {
            ensureDatabase();
            database.beginTransaction();


            ContentValues values = new ContentValues();
            values.put("group_jid", group.getGroupJid());
            values.put("occupant_jid", group.getOccupantJid());
            values.put("session_id", group.getSessionId());
            values.put("sender_key", group.getSenderKey());
            values.put("sequence", group.getSequence());
            values.put("is_current", group.getIsCurrent());
            values.put("timeStamp", group.getTimeStamp());
            long rowid = database.insert("e2ee_group_session", null, values);

            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- insert receiving session: " + rowid, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- insertGroupE2EESession error " + e.getMessage(), e);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }

    }

    /**
     * Caches a batch of one-to-one message keys, one row per sequence, beginning one past the
     * session's current sequence. All rows go in under one transaction, so an exception leaves
     * none of them stored.
     */
    public void insertMsgCache(PublicKeyInfo obj, KeyBatch msg_key_batch) {

        try {
            ensureDatabase();
            database.beginTransaction();

            HashMap<Long, String> cache = msg_key_batch.getMessageKeys();
            long count = msg_key_batch.getCount();
            ContentValues values = new ContentValues();
            // The range is sequence+1 through sequence+count. For example, sequence 5 and count 3
            // write rows 6, 7 and 8, while a count of 0 writes nothing.
            for (long i = obj.getSequence() + 1; i < count + obj.getSequence() + 1; i++) {
                long timeStamp = System.currentTimeMillis();
                values.put("device_id", obj.getDeviceId());
                values.put("jid", obj.getJid());
                values.put("vhost", obj.getVhost());
                values.put("session_id", obj.getSessionId());
                values.put("sequence", i);
                // The map is keyed by Long; the long i is boxed so the lookup matches, and a
                // sequence missing from the map is stored as a NULL message_key.
                values.put("message_key", cache.get(i));
                // values is reused across iterations; each put overwrites the previous row's
                // entry, so every insert carries only the current row's data.
                values.put("timeStamp", timeStamp);
                database.insert("msg_cache", null, values);
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            AppLogger.log("E2EE:- insertMsgCache error " + e.getMessage(), e);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        releaseDatabase();

    }

    /**
     * Caches a batch of group sender keys inside one transaction. Unlike insertMsgCache, the range
     * starts at the group's sequence itself.
     */
    public void insertGroupSenderKeys(E2eeGroupSession group, KeyBatch msg_key_batch) {
        try {
            ensureDatabase();
            database.beginTransaction();

            HashMap<Long, String> cache = msg_key_batch.getMessageKeys();
            long count = msg_key_batch.getCount();
            ContentValues values = new ContentValues();

            // For example, sequence 5 and count 3 write rows 5, 6 and 7; a count of 0 writes
            // nothing.
            for (long i = group.getSequence(); i < count + group.getSequence(); i++) {

                long timeStamp = System.currentTimeMillis();
                values.put("group_jid", group.getGroupJid());
                values.put("occupant_jid", group.getOccupantJid());
                values.put("session_id", group.getSessionId());
                values.put("sequence", i);
                values.put("message_key", cache.get(i));
                values.put("timeStamp", timeStamp);
                database.insert("group_sender_key_cache", null, values);
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("E2EE:-  error " + e.getMessage(), e);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }

    }

    /**
     * Sets reset_message_count and server_recv_time on every e2ee_store row with the given
     * session_id. Setting the count to 2 or more removes those rows from
     * fetchPendingDecryptionMessages.
     */
    public void updateResendCount(String session_id, long currentTimeInMilis, long restCount) {
        int count = 0;
        try {
            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("reset_message_count", restCount);
            // server_recv_time is a TEXT column, so the millisecond value is stored under text
            // affinity.
            values.put("server_recv_time", currentTimeInMilis);
            count = database.update("e2ee_store", values, "session_id=?", new String[]{session_id});

            database.setTransactionSuccessful();

            AppLogger.log("E2EE:- update E2EE resend count: " + count, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- update E2EE resend count exception :" + e.getMessage(), e);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Marks a pending one-to-one session as current by changing is_current from 0 to 1 for the
     * session_id and channel type; rows already at 1 are not touched, and the count of changed
     * rows is logged.
     */
    public void updateIsCurrentSession(String session_id, char channelType, String type) {

        try {
            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("is_current", 1);
            int count = database.update("e2ee_session", values, "session_id=? and channel_type=? and is_current=?",
                    new String[]{session_id, String.valueOf(channelType), String.valueOf(0)});

            database.setTransactionSuccessful();

            AppLogger.log("E2EE:- isCurrent update: " + count, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- error: updateIsCurrentForE2EESession_V5 " + e, null);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }


    }

    /**
     * Reads the current (is_current 1) session for jid, vhost and channel type and increments its
     * stored sequence, all in one transaction under the instance lock. It returns the sequence as
     * it was before the increment: a stored 7 returns 7 and leaves 8 for the next call.
     */
    public synchronized PublicKeyInfo fetchOtoSessionAndBumpSeq(String jid, String vhost, char channelType) {
        PublicKeyInfo getKey = new PublicKeyInfo();
        try {
            ensureDatabase();
            database.beginTransaction();
            Cursor cursor = database.query("e2ee_session", sessionColumns,
                    "jid=? AND vhost=? AND channel_type=? AND is_current=?",
                    new String[]{jid, vhost, String.valueOf(channelType), String.valueOf(1)},
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                getKey.setSessionId(cursor.getString(0));
                getKey.setDeviceId(cursor.getString(1));
                getKey.setChannelType(cursor.getString(2));
                getKey.setJid(cursor.getString(3));
                getKey.setVhost(cursor.getString(4));
                getKey.setRootKey(cursor.getString(5));
                getKey.setSequence(cursor.getLong(6));
                getKey.setIsCurrent(cursor.getString(7));
                getKey.setTimeStamp(cursor.getLong(8));
                cursor.close();
            } else {
                // Returning inside the try still runs the finally block, where the transaction
                // ends without the success mark; since nothing was written, nothing is lost.
                return null;
            }

            //new sequence to be updated into db
            ContentValues values = new ContentValues();
            values.put("sequence", getKey.getSequence() + 1);

            // The update matches on jid, vhost, session_id and channel type rather than on
            // is_current, so every row with that session id gets the new sequence.
            int changedRows = database.update("e2ee_session", values,
                    "jid=? AND vhost=? AND session_id=? AND channel_type=?"
                    , new String[]{jid, vhost, getKey.getSessionId(), String.valueOf(channelType)});

            AppLogger.log("E2EE:- Seq no. updated(OTO): " + changedRows, null);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLogger.log(ex.getMessage(), ex);
            return null;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return getKey;
    }

    /**
     * Finds a cached one-to-one message key by jid and sequence alone, so when several sessions
     * for the same jid hold that sequence, the first row returned wins. Returns null on no match
     * or on error.
     */
    public MessageKeyEntry getMsgCacheKey(long sequence, String jid) {
        MessageKeyEntry msgCache = new MessageKeyEntry();
        Cursor dbCursor = null;
        try {
            ensureDatabase();

            String[] columns = new String[]{"sequence", "message_key"};

            dbCursor = database.query("msg_cache", columns,
                    "jid=? and sequence=?",
                    new String[]{jid, String.valueOf(sequence)},
                    null, null, null);
            if (dbCursor != null && dbCursor.moveToFirst()) {
                msgCache.setSequence(dbCursor.getLong(0));
                msgCache.setMessageKey(dbCursor.getString(1));
            } else {

                return null;
            }
        } catch (Exception e) {
            AppLogger.log("E2EE:- fetchCache error " + e.getMessage(), e);
            return null;
        } finally {
            if (dbCursor != null) dbCursor.close();
            releaseDatabase();
        }
        return msgCache;
    }

    /**
     * Finds a cached group sender key by group, occupant and sequence, and returns null when there
     * is none.
     */
    public MessageKeyEntry fetchSenderKeyCache(String group_jid, String occupant_jid, long sequence) {

        ensureDatabase();
        Cursor dbCursor = null;
        MessageKeyEntry msgKey = new MessageKeyEntry();

        String[] columns = new String[]{"sequence", "message_key"};

        // The query sits outside the try, so a database error here reaches the caller rather than
        // being logged and turned into null.
        dbCursor = database.query("group_sender_key_cache", columns,
                "group_jid=? and occupant_jid=? and sequence=?",
                new String[]{group_jid, occupant_jid, String.valueOf(sequence)},
                null, null, null);
        try {
            if (dbCursor != null && dbCursor.moveToFirst()) {

                msgKey.setSequence(dbCursor.getLong(0));
                msgKey.setMessageKey(dbCursor.getString(1));
            } else {

                return null;
            }
        } catch (Exception e) {
            AppLogger.log("E2EE:-  error " + e.getMessage(), e);
            return null;
        } finally {
            releaseDatabase();
        }
        return msgKey;
    }

    /**
     * Reads the first group session row for a group and occupant inside a transaction and under
     * the instance lock. The signing key columns at positions 5 and 6 are not copied.
     */
    public synchronized E2eeGroupSession fetchGroupSessionSync(String group_jid, String occupant_jid) {

        E2eeGroupSession groupSession = new E2eeGroupSession();
        try {
            ensureDatabase();
            database.beginTransaction();
            Cursor cursor = database.query("e2ee_group_session", groupSessionColumns,
                    "group_jid=? AND occupant_jid=?",
                    new String[]{group_jid, occupant_jid},
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                groupSession.setGroupJid(cursor.getString(0));
                groupSession.setOccupantJid(cursor.getString(1));
                groupSession.setSessionId(cursor.getString(2));
                groupSession.setSenderKey(cursor.getString(3));
                groupSession.setSequence(cursor.getLong(4));
                // Position 7 is is_current and position 8 is timeStamp, as laid out in
                // groupSessionColumns.
                groupSession.setIsCurrent(cursor.getLong(7));
                groupSession.setTimeStamp(cursor.getLong(8));
                cursor.close();

            } else {
                return null;
            }
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            AppLogger.log("E2EE:- fetchGroupE2EESession error " + ex.getMessage(), ex);
            return null;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }

        return groupSession;
    }

    /**
     * Same mapping as fetchGroupSession, with the session_id added to the filter so that only the
     * row for that exact session is returned.
     */
    public E2eeGroupSession fetchGroupSessionWithSession(String group_jid, String occupant_jid, String session_id1) {

        E2eeGroupSession groupSession = new E2eeGroupSession();
        try {

            ensureDatabase();
            Cursor cursor = database.query("e2ee_group_session", groupSessionColumns,
                    "group_jid=? and occupant_jid=? and session_id=?",
                    new String[]{group_jid, occupant_jid, session_id1},
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                groupSession.setGroupJid(cursor.getString(0));
                groupSession.setOccupantJid(cursor.getString(1));
                groupSession.setSessionId(cursor.getString(2));
                groupSession.setSenderKey(cursor.getString(3));
                groupSession.setSequence(cursor.getLong(4));
                groupSession.setIsCurrent(cursor.getLong(7));
                groupSession.setTimeStamp(cursor.getLong(8));


            } else {
                return null;
            }

        } catch (Exception ex) {
            AppLogger.log("E2EE:- error fetchGroupE2EESession" + ex.getMessage(), ex);
            return null;
        } finally {
            releaseDatabase();
        }
        return groupSession;
    }

    /**
     * Filters by group only, so the record returned belongs to whichever occupant's row SQLite
     * yields first.
     */
    public E2eeGroupSession fetchGroupSessionByGroup(String group_jid) {

        E2eeGroupSession groupSession = new E2eeGroupSession();
        try {
            ensureDatabase();
            Cursor cursor = database.query("e2ee_group_session", groupSessionColumns,
                    "group_jid=?",
                    new String[]{group_jid},
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                groupSession.setGroupJid(cursor.getString(0));
                groupSession.setOccupantJid(cursor.getString(1));
                groupSession.setSessionId(cursor.getString(2));
                groupSession.setSenderKey(cursor.getString(3));
                groupSession.setSequence(cursor.getLong(4));
                groupSession.setIsCurrent(cursor.getLong(7));
                groupSession.setTimeStamp(cursor.getLong(8));

            } else {
                return null;
            }

        } catch (Exception ex) {
            AppLogger.log("E2EE:-  error " + ex.getMessage(), ex);
            return null;
        } finally {
            releaseDatabase();
        }
        return groupSession;
    }

    /**
     * Same query and mapping as fetchGroupSessionSync, but without the lock or a transaction; it
     * closes the cursor in the finally block.
     */
    public E2eeGroupSession fetchGroupSession(String group_jid, String occupant_jid) {

        E2eeGroupSession groupSession = new E2eeGroupSession();
        Cursor cursor = null;
        try {
            ensureDatabase();
            cursor = database.query("e2ee_group_session", groupSessionColumns,
                    "group_jid=? AND occupant_jid=?",
                    new String[]{group_jid, occupant_jid},
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                groupSession.setGroupJid(cursor.getString(0));
                groupSession.setOccupantJid(cursor.getString(1));
                groupSession.setSessionId(cursor.getString(2));
                groupSession.setSenderKey(cursor.getString(3));
                groupSession.setSequence(cursor.getLong(4));
                groupSession.setIsCurrent(cursor.getLong(7));
                groupSession.setTimeStamp(cursor.getLong(8));

            } else {
                return null;
            }

        } catch (Exception ex) {
            AppLogger.log("E2EE:- fetchGroupE2EESession error " + ex.getMessage(), ex);
            return null;
        } finally {
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
        return groupSession;
    }

    /**
     * Returns true when at least one received ('R') store row has this stanzaID and chat_with,
     * whatever its type, and false when there is none, the cursor is null or the query fails.
     */
    public Boolean hasGroupMessage(String stanzaId, String chatWith) {

        Cursor cursor = null;
        try {
            boolean result = false;
            ensureDatabase();
            String[] columns = new String[]{"id", "type", "sequence", "stanzaID", "chat_with", "author", "sent_received"};
            cursor = database.query("e2ee_store", columns,
                    "stanzaID=? and chat_with=? and sent_received=?",
                    new String[]{stanzaId, chatWith, "R"},
                    null, null, null);
            if (cursor != null) {


                int result_count = cursor.getCount();

                if (result_count > 0) {
                    result = true;
                }

                return result;

            } else {
                return false;
            }

        } catch (Exception e) {
            AppLogger.log("E2EE fetch group message data:" + e.getMessage(), e);
            return false;

        } finally {
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
    }

    /**
     * Returns the first sent ('S') GM store row for a stanza, or null when there is none. Fields
     * are read by position from the local columns array, so that array and the index reads below
     * must stay in step.
     */
    public E2eeMessageRecord fetchSentGroupMessage(String stanza_id) {

        E2eeMessageRecord metaData = new E2eeMessageRecord();
        String[] columns = new String[]{"type", "session_id", "sequence", "stanzaID", "message_body",
                "chat_with", "author"
        };
        try {
            ensureDatabase();
            database.beginTransaction();
            Cursor cursor = database.query("e2ee_store", columns,
                    "stanzaID=? and type=? and sent_received=?",
                    new String[]{stanza_id, "GM", "S"},
                    null, null, null);

            int result_count = cursor.getCount();
            if (result_count > 0 && cursor.moveToFirst()) {


                metaData.setType(cursor.getString(0));
                metaData.setSessionId(cursor.getString(1));
                metaData.setSequence(cursor.getLong(2));
                metaData.setStanzaId(cursor.getString(3));
                metaData.setMessageBody(cursor.getString(4));
                metaData.setChatWith(cursor.getString(5));
                metaData.setAuthor(cursor.getString(6));


                // The success mark is set only in the found branch; on the null path the read-only
                // transaction ends unmarked, which discards nothing.
                database.setTransactionSuccessful();
            } else {
                return null;
            }

        } catch (Exception e) {
            AppLogger.log("E2EE:- error checkGroupMessages: " + e.getMessage(), e);
            return null;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }

        return metaData;
    }

    /**
     * Works in two steps. It first checks that a group session exists whose session_id appears on
     * a GFM store row for this stanza, in either direction, and returns null if none does. It then
     * copies the sent ('S') GFM row for the stanza.
     */
    public E2eeMessageRecord fetchSessionCreatedMessage(String stanza_id) {

        E2eeMessageRecord metaData = new E2eeMessageRecord();
        String[] columns = new String[]{"type", "session_id", "sequence", "stanzaID", "message_body",
                "chat_with", "author"
        };
        try {
            ensureDatabase();
            database.beginTransaction();
            Cursor cursor1 = database.rawQuery(
                    "SELECT * FROM e2ee_group_session where session_id in (" +
                            " SELECT session_id FROM e2ee_store WHERE stanzaID = ? " +
                            " and type= ? )",
                    new String[]{stanza_id, "GFM"}


            );
            // When the session check passes but there is no sent GFM row, the method still returns
            // a non-null record with no fields set.
            if (cursor1 != null && cursor1.moveToFirst()) {
                Cursor cursor = database.query("e2ee_store", columns,
                        "stanzaID=? and type=? and sent_received=?",
                        new String[]{stanza_id, "GFM", "S"},
                        null, null, null);

                int result_count = cursor.getCount();
                if (result_count > 0) {


                    if (cursor.moveToFirst()) {


                        metaData.setType(cursor.getString(0));
                        metaData.setSessionId(cursor.getString(1));
                        metaData.setSequence(cursor.getLong(2));
                        metaData.setStanzaId(cursor.getString(3));
                        metaData.setMessageBody(cursor.getString(4));
                        metaData.setChatWith(cursor.getString(5));
                        metaData.setAuthor(cursor.getString(6));


                    }
                }
            } else {
                return null;
            }


            database.setTransactionSuccessful();


        } catch (Exception e) {
            AppLogger.log("E2EE:- error checkIfSessionCreated" + e.getMessage(), e);
            return null;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return metaData;
    }

    /**
     * Upserts a store record: it looks for an existing row with the same chat_with, stanzaID and
     * type, updates if one is found and inserts otherwise. reset_message_count is not written, so
     * a newly inserted row keeps NULL there and an updated row keeps its old count.
     */
    public void saveStoredMessage(E2eeMessageRecord Item) {
        ensureDatabase();
        Cursor cursor = null;
        try {

            database.beginTransaction();
            ContentValues values = new ContentValues();
            boolean cursorTestflag = false;
            values.put("type", Item.getType());
            values.put("author", Item.getAuthor());
            values.put("author_vhost", Item.getAuthorVhost());

            values.put("chat_with", Item.getChatWith());
            values.put("chat_with_vhost", Item.getChatWithVhost());
            values.put("session_id", Item.getSessionId());
            values.put("sequence", Item.getSequence());
            values.put("stanzaID", Item.getStanzaId());
            values.put("message_body", Item.getMessageBody());
            values.put("digest", Item.getDigest());
            values.put("public_key", Item.getPublicKey());
            values.put("server_received", Item.getServerReceived());
            values.put("server_recv_time", Item.getServerRecvTime());
            values.put("sent_received", Item.getSentReceived());
            values.put("message_time", Item.getMessageTime());
            values.put("decryption_status", Item.getDecryptionStatus());
            values.put("resend_msg_stz_id", Item.getResendMsgStzId());


            // The existence check filters on type, but the update below filters only on chat_with
            // and stanzaID.
            cursor = database.query("e2ee_store", storeColumns,
                    "chat_with=? AND stanzaID=? AND type=?",
                    new String[]{Item.getChatWith(), Item.getStanzaId(), Item.getType()},
                    null, null, null);
            int result_count = cursor.getCount();
            if (result_count > 0) {

                cursorTestflag = true;
            }

            if (cursorTestflag) {
                if (cursor.moveToFirst()) {
                    // For example, rows typed OR and GR that share a chat_with and stanza both get
                    // this record's values, including its type, when either type is saved.
                    database.update("e2ee_store", values, "chat_with=? and stanzaID=?", new String[]{Item.getChatWith(), Item.getStanzaId()});
                    AppLogger.log("E2EE:- Update e2ee store: " + Item.getStanzaId(), null);
                }
            } else {
                database.insert("e2ee_store", null, values);
                AppLogger.log("E2EE:- Insert e2ee store : " + Item.getStanzaId(), null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("E2EE:- E2EE store:" + e.getMessage(), e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
    }

    /**
     * Same upsert as saveStoredMessage, except that reset_message_count is also written, so an
     * update replaces the retry counter with the record's value.
     */
    public void saveReceivedMessage(E2eeMessageRecord Item) {
        ensureDatabase();
        Cursor cursor = null;
        try {

            database.beginTransaction();
            ContentValues values = new ContentValues();
            boolean cursorTestflag = false;
            values.put("type", Item.getType());
            values.put("author", Item.getAuthor());
            values.put("author_vhost", Item.getAuthorVhost());

            values.put("chat_with", Item.getChatWith());
            values.put("chat_with_vhost", Item.getChatWithVhost());
            values.put("session_id", Item.getSessionId());
            values.put("sequence", Item.getSequence());
            values.put("stanzaID", Item.getStanzaId());
            values.put("message_body", Item.getMessageBody());
            values.put("digest", Item.getDigest());
            values.put("public_key", Item.getPublicKey());
            values.put("server_received", Item.getServerReceived());
            values.put("server_recv_time", Item.getServerRecvTime());
            values.put("sent_received", Item.getSentReceived());
            values.put("message_time", Item.getMessageTime());
            values.put("decryption_status", Item.getDecryptionStatus());
            values.put("resend_msg_stz_id", Item.getResendMsgStzId());
            values.put("reset_message_count", Item.getResetMessageCount());

            cursor = database.query("e2ee_store", storeColumns,
                    "chat_with=? AND stanzaID=? AND type=?",
                    new String[]{Item.getChatWith(), Item.getStanzaId(), Item.getType()},
                    null, null, null);
            int result_count = cursor.getCount();
            if (result_count > 0) {

                cursorTestflag = true;
            }

            if (cursorTestflag) {
                if (cursor.moveToFirst()) {
                    // As in saveStoredMessage, the update covers every row with this chat_with and
                    // stanzaID, whatever type those rows had.
                    database.update("e2ee_store", values, "chat_with=? and stanzaID=?", new String[]{Item.getChatWith(), Item.getStanzaId()});
                    AppLogger.log("E2EE:- R: Update e2ee store: " + Item.getStanzaId(), null);
                }
            } else {

                long rowid = database.insert("e2ee_store", null, values);
                AppLogger.log("E2EE:- R: Insert e2ee store : " + Item.getStanzaId() + " chnages: " + rowid, null);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("E2EE:- R: E2EE store:" + e.getMessage(), e);
        } finally {
            database.endTransaction();
            if (cursor != null) cursor.close();
            releaseDatabase();
        }
    }

    /**
     * Writes a new sender key, sequence and timestamp to every group session row with the given
     * session_id, whatever its group or occupant. Returns the number of rows changed, or 0 on
     * error; runs under the instance lock.
     */
    public synchronized int updateGroupSession(String session_id, EncryptedPayload Item) {

        int i = 0;
        try {
            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("sender_key", Item.getKey());
            values.put("sequence", Item.getSequence());
            values.put("timeStamp", Item.getTimestamp());

            i = database.update("e2ee_group_session", values, "session_id=?", new String[]{session_id});
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLogger.log("E2EE:- error updateGroupE2EESession" + ex.getMessage(), ex);
            return 0;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return i;

    }

    /**
     * Same update as updateGroupSession, with the values taken from the holder's secret, sequence
     * and creation time, but without the instance lock.
     */
    public int updateGroupSessionKeys(String session_id, OtpSecretHolder Item) {

        int i;
        try {
            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("sender_key", Item.getOtpSecret());
            values.put("sequence", Item.getSequence());
            values.put("timeStamp", Item.getCreatedAt());

            i = database.update("e2ee_group_session", values, "session_id=?", new String[]{session_id});
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLogger.log("E2EE:-  error " + ex.getMessage(), ex);
            return 0;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return i;

    }

    /**
     * Replaces root_key and timeStamp on every one-to-one session row with the given session_id;
     * the sequence stored in the row is left unchanged.
     */
    public int updateSessionKeys(String session_id, EncryptedPayload Item) {

        int i;
        try {
            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("root_key", Item.getKey());
            values.put("timeStamp", Item.getTimestamp());

            i = database.update("e2ee_session", values, "session_id=?", new String[]{session_id});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- updateE2EESession (S) updated " + i, null);
        } catch (Exception ex) {
            AppLogger.log("E2EE:- updateE2EESession E error " + ex.getMessage(), ex);
            return 0;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return i;

    }

    /**
     * Replaces root_key, sequence and timeStamp on the session row that matches both jid and
     * session_id; the number of rows changed is logged.
     */
    public int updateSessionRootKey(String jid, String session_id, OtpSecretHolder Item) {

        int i;
        try {
            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("root_key", Item.getOtpSecret());
            values.put("sequence", Item.getSequence());
            values.put("timeStamp", Item.getCreatedAt());

            i = database.update("e2ee_session", values, "jid=? and session_id=?", new String[]{jid, session_id});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- updateE2EESession (R) updated " + i, null);
        } catch (Exception ex) {
            AppLogger.log("E2EE:- updateE2EESession D error " + ex.getMessage(), ex);
            return 0;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return 0;

    }

    /**
     * Deletes every store row whose stanzaID equals the second argument, across all chats, types
     * and directions, and returns the count removed, or 0 on error.
     */
    public int deleteStoreByStanza(String server_received, String chat_with) {

        int count = 0;
        try {
            ensureDatabase();
            database.beginTransaction();
            count = database.delete("e2ee_store", "stanzaID=?", new String[]{chat_with});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- R: DELETE store " + chat_with, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- Server recvd: " + e.getMessage(), e);
            return 0;
        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return count;
    }

    /**
     * Sets is_current to 1 on every group session row with the given session_id; other sessions of
     * the same group keep the is_current value they already had.
     */
    public void updateIsCurrentForE2EESession_V5(String session_id) {
        try {

            ensureDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("is_current", 1);
            int count = database.update("e2ee_group_session", values, "session_id=?", new String[]{session_id});

            database.setTransactionSuccessful();

            AppLogger.log("E2EE:- isCurrent update: " + count, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- error: updateIsCurrentForE2EESession_V5 " + e, null);
        } finally {
            database.endTransaction();
            releaseDatabase();
        }

    }

    /**
     * Counts store rows matching session, chat_with, author, type and direction, returning 0 on no
     * match or on error. As in fetchStoreMessages, the arguments bind by position: stanzaId to
     * chat_with and chat_with to author.
     */
    public int countGroupMessages(String sessionId, String stanzaId, String chat_with, String type, String sent_received) {

        int result_count = 0;
        ensureDatabase();
        try {
            database.beginTransaction();

            Cursor cursor = database.query("e2ee_store", storeColumns,
                    "session_id=? and chat_with=? and author=? and type=? and sent_received=?",
                    new String[]{sessionId, stanzaId, chat_with, type, sent_received},
                    null, null, null);

            // getCount is read only after moveToFirst succeeds, so an empty cursor leaves the
            // result at 0.
            if (cursor.moveToFirst()) {
                result_count = cursor.getCount();
            }


            database.setTransactionSuccessful();

        } catch (Exception e) {
            AppLogger.log("E2EE:- Group Recovery:" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
        return result_count;

    }

    /**
     * Removes every one-to-one session row for jid and channel type, whatever its vhost or
     * is_current value.
     */
    public void deleteSession(String jid, char channelType) {

        ensureDatabase();
        try {
            database.beginTransaction();
            AppLogger.log("E2EE:- DELETE CALLED: " + jid + "c type: " + channelType, null);
            database.delete("e2ee_session", "jid=? AND channel_type=?", new String[]{jid, String.valueOf(channelType)});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("Exception in delete_V5" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Deletes every store record for a session, of any type or direction, and logs how many rows
     * were removed.
     */
    public void clearUnrecoverable(String session_id) {

        try {
            ensureDatabase();
            database.beginTransaction();

            int count = database.delete("e2ee_store", "session_id=?", new String[]{session_id});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- clearUnrecoverable : " + count, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- Dec :" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Deletes every store record for a chat_with, whatever its type or direction.
     */
    public void clearStoreByChatWith(String chath_with) {

        ensureDatabase();
        try {
            database.beginTransaction();

            int count = database.delete("e2ee_store", "chat_with=?", new String[]{chath_with});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- DFG's from E2EE store cleared after exit: " + count, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- Delete old msgs :" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Deletes store rows by primary key inside one transaction; an empty list commits without
     * deleting anything.
     */
    public void deleteStoreMessagesById(List idList) {

        long rowID;
        try {
            ensureDatabase();
            database.beginTransaction();
            for (int i = 0; i < idList.size(); i++) {
                // Each element must be a Long. An Integer, for example, throws ClassCastException,
                // which is caught, so the mark is skipped and every delete already made in this
                // call is rolled back.
                rowID = (Long) idList.get(i);

                database.delete("e2ee_store", "id=?", new String[]{String.valueOf(rowID)});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.log("E2EE:- Dec :" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Removes the group session rows of every occupant in the group.
     */
    public void clearGroupSessions(String group_jid) {

        ensureDatabase();
        try {
            database.beginTransaction();
            database.delete("e2ee_group_session", "group_jid=?", new String[]{group_jid});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- Group old sessions cleared:", null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- Delete old msgs :" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Removes only the rows for the given occupant in the group, and logs how many were removed.
     */
    public void deleteGroupSelfSessions(String group_jid, String dbHelperForUserJid) {

        ensureDatabase();
        try {
            database.beginTransaction();
            int count = database.delete("e2ee_group_session", "group_jid=? and occupant_jid=?",
                    new String[]{group_jid, dbHelperForUserJid});
            database.setTransactionSuccessful();
            AppLogger.log("E2EE:- Group self sessions cleared: " + count, null);
        } catch (Exception e) {
            AppLogger.log("E2EE:- Delete old msgs :" + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();
        }
    }

    /**
     * Removes the group session rows for the signed-in user's own jid, which
     * UserSession.getUserJid supplies. An exception skips the success mark, so endTransaction
     * rolls the delete back, and nothing is logged.
     */
    public void deleteGroupSessionOfSelf(String msgNode) {

        ensureDatabase();
        try {
            database.beginTransaction();
            int count = database.delete("e2ee_group_session", "group_jid=? and occupant_jid=?",
                    new String[]{msgNode, UserSession.getUserJid()});
            AppLogger.log("E2EE:- Grp Session Del-ID: " + count, null);
            database.setTransactionSuccessful();

        } catch (Exception e) {

        } finally {
            database.endTransaction();
            releaseDatabase();

        }
    }

    /**
     * Deletes the rows for the given group and occupant; an exception skips the success mark, so
     * the delete is rolled back.
     */
    public void deleteGroupSession(String msgNode, String altGroup) {

        try {
            ensureDatabase();
            database.beginTransaction();
            AppLogger.log("E2EE:- Grp Session Del", null);
            database.delete("e2ee_group_session", "group_jid=? AND occupant_jid=?", new String[]{msgNode, altGroup});
            database.setTransactionSuccessful();

        } catch (Exception e) {
            AppLogger.log("E2EE:-  error " + e.getMessage(), e);

        } finally {
            database.endTransaction();
            releaseDatabase();

        }
    }

}
