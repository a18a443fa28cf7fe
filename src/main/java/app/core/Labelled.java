/*
 * Declares one method returning a String label for implementing types.
 */
package app.core;

public interface Labelled {
    String getLabel();
}
