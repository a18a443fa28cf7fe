/*
 * A named item with an integer priority that can be compared with other such items.
 */
package app.core;

public interface Prioritized extends Comparable<Prioritized> {
    String getName();

    int getPriority();
}
