/*
 * Supplies the current Counter.count() value, narrowed to int, through one shared ValueSupplier
 * instance.
 */
package app.core;

public final class CountSupplier implements ValueSupplier {

    public static final ValueSupplier instance = new CountSupplier();

    @Override
    public final Object get() {
        ConfigFlag<Long> flag = Constants.timestamp;
        return (int) Counter.count();
    }
}
