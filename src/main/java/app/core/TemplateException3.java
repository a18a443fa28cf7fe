/*
 * Abstract checked exception with message-only and message-plus-cause constructors for subclasses.
 */
package app.core;

public abstract class TemplateException3 extends Exception {
    public TemplateException3(String message) {
        super(message);
    }

    public TemplateException3(String message, Throwable cause) {
        super(message, cause);
    }
}
