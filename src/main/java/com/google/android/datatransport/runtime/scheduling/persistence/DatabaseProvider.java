/*
 * Adapts SchemaManager to the event store's Producer interface: each produce call returns
 * SchemaManager's writable database, typed as Object.
 */
package com.google.android.datatransport.runtime.scheduling.persistence;

/**
 * Provides writable database handles.
 */
public final class DatabaseProvider implements SQLiteEventStore.Producer {
    public final SchemaManager database;

    public DatabaseProvider(SchemaManager database) {
        this.database = database;
    }

    public static SQLiteEventStore.Producer create(SchemaManager database) {
        return new DatabaseProvider(database);
    }

    @Override
    public Object produce() {
        return this.database.getWritableDatabase();
    }
}
