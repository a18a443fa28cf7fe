/*
 * Adapts a transaction id to DatabaseHelper.RowMapper. apply casts its argument to SQLiteDatabase
 * and passes both to DatabaseHelper.executeFor.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseFunction implements DatabaseHelper.RowMapper {
   public final long transactionId;

   @Override
   public Object apply(Object database) {
      // An argument that is not an SQLiteDatabase fails with ClassCastException.
      return DatabaseHelper.executeFor(this.transactionId, (SQLiteDatabase)database);
   }

   public DatabaseFunction(long transactionId) {
      this.transactionId = transactionId;
   }

   public static DatabaseHelper.RowMapper of(long transactionId) {
      return new DatabaseFunction(transactionId);
   }
}
