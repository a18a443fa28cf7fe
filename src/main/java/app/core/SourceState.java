/*
 * Declares nothing; it is the type StatefulSource.getState returns.
 */
package app.core;

public interface SourceState {
}
