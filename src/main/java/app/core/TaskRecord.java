/*
 * Record of a key, etag, timestamp and expiry time, all fixed at construction, plus a dirty flag
 * that starts false and can be changed.
 */
package app.core;

public final class TaskRecord {

    public final boolean persistent;
    public final String etag;
    public final String key;
    public final long timestamp;
    public final long expiresAt;
    public boolean dirty;


    /**
     * Shorthand for a non-persistent record with expiresAt 0.
     */
    public TaskRecord(String key, String etag, long timestamp) {
        this (key, etag, timestamp, false, 0L);
    }

    public TaskRecord(String key, String etag, long timestamp, boolean keepAfterExpire, long expiresMs) {
        this.key = key;
        this.etag = etag;
        this.timestamp = timestamp;
        this.dirty = false;
        this.persistent = keepAfterExpire;
        this.expiresAt = expiresMs;
    }
}
