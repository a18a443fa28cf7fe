/*
 * Chain of frame sources, each giving its parent and caller frame.
 */
package app.core;

public interface StackFrameSource {

    StackFrameSource getParent();

    StackTraceElement getCallerFrame();
}
