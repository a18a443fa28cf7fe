/*
 * Timer callback that first resets the service's timer, then, only if the service is still
 * connected, logs an inactivity message and disconnects it.
 */
package app.core;

public final class InactivityTask extends TimerTask {
    public final InactivityService service;

    public InactivityTask(InactivityService service, Handler2 timeSource) {
        super(timeSource);
        this.service = service;
    }

    @Override
    public final void run() {
        InactivityService inactivityService = this.service;
        inactivityService.resetTimer();
        if (inactivityService.isConnected()) {
            inactivityService.client.getSession().getLogger().log("Inactivity, disconnecting from the service");
            inactivityService.disconnect();
        }
    }
}
