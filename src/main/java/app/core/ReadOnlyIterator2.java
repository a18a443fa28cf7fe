/*
 * Iterator base where next delegates to nextValue and remove always throws.
 */
package app.core;

public abstract class ReadOnlyIterator2 implements ValueIterator {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object next() {
        return nextValue();
    }
}
