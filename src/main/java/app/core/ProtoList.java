/*
 * A random-access List that can be made immutable and reports whether it still accepts changes.
 */
package app.core;

import java.util.List;
import java.util.RandomAccess;

public interface ProtoList<E> extends List<E>, RandomAccess {
    void makeImmutable();

    boolean isModifiable();

    ProtoList<E> trimTo(int capacity);
}
