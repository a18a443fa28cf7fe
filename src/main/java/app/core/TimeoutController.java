/*
 * Schedules and cancels one delayed timeout task on the tracker's main handler; scheduleTimeout
 * keeps the posted task so that cancelTimeout can remove it.
 */
package app.core;

public final class TimeoutController {
    public final SessionActivityTracker host;
    public DelayedCallbackTask timeoutRunnable;

    public TimeoutController(SessionActivityTracker sessionActivityTracker) {
        this.host = sessionActivityTracker;
    }

    /**
     * The task records the clock's current time and elapsedTime and runs 2000 ms later; a second
     * call overwrites the field, so only the latest task can be removed.
     */
    public final void scheduleTimeout(long elapsedTime) {
        this.timeoutRunnable = new DelayedCallbackTask(this, this.host.sessionState.getClock().currentTime(), elapsedTime);
        SessionActivityTracker.getMainHandler(this.host).postDelayed(this.timeoutRunnable, 2000L);
    }

    public final void cancelTimeout() {
        this.host.stopTiming();
        if (this.timeoutRunnable != null) {
            SessionActivityTracker.getMainHandler(this.host).removeCallbacks(this.timeoutRunnable);
        }
        // When this config flag is set, timing in preferences is also switched off after
        // cancelling.
        if (this.host.sessionState.getConfig().getFlag(null, Constants.TIMEOUT_KEY)) {
            this.host.sessionState.getPreferences().timing.setEnabled(false);
        }
    }
}
