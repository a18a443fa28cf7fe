/*
 * Supplies the current time from Timestamps.now(), through one shared instance.
 */
package app.core;

public final class LongValueSupplier implements ValueSupplier {

    public final static ValueSupplier instance = new LongValueSupplier();;

    @Override
    public final Object get() {
        TypedKey<Long> wrapper = Constants.TIMESTAMP_KEY;
        return Timestamps.now();
    }
}
