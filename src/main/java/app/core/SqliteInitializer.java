/*
 * Shared stateless DatabaseHelper.Callback whose onCreate passes the given database to
 * DatabaseHelper.initialize; getInstance returns the single INSTANCE.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class SqliteInitializer implements DatabaseHelper.Callback {

    public static final SqliteInitializer INSTANCE = new SqliteInitializer();

    public static DatabaseHelper.Callback getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseHelper.initialize(sqLiteDatabase);
    }
}
