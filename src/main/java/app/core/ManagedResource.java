/*
 * Marker type for closable resources; it adds nothing to Closeable.
 */
package app.core;

import java.io.Closeable;

public interface ManagedResource extends Closeable {
}
