/*
 * A sized collection that reports its emptiness and yields an ElementIterator.
 */
package app.core;

public interface SizedIterable {
    boolean isEmpty();

    int size();

    ElementIterator iterator();
}
