package app.core;

/**
 * Returning T lets calls on the implementing type be chained.
 */
public interface Registrable<T extends Registrable<T>> {
    <U> T registerListener(Class<U> name, Subscriber<? super U> listener);
}
