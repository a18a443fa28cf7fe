/*
 * An interface with no methods; it only gives implementers a common type.
 */
package app.core;

public interface ProgressReporter {
}
