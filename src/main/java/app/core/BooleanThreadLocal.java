package app.core;

/** Per-thread flag that starts out false. */
public final class BooleanThreadLocal extends ThreadLocal<Boolean> {
    @Override
    public final Boolean initialValue() {
        // Each thread reads false until it sets its own value.
        return false;
    }
}
