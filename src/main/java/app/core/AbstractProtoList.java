/*
 * Base list with a one-way mutability flag: subclasses call ensureMutable before each change, and
 * it throws once makeImmutable has run.
 */
package app.core;

import java.util.AbstractList;

public abstract class AbstractProtoList<E> extends AbstractList<E> implements ProtoList<E> {
    private boolean mutable = true;

    @Override
    public boolean isModifiable() {
        return mutable;
    }

    @Override
    public final void makeImmutable() {
        mutable = false;
    }

    protected final void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }
}
