/*
 * Abstract source of a Thread, which subclasses supply through getThread.
 */
package app.core;

public abstract class ThreadBase {
    public abstract Thread getThread();
}
