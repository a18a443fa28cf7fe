/*
 * Accepts written items and exposes a CoroutineContext through getFormat.
 */
package app.core;

import kotlin.coroutines.CoroutineContext;

public interface Sink2<T> {
    CoroutineContext getFormat();

    void write(Object item);
}
