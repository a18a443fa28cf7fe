package app.core;

public final class ListenerRemover implements Subscription {
    public final ListenerRegistry3 registry;
    public final CompletionSource listener;

    public ListenerRemover(ListenerRegistry3 registry, CompletionSource listener) {
        this.registry = registry;
        this.listener = listener;
    }

    /**
     * Removes only this listener from the registry's list; the event argument is not used.
     */
    @Override
    public final void unsubscribe(Event event) {
        ListenerRegistry3.getListeners(registry).remove(listener);
    }
}
