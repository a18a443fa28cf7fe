/*
 * Holds an event name and value and, when run, reports them as health data to the service found
 * for its ThreadConfig.
 */
package app.core;

public final class LogHealthDataTask extends BaseTask {

    public final String eventName;
    public final Object value;
    public final ThreadConfig analytics;

    public LogHealthDataTask(ThreadConfig analytics,
                             boolean flag,
                             int level,
                             String eventName,
                             Object value,
                             Object secondValue,
                             Object thirdValue) {
        super(analytics, false);
        this.analytics = analytics;
        this.eventName = eventName;
        this.value = value;
    }

    @Override
    public final void run() {
        // The level sent is always 5 and only the first value is sent; the flag, level,
        // secondValue and thirdValue arguments are not kept, and the other two slots get wrapped
        // nulls.
        Preconditions3.checkNotNull(ThreadConfig.getService(analytics)).logHealthData(5, eventName,
                ObjectWrapper.wrap(value),
                ObjectWrapper.wrap(null),
                ObjectWrapper.wrap(null));
    }
}
