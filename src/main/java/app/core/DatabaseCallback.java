/*
 * Singleton callback that hands each SQLiteDatabase it receives to Database.initialize;
 * getInstance returns the one shared INSTANCE.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseCallback implements Database.DatabaseCallback {
    public static final DatabaseCallback INSTANCE = new DatabaseCallback();

    public static Database.DatabaseCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public void onDatabase(SQLiteDatabase db) {
        Database.initialize(db);
    }
}
