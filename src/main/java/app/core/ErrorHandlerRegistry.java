/*
 * Keeps a single process-wide handler in a static field; register is synchronized, so two first
 * calls cannot both install a handler.
 */
package app.core;

/**
 * Installs one ErrorHandler as the default uncaught-exception handler; later registrations from
 * other screens are ignored.
 */
public class ErrorHandlerRegistry {

    public static ErrorHandler registered;

    public static synchronized void register(ErrorHandler handler) {
        if (registered != null) {
            return;
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // When an ErrorHandler is already the default, it is adopted instead, so the handler
        // passed in is dropped and two loggers never chain.
        if (current instanceof ErrorHandler) {
            registered = (ErrorHandler) current;
            return;
        }
        // previous is set before installation, so the handler can pass exceptions on from its very
        // first call.
        handler.previous = current;
        registered = handler;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
