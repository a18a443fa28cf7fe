/*
 * An abstract base with one operation, launch, which subclasses implement.
 */
package app.core;

public abstract class LaunchAction {
    public abstract void launch();
}
