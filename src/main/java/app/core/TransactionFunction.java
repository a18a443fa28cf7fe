/*
 * Adapts DatabaseHelper.applyMigration to the RowMapper interface by binding a helper and a
 * Migration, so the migration runs against whatever database apply receives.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class TransactionFunction implements DatabaseHelper.RowMapper {
    public final DatabaseHelper helper;
    public final Migration config;

    public TransactionFunction(DatabaseHelper helper, Migration config) {
        this.helper = helper;
        this.config = config;
    }

    public static DatabaseHelper.RowMapper create(DatabaseHelper helper, Migration config) {
        return new TransactionFunction(helper, config);
    }

    @Override
    public Object apply(Object db) {
        // An argument that is not a SQLiteDatabase throws ClassCastException here.
        return DatabaseHelper.applyMigration(helper, config, (SQLiteDatabase) db);
    }
}
