package app.core;

import com.google.android.datatransport.runtime.backends.TransportBackend;

/**
 * A backend factory is the principal member of {@link Backend Backends}. It defines factory method to create backend
 * instance that will be later used to send event.
 */
public interface BackendFactory {
    /**
     * Create a backend.
     *
     * @param backendContext Context to create backend.
     * @return The created backend.
     */
    TransportBackend create(com.google.android.datatransport.runtime.backends.CreationContext backendContext);
}
