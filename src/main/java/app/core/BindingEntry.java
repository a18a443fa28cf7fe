package app.core;

/**
 * Immutable triple; the constructor stores the given references without copying them.
 */
public final class BindingEntry {
    public final RemoteStatusMapper key;

    public final int index;

    public final ApiHandle<?> value;

    public BindingEntry(final RemoteStatusMapper key, final int index, final ApiHandle<?> value) {
        this.key = key;
        this.index = index;
        this.value = value;
    }
}
