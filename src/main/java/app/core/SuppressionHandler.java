/*
 * Abstract hook that takes a throwable and another one suppressed alongside it; subclasses decide
 * how it is recorded.
 */
package app.core;

/**
 * Records that one throwable was suppressed while another was being handled.
 */
public abstract class SuppressionHandler {
    public abstract void addSuppressed(Throwable throwable, Throwable suppressed);
}
