/*
 * Two yes-or-no status queries: active and ready.
 */
package app.core;

public interface StatusFlags {
    public boolean isActive();

    public boolean isReady();
}
