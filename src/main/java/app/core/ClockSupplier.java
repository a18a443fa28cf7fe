/*
 * Shared singleton that hands out the current ClockFlags value as an Object through ValueSupplier.
 */
package app.core;

public final class ClockSupplier implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new ClockSupplier();

    @Override
    public final Object get() {
        Flag<Long> flag = Flags.longFlag;
        return ClockFlags.value();
    }
}
