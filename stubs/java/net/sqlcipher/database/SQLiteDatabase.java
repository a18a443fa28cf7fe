package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Stand-in (does not encrypt; see package-info): hands every call on to an
 * android.database.sqlite.SQLiteDatabase; the passphrase of openDatabase is ignored.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    android.database.sqlite.SQLiteDatabase getDelegate() {
        return db;
    }

    public static SQLiteDatabase openDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /** Runs a statement that may return rows (SQLCipher runs it through sqlite3_exec). */
    public void rawExecSQL(String sql) {
        try {
            String head = sql.trim().toUpperCase(java.util.Locale.ROOT);
            if (head.startsWith("SELECT") || head.startsWith("PRAGMA")) {
                Cursor cursor = db.rawQuery(sql, null);
                try {
                    while (cursor.moveToNext()) {
                    }
                } finally {
                    cursor.close();
                }
            } else {
                db.execSQL(sql);
            }
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * This and the calls below let failures through as android.database.sqlite.SQLiteException
     * rather than this package's SQLiteException, unlike SQLCipher, whose calls throw its own
     * type; a catch of this package's SQLiteException misses them here, while a catch of
     * android.database.SQLException still works.
     */
    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
