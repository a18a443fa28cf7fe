/*
 * Lets callers ask whether nested scrolling is enabled and stop a nested scroll.
 */
package app.core;

public interface NestedScrollable {
    boolean isNestedScrollingEnabled();

    void stopNestedScroll();
}
