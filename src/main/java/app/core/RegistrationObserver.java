/*
 * Forwards each matching event to the registry's listener as code 2, with the event name stored
 * under the "events" key.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

/**
 * Tells the registry's listener about each measurement event whose name the registry holds.
 */
public final class RegistrationObserver implements AppMeasurementSdk.OnEventListener {
    public final ListenerRegistry registry;

    public RegistrationObserver(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onEvent(String origin, String name, Bundle params, long timestampInMillis) {
        // A null set means no names are registered, so every event is dropped.
        if (registry.registered == null || !registry.registered.contains(name)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("events", name);
        ListenerRegistry.getListener(registry).onMessageTriggered(2, bundle);
    }
}
