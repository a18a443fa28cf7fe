/*
 * A Runnable that, when run, posts a new DelayedRunnable wrapping itself to the handler of its
 * owner's host service, so the follow-up work runs through that handler.
 */
package app.core;

public final class DelayedCallbackTask implements java.lang.Runnable {
    public final TimeoutController owner;
    public final long startTime;
    public final long delayMillis;

    public DelayedCallbackTask(TimeoutController owner, long startTime, long delayMillis) {
        this.owner = owner;
        this.startTime = startTime;
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {
        owner.host.service.getHandler().post(new DelayedRunnable(this));
    }
}
