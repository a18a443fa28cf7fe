/*
 * Guava Ordering that compares Comparable values through their own compareTo. One shared instance
 * is used, and its reverse is the shared ReverseNaturalOrdering instance.
 */
package app.core;

import com.google.common.collect.Ordering;

import java.io.Serializable;

public final class NaturalOrdering extends Ordering<Comparable> implements Serializable {
    public static final NaturalOrdering INSTANCE = new NaturalOrdering();

    @Override // com.google.common.collect.Ordering, java.util.Comparator
    public int compare(Comparable comparable, Comparable comparable2) {
        // Both arguments go through Checks.checkNotNull before compareTo is called on the first.
        Checks.checkNotNull(comparable);
        Checks.checkNotNull(comparable2);
        return comparable.compareTo(comparable2);
    }

    @Override // com.google.common.collect.Ordering
    public <S extends Comparable> Ordering<S> reverse() {
        // Returns the shared reverse singleton through an unchecked cast rather than building a
        // new wrapper.
        return (Ordering<S>) ReverseNaturalOrdering.INSTANCE;
    }

    public String toString() {
        return "Ordering.natural()";
    }
}
