/*
 * Keeps system chat messages in a single SQLCipher-encrypted table and reads them back as
 * ChatClass objects. The first MessageStore creates a static DatabaseHelper and a static
 * connection, and every later instance shares them. Each public method calls ensureDatabase first,
 * so the connection opens on demand, and calls release in finally. Opening goes through the
 * helper's overrides: on failure they try to move an unencrypted file to the session-derived
 * passphrase, and if even that cannot read the file, they clear the user's session and post a
 * logout notification. Rows of type A are listed and counted as read or unread. Rows of type C are
 * queued with executed_yn N until markExecuted flags them by stanza id.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class MessageStore {

    /**
     * Shared by all instances and set only once, by the first constructor to run, so the helper
     * keeps that constructor's context.
     */
    public static MessageStore.DatabaseHelper databaseHelper;
    /**
     * Projection used by both list queries; every column a reader fetches by name must appear
     * here. executed_yn and the time columns are not in it.
     */
    public String[] columns =
            {"isDeleted",
                    "isEncrypted",
                    "isGroup",
                    "stanza_id",
                    "sent_ackYN",
                    "meReadYN",
                    "id",
                    "message",
                    "type",
                    "sent_yn",
                    "chat_with",
                    "author",
                    "timeStamp",
                    "messageType"                    ,};
    /**
     * Static connection, opened once by ensureDatabase and not closed by any method here, since
     * release does nothing.
     */
    public static SQLiteDatabase database;
    public final Context context;


    /**
     * Opens the database file with a passphrase and builds its schema; its open overrides add a
     * migration from an unencrypted file.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes onUpgrade drop and recreate the table, losing every stored
         * row.
         */
        private final static int dbVersion = 35;
        /**
         * Evaluated once, when this class is loaded, as the first 15 characters of the session
         * key. A session key of at least 15 characters must exist by then, or class initialization
         * fails.
         */
        public static final String passphrase = UserSession.getSessionKey().substring(0, 15);
        public Context context;

        public DatabaseHelper(Context context) {
            // The file name must match the one passed to reencryptDatabase in the open overrides.
            super(context, "_db9i3NESystem.db", null, dbVersion);
            this.context = context;
        }

        // Exports the database opened with oldPassphrase into a copy keyed with newPassphrase and replaces the original.
        public static void reencryptDatabase(Context context, String databaseName, String oldPassphrase, String newPassphrase) throws IOException {
            newPassphrase.isEmpty();

            File originalFile = context.getDatabasePath(databaseName);
            // Nothing happens when the file does not exist yet, so a first install goes straight
            // to onCreate with the passphrase.
            if (originalFile.exists()) {
                // The newly keyed copy is built in a temporary file in the cache directory and
                // replaces the original only at the end.
                File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
                SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), oldPassphrase, null, SQLiteDatabase.OPEN_READWRITE);
                // Single quotes in the path and key are doubled so they stay inside the SQL string
                // literals.
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath().replace("'", "''"), newPassphrase.replace("'", "''")));
                // sqlcipher_export copies the schema and data of the open database into the
                // attached, newly keyed file.
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                db.rawExecSQL("DETACH DATABASE encrypted;");
                // The schema version is read before closing and written into the copy below, so
                // the helper does not treat the copy as a fresh or older database and rerun
                // onCreate or onUpgrade.
                int version = db.getVersion();
                db.close();
                db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), newPassphrase, null, SQLiteDatabase.OPEN_READWRITE);
                db.setVersion(version);
                db.close();
                // Swaps the copy in under the original name, so the retried open finds it.
                originalFile.delete();
                newFile.renameTo(originalFile);
            }
        }

        /**
         * Tries a normal open. On any failure it migrates the file from the empty key to the
         * helper passphrase and retries once. An IOException from the migration is ignored, other
         * migration errors propagate, and a failed retry reaches the caller.
         */
        @Override
        public synchronized SQLiteDatabase getReadableDatabase(String secret) {
            SQLiteDatabase db;
            try {
                db = super.getReadableDatabase(secret);
            } catch (Exception exception) {
                try {
                    // The retry below succeeds only if secret equals DatabaseHelper.passphrase, as
                    // it does when ensureDatabase calls this.
                    reencryptDatabase(this.context, "_db9i3NESystem.db", "", DatabaseHelper.passphrase);
                } catch (IOException e) {

                }
                db = super.getReadableDatabase(secret);
            }
            return db;
        }

        /**
         * Same recovery as getReadableDatabase, plus a session wipe when the migration itself
         * cannot open the file.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase(String secret) {
            SQLiteDatabase db;
            try {
                db = super.getWritableDatabase(secret);
            } catch (Exception exception) {
                // Opening failed: migrate an unencrypted database to the passphrase, then retry.
                try {
                    reencryptDatabase(this.context, "_db9i3NESystem.db", "", DatabaseHelper.passphrase);
                } catch (IOException e) {
                    AppLogger.error(e.getMessage(), e);
                } catch (SQLiteException e) {
                    AppLogger.error(e.getMessage(), e);
                    if (e.getMessage().startsWith("file is not a database")) {
                        // The database cannot be read: wipe the session and ask the user to log in again.
                        PreferenceStore2.clearAll();
                        PreferenceStore.clearAll();
                        GIMApplication.getInstance().getSharedPreferences("PREF_GIM", Context.MODE_PRIVATE).edit().clear().commit();
                        UserSession.logout();
                        // Any exception while building or posting the logout notification is
                        // swallowed, so the retry below still runs.
                        try {

                            Intent intent = new Intent(GIMApplication.getInstance(), SplashscreenActivity.class);
                            NotificationHelper.clearUnreadNotifications(GIMApplication.getInstance());
                            NotificationHelper.showMessageNotification(GIMApplication.getInstance(),
                                    "Sandes",
                                    "You have been logged out of Sandes. Please login again.",
                                    "You will not get any messages.",
                                    "You have been logged out of Sandes. Please login again.",
                                    1092,
                                    intent, true);
                        } catch (Exception ex) {

                        }


                    }
                }
                // This retry runs whatever happened above; if the file still cannot be opened, it
                // throws to the caller.
                db = super.getWritableDatabase(secret);
            }
            return db;
        }

        /**
         * Creates the single message table. Flag columns hold text values and default to 'N', and
         * the methods in this class never write the *Time columns.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // stanza_id is NOT NULL and UNIQUE, so insertOrThrow throws when a message's stanza id
            // is null or already stored.
            String script9gsystem = "CREATE TABLE " + "Gim3e55a9esSystem" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_with TEXT," +
                    "message" + " TEXT," +
                    "type" + " TEXT ," +
                    "isGroup" + "  TEXT DEFAULT 'N'," +
                    "executed_yn  TEXT DEFAULT 'N'," +
                    "executed_ynTime NUMBER," +
                    "messagePriority TEXT DEFAULT 'N'," +
                    "messageType TEXT DEFAULT 'N'," +
                    "sent_ackYNTime NUMBER," +
                    "meReadYNTime NUMBER," +
                    "sent_yn" + " TEXT," +
                    "isDeleted TEXT DEFAULT 'N'," +
                    "isDeletedTime NUMBER," +
                    "meReadYN TEXT DEFAULT 'N'," +
                    "isEncrypted TEXT DEFAULT 'N'," +
                    "sent_ackYN TEXT DEFAULT 'N'," +
                    "author" + " TEXT ," +
                    "stanza_id" + " TEXT  not null unique , " +
                    "timeStamp" + " NUMBER " +
                    " );";

            sqLiteDatabase.execSQL(script9gsystem);
        }

        /**
         * Ignores both version numbers: any upgrade drops the table and recreates it empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "Gim3e55a9esSystem");
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Only the first construction builds the helper and opens the connection; later instances keep
     * their own context and reuse the static state.
     */
    public MessageStore(Context context) {
        synchronized (this) {
            this.context = context;
            if (databaseHelper == null) {
                databaseHelper = new MessageStore.DatabaseHelper(context);
                ensureDatabase();


            }
        }
    }

    /**
     * Stores the message with the author jid in both chat_with and author, not a group, unread,
     * and with sent_ackYN 'E'; messageType and executed_yn keep their defaults. Returns the stanza
     * id, or null when the insert throws, for example on a duplicate stanza id.
     */
    public String saveMessage(ChatClass chatMessage) {
        try {
            ensureDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("message", chatMessage.getMessage());

            contentValues.put("type", chatMessage.getMessageType());
            contentValues.put("sent_yn", chatMessage.isSent() ? "Y" : "N");
            contentValues.put("isGroup", "N");
            contentValues.put("sent_ackYN", "E");
            contentValues.put("meReadYN", "N");
            contentValues.put("timeStamp", chatMessage.getInsert_time());
            contentValues.put("chat_with", chatMessage.getAuthorJid());
            contentValues.put("author", chatMessage.getAuthorJid());
            contentValues.put("stanza_id", chatMessage.getStanzaId());

            database.insertOrThrow("Gim3e55a9esSystem", null, contentValues);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
            return null;
        } finally {
            release();
        }

        return chatMessage.getStanzaId();
    }

    /**
     * Flags every unread row as read in one update, whatever its type.
     */
    public void markAllRead() {
        try {
            ensureDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("meReadYN", "Y");
            String[] selectionArgs = {"N"};
            database.update("Gim3e55a9esSystem", contentValues, "meReadYN" + "=?", selectionArgs);

        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);

        } finally {
            release();
        }

    }



    /**
     * Like saveMessage, but it also stores the subject in messageType and sets executed_yn 'N',
     * which puts the row in getPendingMessages when its type is C. Unlike saveMessage, it returns
     * the stanza id even when the insert fails.
     */
    public String insertPendingMessage(ChatClass chatMessage) {
        try {
            ensureDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("message", chatMessage.getMessage());

            contentValues.put("type", chatMessage.getMessageType());
            contentValues.put("messageType", chatMessage.getSubject());
            contentValues.put("sent_yn", chatMessage.isSent() ? "Y" : "N");
            contentValues.put("isGroup", "N");
            contentValues.put("sent_ackYN", "E");
            contentValues.put("meReadYN", "N");
            contentValues.put("executed_yn", "N");
            contentValues.put("timeStamp", chatMessage.getInsert_time());
            contentValues.put("chat_with", chatMessage.getAuthorJid());
            contentValues.put("author", chatMessage.getAuthorJid());
            contentValues.put("stanza_id", chatMessage.getStanzaId());

            database.insertOrThrow("Gim3e55a9esSystem", null, contentValues);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);

        } finally {
            release();
        }

        return chatMessage.getStanzaId();
    }

    /**
     * Lists type A rows newest first. A count of 0 means no limit; otherwise the limit clause "0,"
     * + count asks for offset 0 and count rows, so a count of 20 gives the 20 highest ids. Returns
     * null, not an empty list, when nothing matches or the query fails.
     */
    public List<ChatClass> getMessages(int count) {

        Cursor cursor = null;
        try {
            ensureDatabase();

            if (count == 0) {
                cursor = database.query("Gim3e55a9esSystem", columns, "type" + "=?", new String[]{"A"}, null, null, "id DESC ");
            } else {
                cursor = database.query("Gim3e55a9esSystem", columns, "type" + "=?", new String[]{"A"}, null, null, "id DESC ", "0," + count);
            }


            List<ChatClass> chatMessages = new ArrayList<>();
            if (!cursor.moveToFirst())
                return null;

            // The try block is the loop body: a row whose fields fail to convert is logged and
            // skipped, and the loop moves on to the next row.
            do
                try {
                    String message = cursor.getString(cursor.getColumnIndex("message"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String author = cursor.getString(cursor.getColumnIndex("author"));
                    String messageTimestamp = cursor.getString(cursor.getColumnIndex("timeStamp"));
                    cursor.getString(cursor.getColumnIndex("sent_yn")).contains("Y");

                    ChatClass chatClass = new ChatClass();
                    chatClass.setMessage(message);
                    chatClass.setMessageType(type);
                    chatClass.setAuthorUserName(author);
                    // Every returned message gets fixed values: sent, system and non-group.
                    chatClass.setSend(true);
                    chatClass.setSystemYN("Y");
                    chatClass.setIsGroup(false);
                    // timeStamp is read as text and parsed back to a long; a null or non-numeric
                    // value makes parseLong throw and drops the row.
                    chatClass.setInsert_time(Long.parseLong(messageTimestamp));
                    chatClass.setSent_ackYN(cursor.getString(cursor.getColumnIndex("sent_ackYN")));
                    chatMessages.add(chatClass);
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                } while (cursor.moveToNext());
            return chatMessages;
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
            return null;
        } finally {
            // The cursor is closed on every path, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

    }

    /**
     * Opens the connection once, with the helper passphrase, and caches it statically; a file
     * still stored without a key is moved to the passphrase by the helper's recovery path.
     */
    public MessageStore ensureDatabase() {
        if (database == null) {
            database = databaseHelper.getWritableDatabase(DatabaseHelper.passphrase);
        }
        return this;
    }

    /**
     * Called in every finally block; it does nothing, so the static connection stays open between
     * calls.
     */
    public void release() {

    }

    /**
     * Returns queued type C rows with executed_yn 'N', newest first, each carrying its stanza id
     * and subject so it can later be passed to markExecuted. Returns null when none are queued or
     * the query fails, and skips rows that fail to convert, as getMessages does.
     */
    public List<ChatClass> getPendingMessages() {

        Cursor cursor = null;
        try {

            ensureDatabase();


            cursor = database.query("Gim3e55a9esSystem", columns, "type" + "=? AND " + "executed_yn" + "=?", new String[]{"C", "N"}, null, null, "id DESC ");


            List<ChatClass> chatMessages = new ArrayList<>();
            if (!cursor.moveToFirst())
                return null;

            do
                try {
                    String message = cursor.getString(cursor.getColumnIndex("message"));
                    String messageType = cursor.getString(cursor.getColumnIndex("messageType"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String author = cursor.getString(cursor.getColumnIndex("author"));
                    String messageTimestamp = cursor.getString(cursor.getColumnIndex("timeStamp"));

                    ChatClass chatClass = new ChatClass();
                    chatClass.setStanzaId(cursor.getString(cursor.getColumnIndex("stanza_id")));
                    chatClass.setMessage(message);
                    chatClass.setMessageType(type);
                    chatClass.setAuthorUserName(author);
                    chatClass.setSend(true);
                    chatClass.setSystemYN("Y");
                    chatClass.setSubject(messageType);
                    chatClass.setIsGroup(false);
                    chatClass.setInsert_time(Long.parseLong(messageTimestamp));
                    chatClass.setSent_ackYN(cursor.getString(cursor.getColumnIndex("sent_ackYN")));
                    chatMessages.add(chatClass);
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                } while (cursor.moveToNext());
            return chatMessages;
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
    }

    /**
     * Because stanza_id is unique, this flags at most one row and removes it from
     * getPendingMessages; an unknown id updates nothing.
     */
    public void markExecuted(String stanzaId) {
        try {
            ensureDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("executed_yn", "Y");

            String[] selectionArgs = {stanzaId};
            database.update("Gim3e55a9esSystem", contentValues, "stanza_id" + "=?", selectionArgs);

        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);

        } finally {
            release();
        }
    }

    /**
     * Counts unread type A rows; the query yields one row whose first column is the count. Returns
     * 0 when the query fails.
     */
    public long getUnreadCount() {
        int total = 0;
        try {

            ensureDatabase();
            String countQuery = "select count(id) from " + "Gim3e55a9esSystem" + " where " + "meReadYN" + "='N' AND type='A'  ORDER BY id DESC LIMIT 100";
            Cursor cursor = database.rawQuery(countQuery, null);
            cursor.moveToFirst();
            total = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);

        } finally {
            release();
        }
        return total;
    }
}
