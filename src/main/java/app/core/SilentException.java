/*
 * Abstract checked exception base whose instances skip stack trace capture, which makes creating
 * them cheaper.
 */
package app.core;

public abstract class SilentException extends Exception {

    /**
     * True when the JVM has the Surefire test class path property set.
     */
    public static final boolean IS_SUREFIRE_RUN = System.getProperty("surefire.test.class.path") != null;

    public static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    public SilentException() {
        super();
    }

    public SilentException(Throwable cause) {
        super(cause);
    }

    /**
     * Skips recording a stack trace.
     */
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
