/*
 * Holds one immutable event; the constructor checks its inputs before storing any field.
 */
package app.core;

import com.google.android.gms.common.internal.Preconditions;

public final class LogEvent {
    public final String category;
    public final String label;
    public final Object payload;
    public final String tag;
    public final long timestamp;

    public LogEvent(String category, String label, String tag, long timestamp, Object payload) {
        // A failing check throws before any field is set. The label may be null, and the timestamp
        // is not checked.
        Preconditions.checkNotEmpty(category);
        Preconditions.checkNotEmpty(tag);
        Preconditions.checkNotNull(payload);
        this.category = category;
        this.label = label;
        this.tag = tag;
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
