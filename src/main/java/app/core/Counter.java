/*
 * Contract for an object that reports a count and can reset it.
 */
package app.core;

public interface Counter {
    int getCount();

    void reset();
}
