/*
 * Single shared ValueSupplier whose get returns whatever TimeSource4.now() gives at the moment of
 * each call.
 */
package app.core;

/**
 * A {@link ValueSupplier} for supplying current time.
 */
public final class TimeSupplier implements ValueSupplier {

    public static final ValueSupplier INSTANCE = new TimeSupplier();

    @Override
    public final Object get() {
        ConfigValue<Long> value = ConfigValues.longValue;
        return TimeSource4.now();
    }
}
