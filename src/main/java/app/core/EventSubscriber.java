/*
 * Subscription contract for typed events, where a handler either runs by default or on a given
 * Executor.
 */
package app.core;

import java.util.concurrent.Executor;
import com.google.firebase.events.EventHandler;

public interface EventSubscriber {

    <T> void subscribe(Class<T> eventType, EventHandler<? super T> subscriber);

    <T> void subscribeOn(Class<T> eventType, Executor executor, EventHandler<? super T> subscriber);
}
