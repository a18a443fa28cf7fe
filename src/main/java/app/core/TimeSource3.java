/*
 * Supplies a timestamp as a long on demand.
 */
package app.core;

public interface TimeSource3 {
    long getTimestamp();
}
