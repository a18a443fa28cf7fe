package app.core;

import java.io.Serializable;

public final class NaturalOrdering extends Ordering<Comparable> implements Serializable {
    public static final NaturalOrdering INSTANCE = new NaturalOrdering();

    @Override // app.core.Ordering, java.util.Comparator
    public int compare(Comparable comparable, Comparable comparable2) {
        // Nulls are rejected on both sides rather than ordered.
        Checks.checkNotNull(comparable);
        Checks.checkNotNull(comparable2);
        return comparable.compareTo(comparable2);
    }

    @Override // app.core.Ordering
    public <S extends Comparable> Ordering<S> reverse() {
        // The reverse is a shared singleton, so no new ordering is built per call.
        return (Ordering<S>) ReverseOrdering.INSTANCE;
    }

    public String toString() {
        return "Ordering.natural()";
    }
}
