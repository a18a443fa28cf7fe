package app.core;

/**
 * Supplies values of type V.
 *
 * @param <V> the type of value being supplied.
 */
public interface ValueProducer<V> {
    /**
     * Produces a value.
     *
     * @return the producer's value.
     */
    V get();
}
