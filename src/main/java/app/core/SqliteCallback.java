/*
 * Shared stateless callback that runs Database.setup on each SQLite database when it opens;
 * getInstance always returns INSTANCE.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class SqliteCallback implements Database.DatabaseCallback {
	public static final SqliteCallback INSTANCE = new SqliteCallback();

	public static Database.DatabaseCallback getInstance() {
		return INSTANCE;
	}

	@Override
	public void onOpen(SQLiteDatabase database) {
		Database.setup(database);
	}
}
