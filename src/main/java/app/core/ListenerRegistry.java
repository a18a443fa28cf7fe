package app.core;

import java.util.HashSet;
import java.util.Set;

public final class ListenerRegistry {
    public final ListenerCallback listener;
    public final EventSource source;
    public final RegistrationObserver observer;
    public final Set<String> registered;

    public ListenerRegistry(EventSource source, ListenerCallback listener) {
        this.listener = listener;
        this.source = source;
        this.observer = new RegistrationObserver(this);
        // The observer is added before the set is created, so a callback during registration would
        // see it still null.
        source.addObserver(observer);
        this.registered = new HashSet<>();
    }

    public static ListenerCallback getListener(ListenerRegistry registry) {
        return registry.listener;
    }
}
