/*
 * Adapts a plain Comparator into a Guava Ordering. Comparison, equality, hashing and text all
 * delegate to the wrapped comparator, so the wrapper behaves exactly like it inside Ordering
 * chains.
 */
package app.core;

import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Comparator;

public final class WrappedComparator<T> extends Ordering<T> implements Serializable {
    public final Comparator<T> comparator;

    public WrappedComparator(Comparator<T> comparator) {
        super();
        this.comparator = Checks.checkNotNull(comparator);
    }

    public int compare(T first, T second) {
        return this.comparator.compare(first, second);
    }

    /**
     * Two wrappers are equal only when their inner comparators are equal. A wrapper never equals a
     * bare comparator, even the one it wraps.
     */
    public boolean equals(Object other) {
        boolean result = true;
        if(((Object)this) == (other)) {
            return true;
        }

        if((other instanceof WrappedComparator)) {
            return this.comparator.equals(((WrappedComparator)other).comparator);
        }

        result = false;
        return result;
    }

    /**
     * Matches equals by hashing only the inner comparator.
     */
    public int hashCode() {
        return this.comparator.hashCode();
    }

    public String toString() {
        return this.comparator.toString();
    }
}
