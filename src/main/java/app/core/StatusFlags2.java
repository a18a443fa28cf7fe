/*
 * Read-only contract exposing four boolean state flags and one long timestamp.
 */
package app.core;

public interface StatusFlags2 {

  boolean isEnabled();

  boolean isVisible();

  boolean isLocked();

  boolean isReady();

  long getTimestamp();
}
