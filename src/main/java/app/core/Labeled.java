/*
 * Abstract base whose subclasses each supply a text label through getLabel.
 */
package app.core;

public abstract class Labeled {
    public abstract String getLabel();
}
