/*
 * Runnable that, under the host's lock, clears the host's connecting flag and, if the host's
 * service is not yet connected, logs this and hands the measurement service to onServiceConnected.
 */
package app.core;

public final class ServiceConnectTask implements Runnable {

    public final ServiceHost host;
    public final MeasurementService service;

    public ServiceConnectTask(ServiceHost host, MeasurementService service) {
        this.host = host;
        this.service = service;
    }

    @Override
    public final void run() {
        synchronized (host) {
            // The flag is cleared even when the service is already connected.
            ServiceHost.setConnecting(host, false);
            if (!host.service.isConnected()) {
                host.service.context.getLogger().getFacade().info("Connected to service");
                host.service.onServiceConnected(service);
            }
        }
    }
}
