/*
 * Self-typed interface for registering an event listener per class, returning the implementing
 * type.
 */
package app.core;

import com.google.firebase.events.EventHandler;

public interface Registrable<T extends Registrable<T>> {
    <U> T registerListener(Class<U> name, EventHandler<? super U> listener);
}
