/*
 * Sized iterable whose every method throws a NullPointerException through throw null instead of
 * returning.
 */
package app.core;

public final class ThrowingStub implements SizedIterable {

    @Override
    public boolean isEmpty() {
        throw null;
    }

    @Override
    public int size() {
        throw null;
    }

    @Override
    public ElementIterator iterator() {
        throw null;
    }
}
