/*
 * Shared singleton that hands out the current TimestampFlags value as an Object through
 * ValueSupplier.
 */
package app.core;

public final class TimestampSupplier implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new TimestampSupplier();

    @Override
    public final Object get() {
        Flag<Long> flag = Flags.longFlag;
        return TimestampFlags.value();
    }
}
