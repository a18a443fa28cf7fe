package app.core;

/**
 * Provides writable database handles.
 */
public final class DatabaseProvider implements DatabaseHelper.Provider {
    public final Database database;

    public DatabaseProvider(Database database) {
        this.database = database;
    }

    public static DatabaseHelper.Provider create(Database database) {
        return new DatabaseProvider(database);
    }

    @Override
    public Object get() {
        // Each call asks the database for a writable handle. Nothing is cached here.
        return this.database.getWritableDatabase();
    }
}
