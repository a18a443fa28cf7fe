/*
 * Supplies the current time in seconds from TimeUtils.nowSecs, narrowed to an int by
 * Long.intValue.
 */
package app.core;

public final class IntTimeProvider implements Supplier {

    public static final Supplier instance = new IntTimeProvider();

    @Override
    public final Object get() {
        Flag<Long> flag = FlagValues.timeFlag;
        return ((Long) TimeUtils.nowSecs()).intValue();
    }

}
