/*
 * When run, calls InactivityService.bindHost with the host's service and null, then starts that
 * service's inactivity timer, in that order.
 */
package app.core;

public final class StartupRunnable implements Runnable {
    public final ServiceHost task;

    public StartupRunnable(ServiceHost host) {
        this.task = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        InactivityService.bindHost(this.task.service, null);
        InactivityService.startInactivityTimer(this.task.service);
    }
}
