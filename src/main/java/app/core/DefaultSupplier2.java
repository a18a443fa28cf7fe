/*
 * Supplies the current Timestamps.now() value on each get call through one shared ValueSupplier
 * instance.
 */
package app.core;

public final class DefaultSupplier2 implements ValueSupplier {

    public static final ValueSupplier instance = new DefaultSupplier2();

    @Override
    public final Object get() {
        ConfigFlag<Long> flag = Constants.timestamp;
        return Timestamps.now();
    }
}
