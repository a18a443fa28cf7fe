package app.core;

/**
 * {@link ValueSupplier} that gets values from the clock.
 */
public final class ClockSupplier2 implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new ClockSupplier2();

    @Override public final Object get() {
        ConfigValue<Long> value = ConfigValues.timeValue;
        return (int)Timestamps.nowSeconds();
    }
}
