/*
 * Abstract type whose subclasses report through isAvailable whether they can be used.
 */
package app.core;

public abstract class BaseFeature {
    public abstract boolean isAvailable();
}
