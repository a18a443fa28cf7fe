/*
 * Binds a database, a key list and a Migration so that each Cursor row can later be mapped through
 * DatabaseHelper.mapRow with those same three values.
 */
package app.core;

import android.database.Cursor;

import java.util.List;

public final class CursorRowMapper implements DatabaseHelper.RowMapper {

    public final List keys;
    public final Migration helper;
    public final DatabaseHelper database;

    public CursorRowMapper(DatabaseHelper database, List keys, Migration helper) {
        this.database = database;
        this.keys = keys;
        this.helper = helper;

    }

    public static DatabaseHelper.RowMapper create(DatabaseHelper database, List keys, Migration helper) {
        return new CursorRowMapper(database, keys, helper);
    }

    @Override
    public Object apply(Object arg) {
        return DatabaseHelper.mapRow(database, keys, helper, (Cursor) arg);
    }

}
