/*
 * Links an AnalyticsConnectorListener to an AppMeasurementSdk. The constructor builds a
 * RegistrationObserver that holds this registry and registers it with the SDK for measurement
 * events. The static getListener lets other code reach the wrapped listener through the registry.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public final class ListenerRegistry {
    public final AnalyticsConnector.AnalyticsConnectorListener listener;
    public final AppMeasurementSdk source;
    public final RegistrationObserver observer;
    /**
     * Set of names kept by this registry; it starts empty.
     */
    public final Set<String> registered;

    public ListenerRegistry(AppMeasurementSdk source, AnalyticsConnector.AnalyticsConnectorListener listener) {
        this.listener = listener;
        this.source = source;
        this.observer = new RegistrationObserver(this);
        source.registerOnMeasurementEventListener(observer);
        this.registered = new HashSet<>();
    }

    public static AnalyticsConnector.AnalyticsConnectorListener getListener(ListenerRegistry registry) {
        return registry.listener;
    }
}
