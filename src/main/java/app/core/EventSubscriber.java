package app.core;

import java.util.concurrent.Executor;

public interface EventSubscriber {

    <T> void subscribe(Class<T> eventType, SubscriberCallback<? super T> subscriber);

    <T> void subscribeOn(Class<T> eventType, Executor executor, SubscriberCallback<? super T> subscriber);
}
