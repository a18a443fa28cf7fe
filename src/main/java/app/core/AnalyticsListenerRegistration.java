/*
 * Task that, when run, adds a measurement-event listener to the host's analytics instance.
 */
package app.core;

/** Registers an {@link AnalyticsListener} with the host's analytics instance. */
public final class AnalyticsListenerRegistration extends BaseTask {

  public final ThreadConfig host;
  public final AnalyticsListener listener;

  public AnalyticsListenerRegistration(ThreadConfig host, AnalyticsListener listener) {
    super(host, true);
    this.host = host;
    this.listener = listener;
  }

  @Override
  public final void registerListener() {
    // The analytics instance is looked up when the task runs, not when it is built, and goes
    // through a non-null check first.
    Preconditions3.checkNotNull(ThreadConfig.getAnalytics(host))
        .registerOnMeasurementEventListener(listener);
  }
}
