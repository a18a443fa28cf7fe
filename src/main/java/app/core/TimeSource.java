/*
 * Singleton ValueSupplier whose get returns SystemTime.now() on each call.
 */
package app.core;

public final class TimeSource implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new TimeSource();

    @Override
    public final Object get() {
        ConfigValue<Long> timestamp = Constants.TIMESTAMP;
        return SystemTime.now();
    }
}
