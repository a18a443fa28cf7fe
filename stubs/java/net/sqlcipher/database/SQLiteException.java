package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Stand-in (does not encrypt; see package-info): the SQLite error that the SQLCipher API throws.
 */
public class SQLiteException extends SQLException {

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
