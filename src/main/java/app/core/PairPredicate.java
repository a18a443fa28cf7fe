/*
 * Two-argument predicate: accept takes the O value first, then the K value.
 */
package app.core;

public interface PairPredicate<K, R, O> {
    boolean accept(O obj, K k);
}
