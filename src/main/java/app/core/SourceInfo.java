/*
 * Immutable record that pairs a source and its state with a millisecond timestamp and a
 * BooleanHolder, exposed through StatefulSource getters.
 */
package app.core;

public class SourceInfo implements StatefulSource {
    public final long timestampMs;
    public final SourceData source;
    public final SourceState state;
    public final BooleanHolder callback;

    public SourceInfo(long timestampMs, SourceData source, SourceState resId, BooleanHolder callback, int x, int c) {
        this.timestampMs = timestampMs;
        this.source = source;
        this.state = resId;
        this.callback = callback;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public SourceData getSource() {
        return source;
    }

    @Override
    public SourceState getState() {
        return state;
    }

    /**
     * True only when this record is strictly earlier; an equal timestamp gives false.
     */
    public boolean isBefore(long timestampMs) {
        return this.timestampMs < timestampMs;
    }

    @Override
    public BooleanHolder getCallback() {
        return callback;
    }
}
