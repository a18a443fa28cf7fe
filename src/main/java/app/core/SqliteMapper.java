/*
 * Adapts a database operation to the RowMapper interface: it captures a DatabaseHelper, a
 * Migration and a CacheEntry, and when apply receives an SQLiteDatabase it passes all four to
 * DatabaseHelper.runOnDatabase and returns the result.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class SqliteMapper implements DatabaseHelper.RowMapper {
    public final DatabaseHelper mapperFactory;
    public final Migration userVersion;
    public final CacheEntry databaseVersion;

    public SqliteMapper(DatabaseHelper mapperFactory, Migration userVersion, CacheEntry databaseVersion) {
        this.mapperFactory = mapperFactory;
        this.userVersion = userVersion;
        this.databaseVersion = databaseVersion;
    }

    public static DatabaseHelper.RowMapper create(DatabaseHelper mapperFactory, Migration userVersion, CacheEntry databaseVersion) {
        return new SqliteMapper(mapperFactory, userVersion, databaseVersion);
    }

    @Override
    public Object apply(Object obj) {
        // The cast means any argument other than an SQLiteDatabase fails with ClassCastException.
        return DatabaseHelper.runOnDatabase(this.mapperFactory, this.userVersion, this.databaseVersion, (SQLiteDatabase) obj);
    }
}
