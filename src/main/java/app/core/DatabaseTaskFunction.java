/*
 * Binds a database version and a Migration into a DatabaseHelper.DatabaseFunction for later use;
 * apply passes both, with the supplied SQLiteDatabase, to DatabaseHelper.applyToDatabase.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseTaskFunction implements DatabaseHelper.DatabaseFunction {
    public final long databaseVersion;
    public final Migration migration;

    public DatabaseTaskFunction(final long databaseVersion, final Migration migration) {
        this.databaseVersion = databaseVersion;
        this.migration = migration;
    }

    public static DatabaseHelper.DatabaseFunction create(final long n, final Migration migration) {
        return new DatabaseTaskFunction(n, migration);
    }

    @Override
    public Object apply(final Object o) {
        // The argument must be an SQLiteDatabase, or the cast throws ClassCastException.
        return DatabaseHelper.applyToDatabase(this.databaseVersion, this.migration, (SQLiteDatabase)o);
    }
}
