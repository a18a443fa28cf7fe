/*
 * Interface with no members; it names a shared type without adding behavior.
 */
package app.core;

public interface ElementIterator {
}
