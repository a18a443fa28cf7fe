/*
 * Adapts a fixed query string to DatabaseHelper.RowMapper: apply casts its argument to
 * SQLiteDatabase and returns DatabaseHelper.runQuery's result for that query.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

public final class QueryFunction implements DatabaseHelper.RowMapper {

  public final String query;

  public QueryFunction(String query) {
    this.query = query;
  }

  public static DatabaseHelper.RowMapper of(String query) {
    return new QueryFunction(query);
  }

  @Override
  public Object apply(Object t) {
    return DatabaseHelper.runQuery(query, (SQLiteDatabase) t);
  }
}
