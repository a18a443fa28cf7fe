/*
 * Supplies the current time in milliseconds from TimeUtils.nowMillis, boxed as a Long.
 */
package app.core;

public final class LongTimeProvider implements Supplier {

    public static final Supplier instance = new LongTimeProvider();

    @Override
    public final Object get() {
        Flag<Long> flag = FlagValues.timeFlag;
        return TimeUtils.nowMillis();
    }

}
