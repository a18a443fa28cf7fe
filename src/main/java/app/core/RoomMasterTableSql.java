package app.core;

public class RoomMasterTableSql {
    /**
     * The identity string is embedded as a quoted SQL literal, so single quotes must be doubled
     * first.
     */
    public static String createIdentityInsertSql(String cacheIdentity) {
        // Quotes are doubled so the identity cannot break out of the SQL literal
        String escapedIdentity = cacheIdentity == null ? null : cacheIdentity.replace("'", "''");
        // Room constant: the identity row is always id=42
        return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + escapedIdentity + "')";
    }
}
