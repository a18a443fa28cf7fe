/*
 * Declares one operation that maps a stack trace element array to another.
 */
package app.core;

public interface StackTraceTransformer {

    StackTraceElement[] transform(StackTraceElement[] elements);

}
