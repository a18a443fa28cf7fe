/*
 * Hands its wrapped sequence out once: the first iterator call takes it, and every later call
 * throws.
 */
package app.core;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/** Wraps a sequence so that it can be iterated only once. */
public final class ConstrainedSequence<T> implements Sequence<T> {
    public final AtomicReference<Sequence<? extends T>> sequenceRef;

    public ConstrainedSequence(Sequence<? extends T> sequence) {
        this.sequenceRef = new AtomicReference<>(sequence);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        // getAndSet swaps in null atomically, so of two racing callers exactly one gets the
        // sequence and the other sees null and throws.
        Sequence<? extends T> sequence = sequenceRef.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return (Iterator<T>) sequence.iterator();
    }
}
