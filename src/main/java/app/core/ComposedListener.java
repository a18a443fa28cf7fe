/*
 * Marker interface that combines Loggable, ProgressReporter and Cancellable into one type and adds
 * no members.
 */
package app.core;

public interface ComposedListener
    extends Loggable, ProgressReporter, Cancellable {

}
