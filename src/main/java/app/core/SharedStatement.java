/*
 * Hands out a compiled Room statement for one query, reusing a single cached statement when it is
 * free and compiling a throwaway one when it is taken. The atomic inUse flag marks the cached
 * statement as borrowed: acquire sets it and release clears it, so each acquire should be paired
 * with a release of the returned statement.
 */
package app.core;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedStatement {

    public final RoomDatabase database;
    public final AtomicBoolean inUse = new AtomicBoolean(false);
    public volatile SupportSQLiteStatement statement;

    public SharedStatement(RoomDatabase database) {
        this.database = database;
    }

    public abstract String createQuery();

    public final SupportSQLiteStatement createNewStatement() {
        String query = createQuery();
        return database.compileStatement(query);
    }

    public void release(SupportSQLiteStatement statement) {
        // A one-off statement never set the flag, so releasing it leaves the flag alone.
        if (statement == this.statement) {
            inUse.set(false);
        }
    }

    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        // Only one caller can win compareAndSet at a time; a second concurrent acquire gets false
        // and receives a fresh statement.
        return getStatement(inUse.compareAndSet(false, true));
    }

    public void assertNotMainThread() {
        database.assertNotMainThread();
    }

    public final SupportSQLiteStatement getStatement(boolean canUseCached) {
        SupportSQLiteStatement statement;
        if (canUseCached) {
            if (this.statement == null) {
                this.statement = createNewStatement();
            }
            statement = this.statement;
        } else {
            // it is in use, create a one off statement that will be GC'ed.
            statement = createNewStatement();
        }
        return statement;
    }
}
